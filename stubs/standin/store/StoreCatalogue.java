/*
 * Part of the app-store stand-ins (Google Play billing: PlayStoreService; Amazon in-app purchasing:
 * com.amazon.inapp.purchasing): the products both stores sell, read from the catalogue file
 * stubs/standin/store/products.json (or -Dstandin.catalogue), and whether purchases are paid.
 * The stores answer unpaid: only code among the tests calls setPaid(true).
 */
package standin.store;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StoreCatalogue {
    private static volatile boolean paid;

    private StoreCatalogue() {
    }

    /** Whether a purchase is paid (tests only); unpaid purchases fail. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public static boolean isPaid() {
        return paid;
    }

    /** The product with this id, or null when the store doesn't sell it. */
    public static JSONObject product(String productId) {
        try {
            String path = System.getProperty("standin.catalogue", "stubs/standin/store/products.json");
            JSONArray products = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            for (int i = 0; i < products.length(); i++)
                if (products.getJSONObject(i).getString("productId").equals(productId))
                    return products.getJSONObject(i);
            return null;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("store catalogue: " + e, e);
        }
    }
}
