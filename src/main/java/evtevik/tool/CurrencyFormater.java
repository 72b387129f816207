/*
 * Formats a price with two decimals, with or without a leading "$ ", so 3.5 becomes "$ 3.50" or
 * "3.50", using default-locale symbols.
 */
package evtevik.tool;

import java.text.DecimalFormat;

public class CurrencyFormater {
	public static String getPriceDisplay(float price) {
		DecimalFormat dec = new DecimalFormat("$ #0.00");
		return dec.format(price);
	}

	public static String getPriceDisplayNoSign(float price) {
		DecimalFormat dec = new DecimalFormat("#0.00");
		return dec.format(price);
	}
}
