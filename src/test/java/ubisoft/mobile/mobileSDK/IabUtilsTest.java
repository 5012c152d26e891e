/*
 * Checks how store price strings split into a float price and a currency text.
 */
package ubisoft.mobile.mobileSDK;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import ubisoft.mobile.mobileSDK.Iab.IabUtils;

public class IabUtilsTest {
    /** Store-formatted prices: the number (decimal comma or point, thousands separators) and the currency around it. */
    @Test
    public void pricesSplitIntoNumberAndCurrency() {
        // Each row is input, expected price and expected currency; in "1.234,50 €" the dot groups
        // thousands and the comma marks decimals, giving 1234.5, and "Free" gives 0 with the whole
        // text as its currency.
        String[][] cases = {
            {"$0.99", "0.99", "$"},
            {"0,99\u00a0€", "0.99", "€"},
            {"US$1.99", "1.99", "US$"},
            {"1.234,50 €", "1234.5", "€"},
            {"$1,299.00", "1299.0", "$"},
            {"¥1,200", "1200.0", "¥"},
            {"1 234,50 €", "1234.5", "€"},
            {"Free", "0.0", "Free"},
        };
        for (String[] c : cases) {
            // The input string is the failure message, so a failing row names itself.
            assertEquals(c[0], Float.parseFloat(c[1]), IabUtils.findPrice(c[0]), 0.001f);
            assertEquals(c[0], c[2], IabUtils.findCurrency(c[0]));
        }
    }
}
