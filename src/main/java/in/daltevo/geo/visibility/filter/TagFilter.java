package in.daltevo.geo.visibility.filter;

import in.daltevo.geo.visibility.proto.CellProtos;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Utility class for filtering content based on tag criteria with type-based comparisons
 */
public class TagFilter {

    /**
     * Apply filters to a list of content items
     */
    public static List<CellProtos.ContentItem> applyFilters(List<CellProtos.ContentItem> items,
                                                            Map<String, String> filters) {
        // With no filters every item passes, and the input list itself is returned.
        if (filters == null || filters.isEmpty()) {
            return items;
        }

        return items.stream()
                .filter(item -> matchesAllFilters(item, filters))
                .collect(Collectors.toList());
    }

    /**
     * Check if a single tag matches the filters (used for category filtering)
     */
    public static boolean tagMatchesFilters(CellProtos.Tag tag, Map<String, String> filters) {
        // Unlike applyFilters, a null or empty filter map matches nothing here.
        if (filters == null || filters.isEmpty()) {
            return false;
        }

        // Filters are OR-ed. The first filter whose type equals the tag's type and whose condition
        // holds returns true.
        for (Map.Entry<String, String> filter : filters.entrySet()) {
            String filterKey = filter.getKey();
            String filterValue = filter.getValue();

            FilterOperator operator = FilterOperator.fromKey(filterKey);
            String tagType = FilterOperator.extractTagType(filterKey);

            // Check if this tag matches the filter
            if (tag.getType().equals(tagType)) {
                if (evaluateCondition(tag.getValue(), filterValue, operator)) {
                    return true;  // At least one tag matches
                }
            }
        }
        return false;
    }

    /**
     * Check if item matches all filters
     */
    private static boolean matchesAllFilters(CellProtos.ContentItem item, Map<String, String> filters) {
        // Filters are AND-ed. An item with no tag of some filtered type fails.
        for (Map.Entry<String, String> filter : filters.entrySet()) {
            String filterKey = filter.getKey();
            String filterValue = filter.getValue();

            FilterOperator operator = FilterOperator.fromKey(filterKey);
            String tagType = FilterOperator.extractTagType(filterKey);

            if (!hasMatchingTag(item, tagType, filterValue, operator)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check if content has a tag of the specified type that matches the value using the given operator
     */
    private static boolean hasMatchingTag(CellProtos.ContentItem item, String tagType, String filterValue, FilterOperator operator) {
        // Every tag of the requested type is tested; one that meets the condition is enough.
        for (CellProtos.Tag tag : item.getTagsList()) {
            if (tag.getType().equals(tagType)) {
                boolean result = evaluateCondition(tag.getValue(), filterValue, operator);
                System.out.printf("      Filter check: %s %s %s -> %s%n", tag.getValue(), operator, filterValue, result);
                if (result) {
                    return true;
                }
            }
        }
        System.out.printf("      No matching tag found for type: %s%n", tagType);
        return false;
    }

    /**
     * Evaluate a condition between tag value and filter value using the specified operator
     */
    private static boolean evaluateCondition(String tagValue, String filterValue, FilterOperator operator) {
        // EQUALS and NOT_EQUAL handle ranges on either side. The four ordering operators go
        // through numeric comparison.
        switch (operator) {
            case EQUALS:
                return matchesValue(tagValue, filterValue);

            case GREATER_THAN:
                return evaluateNumericCondition(tagValue, filterValue, operator);

            case LESS_THAN:
                return evaluateNumericCondition(tagValue, filterValue, operator);

            case GREATER_EQUAL:
                return evaluateNumericCondition(tagValue, filterValue, operator);

            case LESS_EQUAL:
                return evaluateNumericCondition(tagValue, filterValue, operator);

            case NOT_EQUAL:
                return evaluateNotEqual(tagValue, filterValue);

            default:
                return false;
        }
    }

    /**
     * Extract numeric value from tag value (handles both single values and ranges)
     * For ranges, uses the minimum value
     */
    private static int parseNumericValue(String value) {
        // For a range the lower bound is used, so "100-500" gives 100; "-5" is a plain number.
        if (value.indexOf('-', 1) > 0) {
            // Handle ranges like "100-500" 
            String[] parts = value.split("-");

            return Integer.parseInt(parts[0]);

        }
        return Integer.parseInt(value);
    }

    /**
     * Check if tag value matches filter value
     */
    private static boolean matchesValue(String tagValue, String filterValue) {
        //exact matches
        if (tagValue.equals(filterValue)) {
            return true;
        }
        //range
        if (filterValue.contains("-")) {
            // A filter range holding a single tag value matches: tag "250" with filter "100-500".
            return valueInRange(tagValue, filterValue);
        }
        //range
        if (tagValue.contains("-")) {
            // A tag range holding the filter value also matches: tag "100-500" with filter "250".
            return valueInRange(filterValue, tagValue);
        }

        return false;
    }

    /**
     * Evaluate numeric conditions with support for ranges
     */
    private static boolean evaluateNumericCondition(String tagValue, String filterValue, FilterOperator operator) {
        try {
            int filterNum = Integer.parseInt(filterValue);
            // A range tag matches when some part of it meets the condition. For "100-500", ">400"
            // holds through max 500 and "<200" through min 100. Parts after the second are
            // ignored. A leading minus is a negative number, not a range.
            if (tagValue.indexOf('-', 1) > 0) {
                // Handle ranges like "100-500"
                String[] rangeParts = tagValue.split("-");
                int min = Integer.parseInt(rangeParts[0]);
                int max = Integer.parseInt(rangeParts[1]);

                switch (operator) {
                    case GREATER_THAN:
                        return max > filterNum; // Range max must be greater than filter value
                    case LESS_THAN:
                        return min < filterNum; // range min must be less than filter value
                    case GREATER_EQUAL:
                        return max >= filterNum; // Range max must be >= filter value
                    case LESS_EQUAL:
                        return min <= filterNum; // Range min must be <= filter value
                }
            }

            // Single numeric value
            int tagNum = Integer.parseInt(tagValue);
            switch (operator) {
                case GREATER_THAN:
                    return tagNum > filterNum;
                case LESS_THAN:
                    return tagNum < filterNum;
                case GREATER_EQUAL:
                    return tagNum >= filterNum;
                case LESS_EQUAL:
                    return tagNum <= filterNum;
            }

        } catch (NumberFormatException e) {
            // Fall back to string comparison
            switch (operator) {
                // Here the ordering is lexicographic. Tag "b" is greater than filter "a", and "B"
                // sorts before "a" because uppercase comes first.
                case GREATER_THAN:
                    return tagValue.compareTo(filterValue) > 0;
                case LESS_THAN:
                    return tagValue.compareTo(filterValue) < 0;
                case GREATER_EQUAL:
                    return tagValue.compareTo(filterValue) >= 0;
                case LESS_EQUAL:
                    return tagValue.compareTo(filterValue) <= 0;
            }
        }

        // Reached only for an operator outside the four ordering ones.
        return false;
    }

    /**
     * Evaluate not equal condition with range support
     */
    private static boolean evaluateNotEqual(String tagValue, String filterValue) {
        // For a range tag, the result is true when the filter value lies outside the range or is
        // not a number. Otherwise (a negative number too) it is a plain string comparison.
        if (tagValue.indexOf('-', 1) > 0) {
            return !valueInRange(filterValue, tagValue);
        } else {
            return !tagValue.equals(filterValue);
        }
    }

    /**
     * Check if a value falls within a range (e.g., "100-500")
     */
    private static boolean valueInRange(String value, String range) {
        // Both ends are inclusive, so "100" and "500" are inside "100-500". Any non-numeric part
        // gives false instead of throwing.
        try {
            String[] rangeParts = range.split("-");
            int min = Integer.parseInt(rangeParts[0]);
            int max = Integer.parseInt(rangeParts[1]);
            int val = Integer.parseInt(value);
            return val >= min && val <= max;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
