/*
 * Appends a Luhn check digit, after a hyphen, to a string of decimal digits.
 */
package com.evvaria.android.util;

/**
 * This class provide the logic behind the Luhn checksum algorithm.
 * 
 */
public final class LuhnChecksum {
	
	
    private LuhnChecksum() {
        // only static utility functions
    }
	
	
    /**
     * Passing true doubles the rightmost digit, since the check digit will sit to its right. For
     * "7992739871" the sum is 67, giving digit 3 and "7992739871-3". A sum ending in 0 gives digit
     * 0, and any non-digit character throws NumberFormatException.
     */
    public static String generateDigit(final String cardNumber) {
        final int sum = doLuhn(cardNumber, true);
        int digit = 10 - (sum % 10);
        if (digit == 10) {
            digit = 0;
        }
        return cardNumber + "-" + digit;
    }
    
    
    private static int doLuhn(final String naked, final boolean even) {
        int sum = 0;
        boolean evenPlace = even;
        for (int i = naked.length() - 1; i >= 0; i--) {
        	final int n = Integer.parseInt(naked.substring(i, i + 1));
          if (evenPlace) {
            int a = n * 2;
            if (a > 9) {
              // For a two-digit product this equals the sum of its digits, for example 16 becomes
              // 7.
              a = (a % 10) + 1;
            }
            sum += a;
          } else {
            sum += n;
          }
          evenPlace = !evenPlace;
        }
        return sum;
    }

}
