package com.talbemex.dms.imported.rules;

class StringMatcher {

    private final String pattern;

    StringMatcher(String pattern) {
        this.pattern = pattern;
    }

    private boolean isComment(String text) {
        if (text == null) {
            return false;
        }
        return text.startsWith("//");
    }

    /**
     * Checks whether the text occurs inside the pattern, not whether the pattern occurs in the
     * text.
     */
    boolean containsText(String text) {
        if ((text == null) || (isComment(text))) {
            return false;
        }
        return pattern.contains(text);
    }

    boolean matchesExactly(String text) {
        // Null text and text starting with two slashes never match.
        if ((text == null) || (isComment(text))) {
            return false;
        }
        return pattern.compareTo(text) == 0;
    }

    boolean matchesPrefix(String text) {
        if ((text == null) || (isComment(text))) {
            return false;
        }
        // True when the pattern begins with the text, so empty text always matches.
        return pattern.startsWith(text);
    }

}
