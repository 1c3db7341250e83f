package com.albedor.android.girders.core.format;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The number format utilities.
 *
 */
public final class NumberUtils {

    /**
     * The decimal format used to format amounts in applications.
     */
    private static final DecimalFormat AMOUNT_FORMAT_DOT_DECIMAL_SEPARATOR;

    /* Init location specific decimal separator */
    static {
        /* Use a hard coded format to format and parse amounts for storage */
        DecimalFormatSymbols dotFormatSymbols = new DecimalFormatSymbols();
        dotFormatSymbols.setDecimalSeparator('.');
        dotFormatSymbols.setGroupingSeparator('\'');
        // Fixed symbols make the output independent of the device locale: dot decimal separator,
        // apostrophe grouping in threes, and always two fraction digits. For example, 4000000.4
        // gives "4'000'000.40". DecimalFormat rounds half-even on its own, so the string methods
        // round with BigDecimal first.
        AMOUNT_FORMAT_DOT_DECIMAL_SEPARATOR = new DecimalFormat("###,##0.00", dotFormatSymbols);

        /* Prepare decimal format symbols with a comma decimal separator */
        DecimalFormatSymbols commaFormatSymbols = new DecimalFormatSymbols();
        commaFormatSymbols.setDecimalSeparator(',');
        commaFormatSymbols.setGroupingSeparator('\'');
    }

    /**
     * Cached locale decimal formats, based on a local format with two
     * fraction digits
     */
    private static Map<Locale, DecimalFormat> localeDecimalFormatCache
            = new HashMap<Locale, DecimalFormat>();

    private NumberUtils() {
    }

    /**
     * Returns a decimal format matching the specified locale. The decimal pattern is "###,##0.00"
     * which is used for amounts with locale specific decimal separator.
     *
     * @param locale the locale to which the format matches
     * @return the specified decimal format
     */
    public static synchronized DecimalFormat getLocaleDecimalFormat(Locale locale) {
        // The HashMap is touched only under the class lock of this synchronized method. Each
        // locale's DecimalFormat is created once and the same instance is returned to every
        // caller, so changing it changes later results for that locale.
        DecimalFormat format = localeDecimalFormatCache.get(locale);
        if (format == null) {
            format = new DecimalFormat("###,##0.00", new DecimalFormatSymbols(locale));
            localeDecimalFormatCache.put(locale, format);
        }
        return format;
    }

    /**
     * Use the localiszed dot decimal separator format to create an amount string.
     *
     * @param amount The amount to format.
     * @return The amount string with a dot as decimal separator.
     */
    public static synchronized String formatAmount(double amount) {
        // Every method here is static synchronized on the same class lock. This serializes use of
        // the shared DecimalFormat instances, which do not support concurrent use.
        return (AMOUNT_FORMAT_DOT_DECIMAL_SEPARATOR.format(amount));
    }

    /**
     * Returns the String of the amount with respect to the forced format (###,##0.00), by using the given
     * localized decimal separator format. For example - 4'000'000.4126 will be formatted
     * to 4'000'000.41 and -4'000'000.0083 to -4'000'000.01.
     *
     * @param unformattedAmount The unformatted amount.
     * @return The correctly formatted amount according to the forced format, a NumberFormatException
     * if the String does not contain a parsable value.
     * @throws NumberFormatException
     */
    public static synchronized String formatAmount(String unformattedAmount) throws NumberFormatException {
        // A blank string such as " " or a comma decimal separator still reaches BigDecimal and
        // throws NumberFormatException.
        if ((unformattedAmount == null) || "".equals(unformattedAmount)) {
            return "";
        } else {
            String preparedAmountString = prepareAmountString(unformattedAmount);

            BigDecimal amount = new BigDecimal(preparedAmountString);

            // perform round half up to avoid double value from e.g. 5.495 to
            // 5.49 but rounded to 5.50
            amount = amount.setScale(2, BigDecimal.ROUND_HALF_UP);

            // Example: "-4'000'000.0083" becomes -4000000.0083, rounds to -4000000.01 and prints
            // as "-4'000'000.01".
            return (AMOUNT_FORMAT_DOT_DECIMAL_SEPARATOR.format(amount.doubleValue()));
        }
    }

    /**
     * Uses the supplied decimal format for the amount formatting.
     *
     * @param unformattedAmount   the amount to be converted to String
     * @param localeDecimalFormat the decimal format to be used for the amount formatting
     * @return The String of the amount with respect to the forced format (###,##0.00), by using the given
     * localized decimal separator format. For example - 4'000'000.4126 will be formatted
     * to 4'000'000.41 and -4'000'000.0083 to -4'000'000.01. If the passed string is
     * empty an empty string will be returned.
     * @throws NumberFormatException
     */
    public static synchronized String formatAmount(String unformattedAmount, DecimalFormat localeDecimalFormat) throws NumberFormatException {
        return formatAmount(unformattedAmount, 2, localeDecimalFormat);
    }

    /**
     * Uses the supplied decimal format for the amount formatting.
     *
     * @param unformattedAmount   the amount to be converted to String
     * @param fractionDigits      the number of digits after the decimal separator
     * @param localeDecimalFormat the decimal format to be used for the amount formatting
     * @return The String of the amount with respect to the forced format (###,##0.00), by using the given
     * localized decimal separator format. For example - 4'000'000.4126 will be formatted
     * to 4'000'000.41 and -4'000'000.0083 to -4'000'000.01. If the passed string is
     * empty an empty string will be returned.
     * @throws NumberFormatException
     */
    public static synchronized String formatAmount(String unformattedAmount, int fractionDigits,
                                                   DecimalFormat localeDecimalFormat) throws NumberFormatException {
        // fractionDigits only sets the BigDecimal rounding; the printed digit count comes from the
        // pattern of localeDecimalFormat. With the default pattern, "5.6" with 0 fraction digits
        // rounds to 6 and prints "6.00".
        if ((unformattedAmount == null) || "".equals(unformattedAmount)) {
            return "";
        }
        // Checked after the empty test, so an empty amount returns "" even with a null format.
        if (localeDecimalFormat == null) {
            throw new NullPointerException("The supplied decimal format must not be NULL");
        } else {
            String preparedAmountString = prepareAmountString(unformattedAmount);

            BigDecimal amount = new BigDecimal(preparedAmountString);

            // perform round half up to avoid double value from e.g. 5.495 to
            // 5.49 but rounded to 5.50
            amount = amount.setScale(fractionDigits, BigDecimal.ROUND_HALF_UP);

            return localeDecimalFormat.format(amount.doubleValue());
        }
    }

    /**
     * Uses the supplied locale decimal format for the amount formatting.
     *
     * @param unformattedAmount The String representing the amount to be formatted
     * @param locale            the locale used for formatting the amount
     * @return The String of the amount with respect to the forced format (###,##0.00), by using the given
     * localized decimal separator format. For example - 4'000'000.4126 will be formatted
     * to 4'000'000.41 and -4'000'000.0083 to -4'000'000.01. If the passed string is
     * empty an empty string will be returned.
     * @throws NumberFormatException
     */
    public static synchronized String formatAmount(String unformattedAmount, Locale locale) {
        // Only the output follows the locale. The input must still use a dot decimal separator and
        // optional apostrophes. For Locale.GERMANY, "1234.5" prints "1.234,50".
        return formatAmount(unformattedAmount, getLocaleDecimalFormat(locale));
    }

    /**
     * If the supplied string is a number, round it to a whole number and format it
     * with the dot decimal separator format. If the string cannot be parsed leave it as is.
     *
     * @param numberString The string to introspect.
     * @return The string in the better formatted version, or the
     * original string, if nothing can be created.
     */
    public static synchronized String formatNumber(String numberString) {
        try {
            // A null string throws NullPointerException here, which is caught below, so null is
            // returned. Unlike prepareAmountString, no dot handling is done, so "1.2.3" is
            // returned unchanged. The shared pattern still prints two zero fraction digits:
            // "1234.6" gives "1'235.00".
            String preparedAmountString = numberString.replace("'", "");

            BigDecimal number = new BigDecimal(preparedAmountString);

            // perform round half up to a whole number
            number = number.setScale(0, BigDecimal.ROUND_HALF_UP);

            return (AMOUNT_FORMAT_DOT_DECIMAL_SEPARATOR.format(number
                    .doubleValue()));
        } catch (RuntimeException e) {
            return numberString;
        }
    }

    /**
     * Prepares the string for the amount processing. If the string starts with a dot (.), the prefix
     * "0" will be prepended. If the string contains more than one dot, the second dot and all
     * following characters will be removed.
     *
     * @param amountString The String which will be processed.
     * @return A new prepared amount string.
     */
    private static String prepareAmountString(String amountString) {
        // Apostrophes are removed first, so the dot positions refer to the stripped string.
        // Examples: "1'000.50.7" becomes "1000.50", and ".5" becomes "0.5".
        String preparedAmountString = amountString.replace("'", "");

        int firstDotPos = preparedAmountString.indexOf('.');
        if (firstDotPos >= 0) {
            int secondDotPos = preparedAmountString.indexOf('.', firstDotPos + 1);
            if (secondDotPos > 0) {
                // remove chars following multiple separators (leniency)
                preparedAmountString = preparedAmountString
                        .substring(0, secondDotPos);
            }
            // add leading 0 if string starts with a dot
            if (firstDotPos == 0) {
                preparedAmountString = "0" + preparedAmountString;
            }
        }

        return preparedAmountString;
    }
}
