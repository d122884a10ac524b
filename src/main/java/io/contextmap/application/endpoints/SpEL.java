package io.contextmap.application.endpoints;

public class SpEL {

    /**
     * Pulls the default out of a "${key:default}" placeholder, so "${server.port: 8080 }" gives
     * "8080". The first colon is used, so "${a:b:c}" gives "b:c".
     */
    public static String extractDefaultValue(final String text) {
        if (text == null) {
            return text;
        }

        String clean = text.trim();
        if (clean.startsWith("${") && clean.endsWith("}")) {
            if (clean.contains(":")) {
                int colonIndex = clean.indexOf(":") + 1;
                int curlyEndIndex = clean.lastIndexOf("}");
                // Guards "${key:}", where the colon sits right before the brace and there is no
                // default.
                if (colonIndex < curlyEndIndex) {
                    String defaultValue = clean.substring(colonIndex, curlyEndIndex);
                    defaultValue = defaultValue.trim();
                    if (!defaultValue.isEmpty()) {
                        return defaultValue;
                    }
                }
            }
        }

        // Anything that isn't a placeholder with a non-blank default is returned untrimmed, as
        // given.
        return text;
    }
}
