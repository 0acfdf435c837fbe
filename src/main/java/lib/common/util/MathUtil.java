/*
 * Integer helpers: a parity test and a binary GCD that halves even arguments and subtracts the
 * smaller odd value from the larger until both match.
 */
package lib.common.util;

public class MathUtil {
	public static boolean isEven(int a) {
		boolean bEven = true;
		// Only the low bit is tested, which also classifies negative values correctly.
		if ((a & 1) == 1) {
			bEven = false;
		}
		return bEven;
	}
	
	/**
	 * 最大公约数a, b值大于0。
	 * @return a和b的GCD。如果是浮点数只能先乘以n倍转成int类型，取出GCD后再除以n倍。
	 */
	public static int greatestCommonDivisor(int a, int b) {
		int nResult = 1;
		if (MathUtil.isEven(a) && MathUtil.isEven(b)) {
			if (a > 0 && b > 0) {
				// For 12 and 18: 2 × gcd(6, 9), then gcd(3, 9), gcd(3, 6), gcd(3, 3) = 3, giving
				// 6.
				nResult *= 2 * greatestCommonDivisor(a >> 1, b >> 1);
			}
		} else if (MathUtil.isEven(a)) {
			if (a > 0) {
				nResult *= greatestCommonDivisor(a >> 1, b);
			}
		} else if (MathUtil.isEven(b)) {
			if (b > 0) {
				nResult *= greatestCommonDivisor(a, b >> 1);
			}
		} else {
			if (a > b) {
				nResult *= greatestCommonDivisor(a - b, b);
			} else if (a < b) {
				nResult *= greatestCommonDivisor(a, b - a);
			} else {
				nResult *= a;
			}
		}
		return nResult;
	}
}
