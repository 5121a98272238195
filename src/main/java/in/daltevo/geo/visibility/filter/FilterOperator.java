/*
 * Maps the operator suffix of a filter key such as "age>=" to a comparison kind and splits off the
 * tag type before it. fromKey and extractTagType together turn one key into an operator and a tag
 * name. validateTagKey keeps tag names free of the operator characters, so that split stays
 * unambiguous.
 */
package in.daltevo.geo.visibility.filter;

/**
 * Filter operators for type-based comparisons
 */
public enum FilterOperator {
    EQUALS("="),
    GREATER_THAN(">"),
    LESS_THAN("<"),
    GREATER_EQUAL(">="),
    LESS_EQUAL("<="),
    NOT_EQUAL("!=");

    private final String symbol;

    FilterOperator(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * Extract operator from filter key (e.g., "age>" -> GREATER_THAN, "location=" -> EQUALS)
     */
    public static FilterOperator fromKey(String filterKey) {
        // Two-character suffixes are tested before single ones. "age>=" also ends with "=", so
        // checking "=" first would wrongly return EQUALS.
        if (filterKey.endsWith(">=")) return GREATER_EQUAL;
        if (filterKey.endsWith("<=")) return LESS_EQUAL;
        if (filterKey.endsWith("!=")) return NOT_EQUAL;
        if (filterKey.endsWith(">")) return GREATER_THAN;
        if (filterKey.endsWith("<")) return LESS_THAN;
        if (filterKey.endsWith("=")) return EQUALS;
        // A key with no operator suffix, such as "age", compares by equality.
        return EQUALS; // default
    }

    /**
     * Extract tag type from filter key (e.g., "age>" -> "age", "location=" -> "location")
     */
    public static String extractTagType(String filterKey) {
        // Cuts at the first occurrence of the operator, so "age>=" gives "age". A key without any
        // operator character is returned whole.
        if (filterKey.contains(">=")) return filterKey.substring(0, filterKey.indexOf(">="));
        if (filterKey.contains("<=")) return filterKey.substring(0, filterKey.indexOf("<="));
        if (filterKey.contains("!=")) return filterKey.substring(0, filterKey.indexOf("!="));
        if (filterKey.contains(">")) return filterKey.substring(0, filterKey.indexOf(">"));
        if (filterKey.contains("<")) return filterKey.substring(0, filterKey.indexOf("<"));
        if (filterKey.contains("=")) return filterKey.substring(0, filterKey.indexOf("="));
        return filterKey;
    }

    /**
     * Validate that tag keys don't conflict with filter syntax
     */
    public static boolean isValidTagKey(String tagKey) {
        return !tagKey.contains(">") &&
                !tagKey.contains("<") &&
                !tagKey.contains("=") &&
                !tagKey.contains("!");
    }

    public static void validateTagKey(String tagKey) {
        if (!isValidTagKey(tagKey)) {
            throw new IllegalArgumentException("Tag key '" + tagKey + "' contains invalid characters (>, <, =, !)");
        }
    }
}
