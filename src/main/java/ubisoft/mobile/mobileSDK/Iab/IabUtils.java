package ubisoft.mobile.mobileSDK.Iab;

/**
 * Splits a price as a store formats it ("$0.99", "0,99 €", "US$1.99", "1.234,50 €") into its
 * number and its currency.
 */
public class IabUtils
{
    /** The number in p_formattedPrice, or 0 when it holds none. */
    public static float findPrice(String p_formattedPrice)
    {
        String number = numberPart(p_formattedPrice).replaceAll("[\\s\\u00a0]", "");
        if (number.length() == 0)
            return 0;

        // The last separator is the decimal one unless exactly three digits follow it and it is
        // the only kind used ("1,299" or "1.299" are thousands).
        int last = Math.max(number.lastIndexOf('.'), number.lastIndexOf(','));
        boolean decimal = last >= 0 && (number.length() - last - 1 != 3
                || number.indexOf(number.charAt(last) == '.' ? ',' : '.') >= 0);
        String digits = decimal ? number.substring(0, last).replaceAll("[.,]", "") + "." + number.substring(last + 1)
                                : number.replaceAll("[.,]", "");
        return Float.parseFloat(digits);
    }

    /** What p_formattedPrice holds besides the number, trimmed (no-break spaces too): "$", "€", "US$". */
    public static String findCurrency(String p_formattedPrice)
    {
        if (p_formattedPrice == null)
            return "";
        return p_formattedPrice.replace(numberPart(p_formattedPrice), "").replace('\u00a0', ' ').trim();
    }

    private static String numberPart(String p_formattedPrice)
    {
        if (p_formattedPrice == null)
            return "";
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\d[\\d.,\\u00a0 ]*\\d|\\d").matcher(p_formattedPrice);
        return m.find() ? m.group() : "";
    }
}
