// Stand-in for the in-app billing helper's purchase (billing service); see README.
package com.example.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String itemType;
    private final String json;
    private final String signature;
    private final String sku;
    private final String token;

    public Purchase(String itemType, String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.itemType = itemType;
        this.json = json;
        this.signature = signature;
        // Missing productId or purchaseToken throws here; the helper's Purchase reads both with
        // optString, giving empty strings.
        this.sku = o.getString("productId");
        this.token = o.getString("purchaseToken");
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return json;
    }

    public String getSignature() {
        return signature;
    }
}
