package com.talbemex.dms.imported.rules;

class StringMatcher {

    private final String value;

    StringMatcher(String value) {
        this.value = value;
    }

    private boolean isComment(String text) {
        if (text == null) {
            return false;
        }
        return text.startsWith("//");
    }

    /**
     * Checks whether the text occurs inside the value.
     */
    boolean containsText(String text) {
        if ((text == null) || (isComment(text))) {
            return false;
        }
        return value.contains(text);
    }

    boolean matchesExactly(String text) {
        // Null text and text starting with two slashes never match.
        if ((text == null) || (isComment(text))) {
            return false;
        }
        return value.compareTo(text) == 0;
    }

    boolean matchesPrefix(String text) {
        if ((text == null) || (isComment(text))) {
            return false;
        }
        // True when the value begins with the text, so empty text always matches.
        return value.startsWith(text);
    }

}
