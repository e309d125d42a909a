// Stand-in for the gateway platform: a browser module of a gateway module and the path it is served at.
package com.garvozo.ignition.gateway.web.systemjs;

public record SystemJsModule(String name, String path) {
}
