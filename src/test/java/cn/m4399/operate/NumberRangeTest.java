/*
 * Checks NumberRange parsing of a comma-separated list of values and of a from-to span. For each
 * form it checks exact matches, the nearest value at or above and at or below a number, and NONE
 * when there is no such value.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NumberRangeTest {

	@Test
	public void discreteValues() {
		// Spaces and order do not matter: the members are 1, 3 and 7.
		NumberRange range = NumberRange.parse("7, 1,3");
		assertTrue(range.matches(3));
		assertFalse(range.matches(4));
		// 4 is not a member, but it lies between 1 and 7, so contains is true.
		assertTrue(range.contains(4));
		assertEquals(7, range.ceiling(4));
		assertEquals(NumberRange.NONE, range.ceiling(8));
		assertEquals(3, range.floor(4));
		// Floor of 9 is the largest member, 7; floor of 0 finds nothing below 1.
		assertEquals(7, range.floor(9));
		assertEquals(NumberRange.NONE, range.floor(0));
	}

	@Test
	public void continuousSpan() {
		NumberRange range = NumberRange.parse("3-7");
		assertTrue(range.matches(5));
		assertFalse(range.matches(8));
		// In a span every value matches, so ceiling of 1 is the low end, 3, and floor of 9 is the
		// high end, 7.
		assertEquals(3, range.ceiling(1));
		assertEquals(NumberRange.NONE, range.ceiling(9));
		assertEquals(5, range.floor(5));
		assertEquals(7, range.floor(9));
		assertEquals(NumberRange.NONE, range.floor(1));
	}
}
