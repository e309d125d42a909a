// Stand-in for the gateway platform: the config of a resource made by an extension point; holds its settings.
package com.garvozo.ignition.gateway.config;

/**
 * @param <P> the kind of object the extension point makes from this config
 * @param <S> the settings type
 */
public record ExtensionPointConfig<P, S>(S settings) {
}
