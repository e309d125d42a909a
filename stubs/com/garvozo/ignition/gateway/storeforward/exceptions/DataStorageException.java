// Stand-in for the gateway platform: the error a data sink reports when data could not be stored.
package com.garvozo.ignition.gateway.storeforward.exceptions;

public class DataStorageException extends Exception {

    public DataStorageException(String message) {
        super(message);
    }

    public DataStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
