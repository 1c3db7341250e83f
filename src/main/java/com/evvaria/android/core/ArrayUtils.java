package com.evvaria.android.core;

/**
 * Helper functions for arrays
 */
public class ArrayUtils {

	/**
	 * Takes a string of integers separated by "," and returns an
	 * array of integers
	 * @param line string of the form "2,3,4,6,8"
	 * @return array of integers {2, 3, 4, 6, 8}
	 */
	public static int[] splitIntegersString(String line){

		int[] ret;

		// split line
		char[] ca = line.toCharArray();

		int len = ca.length;
		// number of delimiter-separated string sections
		int countString = 0;

		// get number of delimiters (coma)
		for(int i = 0; i < len; i++) {
			if (ca[i] == ',') {
				countString++;
			}
		}

		// the remaining part
		if (len > 0) {
			// Non-empty input holds one more number than it has commas: "2,3" gives 2. Empty input
			// gives an empty array.
			countString++;
		}

		// init array
		ret = new int[countString];

		// Each number may have at most four digits, the size of the digit buffer.
		if (countString != 0) {
			// digits of the current number
			int[] digit = new int[4];
			// counter
			int k = 0;
			// counter
			int j = 0;

			// extract the numbers
			for(int i = 0; i < len; i++) {
				char c = ca[i];
				boolean last = false;

				if(i == len-1) {
					last = true;
				}

				// get the digit value
				// currently hardcoded to base 10, use more flexible code here
				if (c != ',' || last){
					digit[k++] = Character.digit(c, 10);
				}

				// and calculate number value
				if (c == ',' || last){
					int tmp=0;
					for (int l=0; l<k; l++){
						tmp *= 10;
						// Builds the value negated, then flips it below: "26" gives -2, then -26,
						// stored as 26.
						tmp -= digit[l];
					}
					ret[j++]=-tmp;
					k=0;
				}
			}
		}

		return ret;
	}
}
