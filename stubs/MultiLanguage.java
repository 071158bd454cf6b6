// A small stand-in for the outside library class MultiLanguage, written from
// its callers in this game (LocalText). It only answers the label of the extra
// main-menu entry, read from the application's properties.

import javax.microedition.midlet.MIDlet;

public class MultiLanguage {

    /** Property with the label used when no language-specific one is set. */
    public static final String LABEL_PROPERTY = "Extra-Label";

    private MultiLanguage() {
    }

    /**
     * Returns the label of the extra main-menu entry: the property
     * "Extra-Label-<lang>" when lang is given and that property is set,
     * else "Extra-Label"; null when neither is set (then there is no entry).
     */
    public static String getLabel(MIDlet midlet, String lang) {
        if (midlet == null) {
            return null;
        }
        String label = null;
        if (lang != null && lang.length() > 0) {
            label = property(midlet, LABEL_PROPERTY + "-" + lang.toLowerCase());
        }
        if (label == null) {
            label = property(midlet, LABEL_PROPERTY);
        }
        return label;
    }

    private static String property(MIDlet midlet, String name) {
        String value;
        try {
            value = midlet.getAppProperty(name);
        } catch (RuntimeException e) {
            return null;
        }
        if (value == null) {
            return null;
        }
        value = value.trim();
        return value.length() == 0 ? null : value;
    }
}
