// Stand-in for the gateway platform: base of an extension point (a type of configurable resource).
package com.garvozo.ignition.gateway.config;

import com.google.common.reflect.TypeToken;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * @param <S> the settings type of the resources this extension point makes
 */
public abstract class ExtensionPoint<S> {
    private final String typeId;
    private final String nameKey;
    private final String descriptionKey;
    private final Class<?> settingsType =
        TypeToken.of(getClass()).resolveType(ExtensionPoint.class.getTypeParameters()[0]).getRawType();
    private final Map<String, ReferenceProperty<S>> referenceProperties = new LinkedHashMap<>();

    protected ExtensionPoint(String typeId, String nameKey, String descriptionKey) {
        this.typeId = typeId;
        this.nameKey = nameKey;
        this.descriptionKey = descriptionKey;
    }

    public String typeId() {
        return typeId;
    }

    /** Settings for a new resource; none unless overridden. */
    public Optional<S> defaultSettings() {
        return Optional.empty();
    }

    /** The settings held by the config, when it holds settings of this extension point's type. */
    public Optional<S> getSettings(ExtensionPointConfig<?, ?> config) {
        Optional<?> settings = Optional.ofNullable(config).map(ExtensionPointConfig::settings);
        return settings.filter(settingsType::isInstance).map(this::cast);
    }

    @SuppressWarnings("unchecked")
    private S cast(Object settings) {
        return (S) settings;
    }

    /** Declares that the settings refer to another resource by name, under the given property name. */
    protected void addReferenceProperty(String name, Consumer<ReferenceProperty<S>> configure) {
        ReferenceProperty<S> property = new ReferenceProperty<>();
        configure.accept(property);
        referenceProperties.put(name, property);
    }

    /**
     * Applies the rename of a resource of the given target type to the settings: every reference property
     * of that type whose value names the old resource is updated to the new name.
     */
    public S onReferenceRenamed(String targetType, S settings, String oldName, String newName) {
        S result = settings;
        for (ReferenceProperty<S> p : referenceProperties.values()) {
            if (targetType.equals(p.targetType) && p.matches(p.value.apply(result), oldName)) {
                result = p.onUpdate.apply(result, newName);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return typeId + " (" + nameKey + ", " + descriptionKey + ")";
    }

    /** Describes one reference property: the referenced resource type and how to read and rewrite the name. */
    public static class ReferenceProperty<S> {
        private String targetType;
        private Function<S, String> value;
        private boolean caseSensitive;
        private BiFunction<S, String, S> onUpdate;

        public ReferenceProperty<S> targetType(String targetType) {
            this.targetType = targetType;
            return this;
        }

        public ReferenceProperty<S> value(Function<S, String> value) {
            this.value = value;
            return this;
        }

        public ReferenceProperty<S> caseSensitive(boolean caseSensitive) {
            this.caseSensitive = caseSensitive;
            return this;
        }

        public ReferenceProperty<S> onUpdate(BiFunction<S, String, S> onUpdate) {
            this.onUpdate = onUpdate;
            return this;
        }

        private boolean matches(String current, String name) {
            return caseSensitive ? name.equals(current) : name.equalsIgnoreCase(current);
        }
    }
}
