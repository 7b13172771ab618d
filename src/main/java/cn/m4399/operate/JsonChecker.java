package cn.m4399.operate;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Provide checkers to check json object. */
public class JsonChecker {
    private final List<Rule> rules = new ArrayList<>();

    /**
     * Find the parent object of the final key.
     *
     * <p>For example, the keys are [a, b, c, d], parent is #["a"]["b"]["c"].
     *
     * <p>+ Results:
     * + if parents are [a, b, c, d], then return #["a"]["b"]["c"]
     * + if parents are [a, b, c], then return #["a"]["b"]
     * + if parents are [a, b], then return #["a"]
     * + if parents are [a], then return #
     * + if keys are null or empty, then return null
     *
     * @param keys The raw or nested keys
     * @return The direct parent json object of the final key.
     */
    private JSONObject findParent(JSONObject src, String... keys) {
        // Null or empty keys give null, which check() reports as a failed lookup. getKey() is
        // therefore never reached with an empty array.
        if (keys == null || keys.length <= 0) return null;

        JSONObject result = src;
        // Stops before the last key. For [a, b, c] it steps into "a", then "b", and returns that
        // object.
        for (int i = 0; i < keys.length - 1; i++) {
            // Once a level is missing or is not an object, the result stays null for the remaining
            // keys.
            if (result == null) break;

            result = result.optJSONObject(keys[i]);
        }

        return result;
    }

    /** Value exists or not, the value may be 'null'. */
    public JsonChecker requireKey(String... keys) {
        rules.add(new ExistsRule(keys));
        return this;
    }

    /** The value exists and is the expected type. */
    public JsonChecker requireType(Class<?> clazz, String... keys) {
        rules.add(new TypeRule(clazz, keys));
        return this;
    }

    /** The raw or nested value is not empty string, array or null. */
    public JsonChecker requireNotEmpty(String... keys) {
        rules.add(new NotEmptyRule(keys));
        return this;
    }

    /** The raw or nested value equals expected value. */
    public JsonChecker requireValue(Object expected, String... keys) {
        rules.add(new ValueRule(expected, keys));
        return this;
    }

    public boolean check(JSONObject src) {
        // Rules run in the order they were added, and the first failing rule stops the check. With
        // no rules, any src passes.
        if (rules.size() > 0) {
            for (Rule r : rules) {
                JSONObject parent = findParent(src, r.keys);
                if (parent == null) {
                    Logger.warn("Retrieve '%s' on src failed", Arrays.toString(r.keys));
                    return false;
                }

                if (!r.test(parent)) {
                    Logger.warn("Check '%s' not passed, expect %s",
                            Arrays.toString(r.keys), r.getClass().getSimpleName());
                    return false;
                }
            }
        }
        return true;
    }

    private abstract static class Rule {
        final String[] keys;

        Rule(String[] keys) {
            this.keys = keys;
        }

        /** The final key in specified 'keys'. */
        String getKey() {
            return keys[keys.length - 1];
        }

        /**
         * Tests the value of the final key against this rule.
         *
         * @param parentJson The direct parent json object of the final key
         * @return Test result
         */
        abstract boolean test(JSONObject parentJson);
    }

    private static class ExistsRule extends Rule {

        ExistsRule(String[] keys) {
            super(keys);
        }

        @Override
        public boolean test(JSONObject object) {
            // opt() gives null only for an absent key. An explicit JSON null is JSONObject.NULL,
            // so it passes.
            return object.opt(getKey()) != null;
        }
    }

    private static class TypeRule extends Rule {
        private final Class<?> type;

        TypeRule(Class<?> type, String[] keys) {
            super(keys);
            this.type = type;
        }

        @Override
        public boolean test(JSONObject object) {
            Object value = object.opt(getKey());
            // An absent key gives null, and isInstance fails for every type.
            return type.isInstance(value);
        }
    }

    private static class NotEmptyRule extends Rule {

        NotEmptyRule(String[] keys) {
            super(keys);
        }

        @Override
        public boolean test(JSONObject object) {
            Object value = object.opt(getKey());
            if (value == null) {
                return false;
            }

            if (value instanceof String) {
                // An empty string fails. A string of spaces passes.
                return !TextUtils.isEmpty(String.valueOf(value));
            }

            if (value instanceof JSONArray) {
                return ((JSONArray) value).length() > 0;
            }

            // Numbers, booleans and nested objects pass whatever their content.
            return true;
        }
    }

    private static class ValueRule extends Rule {
        final Object expected;

        ValueRule(Object expected, String[] keys) {
            super(keys);
            this.expected = expected;
        }

        @Override
        boolean test(JSONObject object) {
            Object value = object.opt(getKey());
            if (value instanceof String) {
                // String values are compared with the text form of expected. So expected 1 matches
                // "1", and expected null matches "null".
                return value.equals(String.valueOf(expected));
            }
            // Non-string values use equals, so Integer 1 does not match Long 1L.
            return (expected == null && value == null) || (expected != null && expected.equals(value));
        }
    }
}
