// Stand-in for the gateway platform: a bundle key whose text is looked up through BundleUtil.
package com.garvozo.ignition.common.i18n;

import com.garvozo.ignition.common.BundleUtil;

public class LocalizedString {
    private final String key;

    public LocalizedString(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** The text of the key, or the key itself when no bundle holds it. */
    @Override
    public String toString() {
        String text = BundleUtil.get().getString(key);
        return text == null ? key : text;
    }
}
