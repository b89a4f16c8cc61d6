// Stand-in for the in-app billing helper's inventory (billing service); see README.
package com.example.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps only purchases by SKU, while the billing helper's Inventory also keeps SKU details.
 */
public class Inventory {
    private final Map<String, Purchase> achats = new LinkedHashMap<String, Purchase>();

    void ajouter(Purchase achat) {
        achats.put(achat.getSku(), achat);
    }

    public List<String> getAllOwnedSkus(String itemType) {
        List<String> skus = new ArrayList<String>();
        for (Purchase p : achats.values()) {
            if (p.getItemType().equals(itemType)) skus.add(p.getSku());
        }
        return skus;
    }

    public Purchase getPurchase(String sku) {
        return achats.get(sku);
    }
}
