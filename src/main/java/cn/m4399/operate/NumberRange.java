/*
 * Parses a range expression into one of two implementations and answers membership and
 * nearest-value queries against it. parse strips spaces. Text with a comma becomes a DiscreteRange
 * of the listed values, sorted, and other text is split on hyphens into a ContinuousRange from its
 * first part to its last. Both fill min and max, which contains compares inclusively, while
 * matches, ceiling and floor follow each kind's own rules and report no result as NONE.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import java.util.Arrays;

/**
 * 通用数字限定范围
 */
abstract class NumberRange {

    /**
     * Result for no match; being -1, it also ends findLastMatch's index loop after index 0.
     */
    static final int NONE = -1;

    /**
     * 将表达式转为 NumberRange
     *
     * @param text 定义为“最小值-最大值”的范围或者用逗号分隔的多个值，例如：
     *             1-3 代表可选值为 1 / 2 / 3；
     *             1, 3 代表可选值为 1 / 3。
     * @return 对应的 NumberRange
     */
    static NumberRange parse(String text) {
        // Spaces are removed first, so "1, 3" and "1,3" parse the same; a part that is not an
        // integer makes Integer.parseInt throw NumberFormatException.
        text = text.replace(" ", "");
        if (text.contains(",")) {
            return new DiscreteRange(text.split(","));
        } else {
            // Without a comma, "2-5" gives 2 to 5 and a lone "5" gives 5 to 5.
            return new ContinuousRange(text.split("-"));
        }
    }

    // 范围内(含边界值)匹配非离散数值，否则匹配和此数值同的离散值
    int min, max;

    /**
     * 是否是可选值
     *
     * @param value 需要判断的数值
     * @return 是否可选
     */
    abstract boolean matches(int value);

    /**
     * 取 value 的适用的向上取整值
     *
     * @param value 需要判断的数值
     * @return 若匹配到则返回，无匹配则不返回
     */
    abstract int ceiling(int value);

    /**
     * 取 value 的适用的向下取整值
     *
     * @param value 需要判断的数值
     * @return 若匹配到则返回，无匹配则不返回
     */
    abstract int floor(int value);

    /**
     * Compares bounds only: for a discrete {1, 3}, contains(2) is true while matches(2) is false.
     */
    boolean contains(int value) {
        return value >= min && value <= max;
    }

    /**
     * Range of discrete values.
     */
    public static class DiscreteRange extends NumberRange {

        private final int[] values;

        DiscreteRange(String[] v) {
            // Duplicates are kept, and sorting makes the first match the smallest and the last
            // match the largest.
            values = new int[v.length];
            for (int i = 0; i < v.length; i++) {
                values[i] = Integer.parseInt(v[i]);
            }

            Arrays.sort(values);
            // At least one value is needed, because the bounds read the first and last elements.
            min = values[0];
            max = values[values.length - 1];
        }

        private int findFirstMatch(Predicate<Integer> pred) {
            for (int v : values) {
                if (pred.test(v)) {
                    return v;
                }
            }

            return NONE;
        }

        private int findLastMatch(Predicate<Integer> pred) {
            // Walks from the largest value down to index 0.
            for (int i = values.length - 1; i > NONE; --i) {
                if (pred.test(values[i])) {
                    return values[i];
                }
            }

            return NONE;
        }

        @Override
        boolean matches(final int value) {
            // True only when the exact value is listed.
            return findFirstMatch(new Predicate<Integer>() {
                @Override
                public boolean test(Integer v) {
                    return value == v;
                }
            }) != NONE;
        }

        @Override
        int ceiling(final int value) {
            // Smallest listed value not below the argument: with {1, 3, 7}, ceiling(4) is 7 and
            // ceiling(8) is NONE.
            return findFirstMatch(new Predicate<Integer>() {
                @Override
                public boolean test(Integer v) {
                    return value <= v;
                }
            });
        }

        @Override
        int floor(final int value) {
            // Largest value not above the argument: with {1, 3, 7}, floor(4) is 3 and floor(0)
            // is NONE.
            return findLastMatch(new Predicate<Integer>() {
                @Override
                public boolean test(Integer v) {
                    return v <= value;
                }
            });
        }

        @NonNull
        @Override
        public String toString() {
            return "Discrete{range=" + Arrays.toString(values) + '}';
        }
    }

    /**
     * Continuous range.
     */
    public static class ContinuousRange extends NumberRange {

        ContinuousRange(String[] v) {
            min = Integer.parseInt(v[0]);
            // Parts between the first and the last are ignored, so "2-4-9" gives 2 to 9.
            max = Integer.parseInt(v[v.length - 1]);
        }

        @Override
        boolean matches(int value) {
            return contains(value);
        }

        @Override
        int ceiling(int value) {
            // With 3-7, ceiling(1) is 3, ceiling(5) is 5 and ceiling(9) is NONE.
            return value > max ? NONE : Math.max(value, min);
        }

        @Override
        int floor(int value) {
            // With 3-7, floor(9) is 7, floor(5) is 5 and floor(1) is NONE.
            return value < min ? NONE : Math.min(value, max);
        }

        @NonNull
        @Override
        public String toString() {
            return "Continuous{min=" + min + ", max=" + max + '}';
        }
    }
}
