// Stand-in for the gateway platform: a named config resource with its decoded config.
package com.garvozo.ignition.gateway.config;

public record DecodedResource<C>(String name, C config) {
}
