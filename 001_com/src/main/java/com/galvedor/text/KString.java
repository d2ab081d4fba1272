package com.galvedor.text;

/**
 * A text of the platform.
 */
public final class KString {

    private final String text;

    private KString(String text) {
        this.text = text;
    }

    /** A text that is shown as it is, in every language. */
    public static KString newPlainKString(String text) {
        return new KString(text);
    }

    @Override
    public String toString() {
        // The text as given, null if created with null.
        return text;
    }
}
