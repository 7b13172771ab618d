/*
 * A single test on a value, returning whether it matches.
 */
package cn.m4399.operate;

public interface Predicate<T> {
    boolean test(T t);
}
