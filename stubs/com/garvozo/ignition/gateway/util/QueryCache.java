// Stand-in for the gateway platform: turns $column$ markers into quoted column names, caching by key.
package com.garvozo.ignition.gateway.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueryCache {
    private static final Pattern MARKER = Pattern.compile("\\$(\\w+)\\$");

    private final String quoteChar;
    private final Map<String, String> cache = new ConcurrentHashMap<>();

    /** @param quoteChar the column quote of the database; null or "" leaves names unquoted. */
    public QueryCache(String quoteChar) {
        this.quoteChar = quoteChar == null ? "" : quoteChar;
    }

    public String getColumnQuoteChar() {
        return quoteChar;
    }

    /**
     * Returns the query with every {@code $name$} replaced by the quoted name. With a non-null key the
     * result is cached and later calls with that key return it.
     */
    public String getQuery(String key, String query) {
        return key == null ? translate(query) : cache.computeIfAbsent(key, k -> translate(query));
    }

    private String translate(String query) {
        return MARKER.matcher(query).replaceAll(m -> Matcher.quoteReplacement(quoteChar + m.group(1) + quoteChar));
    }
}
