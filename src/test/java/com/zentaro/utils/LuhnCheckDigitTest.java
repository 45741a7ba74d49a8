/*
 * Checks LuhnCheckDigit.check on valid card numbers written plain, with dashes and with spaces. It
 * expects false for a changed digit, a letter, an empty string and null.
 */
package com.zentaro.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The card check that the booking form rests on. */
@RunWith(RobolectricTestRunner.class)
public class LuhnCheckDigitTest {

	@Test
	public void acceptsOnlyNumbersWithTheRightCheckDigit() {
		LuhnCheckDigit luhn = new LuhnCheckDigit();
		assertTrue(luhn.check("4111111111111111"));
		assertTrue(luhn.check("5500-0000-0000-0004"));
		assertTrue(luhn.check("3782 822463 10005"));
		assertFalse(luhn.check("4111111111111121"));
		assertFalse(luhn.check("4111 1111 1111 111a"));
		assertFalse(luhn.check(""));
		assertFalse(luhn.check(null));
	}
}
