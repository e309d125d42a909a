// Stand-in for the gateway platform: named resource bundles that resolve `Prefix.key` strings.
package com.garvozo.ignition.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class BundleUtil {
    private static final BundleUtil INSTANCE = new BundleUtil();

    private final Map<String, Properties> bundles = new ConcurrentHashMap<>();

    private BundleUtil() {
    }

    public static BundleUtil get() {
        return INSTANCE;
    }

    /** Adds {@code <package of c>/<SimpleName>.properties} under the prefix SimpleName. */
    public void addBundle(Class<?> c) {
        addBundle(c.getSimpleName(), c, c.getSimpleName());
    }

    /** Adds {@code <package of c>/<name>.properties} under the prefix. */
    public void addBundle(String prefix, Class<?> c, String name) {
        Properties props = new Properties();
        try (InputStream in = c.getResourceAsStream(name + ".properties")) {
            if (in == null) {
                throw new MissingResourceException("No bundle " + name + " next to " + c.getName(), c.getName(), name);
            }
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        bundles.put(prefix, props);
    }

    public void removeBundle(String prefix) {
        bundles.remove(prefix);
    }

    /** Looks {@code Prefix.rest} up as {@code rest} in the bundle of Prefix; null when missing. */
    public String getString(String key) {
        int ndx = key == null ? -1 : key.indexOf('.');
        Properties props = ndx < 0 ? null : bundles.get(key.substring(0, ndx));
        return props == null ? null : props.getProperty(key.substring(ndx + 1));
    }
}
