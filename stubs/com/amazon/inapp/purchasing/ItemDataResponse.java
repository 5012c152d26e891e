/*
 * Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing), which no registry serves:
 * only the members the code calls. See PurchasingManager for how the stand-in store answers.
 */
package com.amazon.inapp.purchasing;

import java.util.Map;

public final class ItemDataResponse {
    private final String requestId;
    private final Map<String, Item> itemData;

    ItemDataResponse(String requestId, Map<String, Item> itemData) {
        this.requestId = requestId;
        this.itemData = itemData;
    }

    public String getRequestId() {
        return requestId;
    }

    public Map<String, Item> getItemData() {
        return itemData;
    }
}
