/*
 * Shared random source for short test values.
 */
package cn.m4399.operate.recharge.coupon;

import java.util.Random;

/**
 * Random values for CouponListLoader's test coupons.
 */
class RandomUtils {
	private static final Random RANDOM = new Random();

	static String randomSuffix() {
		return String.valueOf(RANDOM.nextInt(1000));
	}

	static boolean randomBoolean() {
		return RANDOM.nextBoolean();
	}

	/**
	 * Both ends are included, and max must not be below min; randomInt(1, 3) draws nextInt(3),
	 * giving 0 to 2, then adds 1.
	 */
	static int randomInt(int min, int max) {
		return min + RANDOM.nextInt(max - min + 1);
	}
}
