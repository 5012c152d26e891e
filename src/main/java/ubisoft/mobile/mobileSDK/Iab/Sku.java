package ubisoft.mobile.mobileSDK.Iab;

/**
 * A product or a purchase of a store, as handed to native code. The fields a store does not
 * give stay null.
 */
public class Sku
{
    public enum SkuType
    {
        Managed,
        Subscription,
        Consumable
    }

    public String   id;
    public String   title;
    public String   description;
    public String   formattedPrice;
    public float    price;
    public String   currency;
    public SkuType  type;
    public String   purchaseToken;
    public String   orderId;
    public String   signature;
    public String   completeReceipt;

    @Override
    public String toString()
    {
        return "Sku[id=" + id + ", type=" + type + ", title=" + title + ", price=" + price + " " + currency
                + ", formattedPrice=" + formattedPrice + ", orderId=" + orderId + ", purchaseToken=" + purchaseToken + "]";
    }
}
