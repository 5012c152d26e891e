/*
 * Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing), which no registry serves:
 * only the members the code calls. See PurchasingManager for how the stand-in store answers.
 */
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public final class ItemDataResponse {
    private final String requestId;
    private final Map<String, Item> itemData;
    private final Set<String> unavailableSkus;

    ItemDataResponse(String requestId, Map<String, Item> itemData, Set<String> unavailableSkus) {
        this.requestId = requestId;
        this.itemData = itemData;
        this.unavailableSkus = unavailableSkus;
    }

    public String getRequestId() {
        return requestId;
    }

    public Map<String, Item> getItemData() {
        return itemData;
    }

    public Set<String> getUnavailableSkus() {
        return unavailableSkus;
    }
}
