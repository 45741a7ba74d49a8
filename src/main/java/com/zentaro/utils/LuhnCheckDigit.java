package com.zentaro.utils;

/**
 * Luhn (mod 10) check of a card number. Spaces and dashes are ignored; any other non-digit, or no
 * digits at all, fails.
 */
public class LuhnCheckDigit {

	public boolean check(String number) {
		if (number == null) {
			return false;
		}
		String digits = number.replaceAll("[\\s-]", "");
		if (digits.length() == 0) {
			return false;
		}
		int sum = 0;
		boolean doubled = false;
		for (int i = digits.length() - 1; i >= 0; i--) {
			char c = digits.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
			int d = c - '0';
			if (doubled) {
				d *= 2;
				if (d > 9) {
					d -= 9;
				}
			}
			sum += d;
			doubled = !doubled;
		}
		return sum % 10 == 0;
	}
}
