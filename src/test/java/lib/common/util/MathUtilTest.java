/*
 * Checks `isEven` on zero and negative numbers, and `greatestCommonDivisor` with either argument
 * larger, with equal arguments and with coprime arguments.
 */
package lib.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MathUtilTest
{
	@Test
	public void evenAndGreatestCommonDivisor()
	{
		assertTrue(MathUtil.isEven(0) && MathUtil.isEven(-4));
		assertFalse(MathUtil.isEven(7) || MathUtil.isEven(-3));
		assertEquals(6, MathUtil.greatestCommonDivisor(12, 18));
		assertEquals(12, MathUtil.greatestCommonDivisor(48, 36));
		// 35 and 10 share only 5. 48 and 36, with the larger first, give 12, as 12 and 18, with
		// the smaller first, give 6.
		assertEquals(5, MathUtil.greatestCommonDivisor(35, 10));
		assertEquals(1, MathUtil.greatestCommonDivisor(7, 5));
		assertEquals(9, MathUtil.greatestCommonDivisor(9, 9));
	}
}
