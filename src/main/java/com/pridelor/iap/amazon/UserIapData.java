/*
 * Holds one Amazon user's id and marketplace, both fixed at construction, plus a JSON object of
 * subscription data that is null until SetSubMap stores one and can be replaced by later calls.
 */
package com.pridelor.iap.amazon;

import org.json.JSONObject;

/**
 * One Amazon user's in-app purchase data: the user, the marketplace, and the subscription
 * receipt ids by SKU.
 */
public class UserIapData {
    private final String amazonUserId;
    private final String amazonMarketplace;
    private JSONObject subMap;

    public UserIapData(final String amazonUserId, final String amazonMarketplace) {
        this.amazonUserId = amazonUserId;
        this.amazonMarketplace = amazonMarketplace;
    }

    public String getAmazonUserId() {
        return amazonUserId;
    }

    public void SetSubMap(JSONObject subMap) {
        this.subMap = subMap;
    }

    public JSONObject GetSubMap() {
        return subMap;
    }
}
