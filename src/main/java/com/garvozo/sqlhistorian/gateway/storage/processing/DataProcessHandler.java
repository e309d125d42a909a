package com.garvozo.sqlhistorian.gateway.storage.processing;

import com.garvozo.historian.gateway.query.execution.BasicHistoricalValue;

import java.util.List;

/**
 * A DataHandler that will run incoming data through a DataProcessor, and
 * then send the results from the DataProcessor to another DataHandler, which
 * is will typically do something functional like store the data in the database.
 *
 */
public class DataProcessHandler implements DataHandler{
    DataProcessor processor;
    DataHandler handler;

    public DataProcessHandler(DataProcessor processor, DataHandler handler) {
        super();
        this.processor = processor;
        this.handler = handler;
    }

    @Override
    public void putValue(BasicHistoricalValue inValue) throws Exception {
        // Results are drained right after every value, so the processor never holds finished
        // values between calls.
        processor.putValue( inValue );
        handleProcessed( processor.takeProcessed());
    }

    /**
     * Call the handler's putValue for each object in the given list.
     * This will usually be the result of processor.takeProcessed(), but isn't necessarily that way.
     */
    protected void handleProcessed( List<BasicHistoricalValue> values ) throws Exception{
        // A null list means the processor had nothing ready and is skipped without error.
        if( values != null ){
            for( BasicHistoricalValue value : values ){
                handler.putValue( value );
            }
        }
    }

    @Override
    public void flush() throws Exception{
        // Order matters: the processor flushes first so its last results are handed on before the
        // downstream handler flushes.
        processor.flush();
        handleProcessed( processor.takeProcessed());
        handler.flush();
    }
}
