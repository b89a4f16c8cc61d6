// Stand-in for the in-app billing helper (billing service): answers unpaid; only payerPourTest makes a flow paid.
package com.example.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IabHelper {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context context;
    private final List<String> skus = new ArrayList<String>();
    private boolean debug;
    private boolean libere;
    private String[] recu;

    /**
     * The key is ignored here; the real IabHelper keeps it to verify each purchase signature.
     */
    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
    }

    // Pour les tests seulement : le joueur paie le prochain achat de ce SKU.
    public static void payerPourTest(Context context, String sku) {
        prefs(context).edit().putBoolean("paye." + sku, true).commit();
    }

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    /**
     * Always reports success; the real helper binds to the billing service first and can fail.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        poster(new Runnable() {
            public void run() { listener.onIabSetupFinished(new IabResult(0, "Setup successful.")); }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        poster(new Runnable() {
            public void run() {
                Inventory inventaire = new Inventory();
                for (Purchase p : possedes(null)) inventaire.ajouter(p);
                listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventaire);
            }
        });
    }

    /**
     * Activity and requestCode are ignored and no purchase screen opens, unlike the real helper.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        acheter(sku, "inapp", listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        acheter(sku, "subs", listener);
    }

    // L'écran d'achat répond de lui-même (voir acheter) : aucun résultat d'activité ne lui revient.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        libere = true;
    }

    public void CreateSkuValueList(String[] liste, String packageName) {
        skus.clear();
        for (String sku : liste) skus.add(sku);
    }

    // Le magasin connaît les SKU listés, au prix de 0 yen (rien ne se paie ici).
    public String GetSkuItemValue(String sku) {
        return skus.contains(sku) ? "¥0" : "";
    }

    public String GetSkuItemValueMicro(String sku) {
        return skus.contains(sku) ? "0" : "";
    }

    public String GetPriceCurrencyCode(String sku) {
        return skus.contains(sku) ? "JPY" : "";
    }

    /**
     * Fixed at true; the real helper reports what setup found.
     */
    public boolean subscriptionsSupported() {
        return true;
    }

    public String getPurchaseTokens(String packageName, String sku) {
        for (Purchase p : possedes("inapp")) {
            if (p.getSku().equals(sku)) return p.getToken();
        }
        return null;
    }

    public void consume(String packageName, String token) throws RemoteException {
        connecte();
        for (Purchase p : possedes("inapp")) {
            if (p.getToken().equals(token)) retirer(p);
        }
    }

    public void consumeAll(String packageName) throws RemoteException {
        connecte();
        for (Purchase p : possedes("inapp")) retirer(p);
    }

    /**
     * The real helper refuses subscription purchases with -1010 before consuming; here any token
     * that is not an owned in-app purchase gets 8.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        poster(new Runnable() {
            public void run() {
                int reponse = 8; // ITEM_NOT_OWNED
                for (Purchase p : possedes("inapp")) {
                    if (p.getToken().equals(purchase.getToken())) {
                        retirer(p);
                        reponse = 0;
                    }
                }
                listener.onConsumeFinished(purchase, new IabResult(reponse, reponse == 0 ? "Successful consume" : "Item not owned"));
            }
        });
    }

    public void getRestoreData(String packageName) {
        List<Purchase> achats = possedes("inapp");
        recu = achats.isEmpty() ? null : new String[] { achats.get(0).getOriginalJson(), achats.get(0).getSignature() };
    }

    public String[] getReceiptData(String packageName) {
        return recu;
    }

    private void acheter(final String sku, final String type, final OnIabPurchaseFinishedListener listener) {
        poster(new Runnable() {
            public void run() {
                SharedPreferences prefs = prefs(context);
                if (!prefs.getBoolean("paye." + sku, false)) {
                    listener.onIabPurchaseFinished(new IabResult(-1005, "User canceled."), null);
                    return;
                }
                try {
                    JSONObject json = new JSONObject()
                            .put("orderId", UUID.randomUUID().toString())
                            .put("packageName", context.getPackageName())
                            .put("productId", sku)
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseToken", UUID.randomUUID().toString());
                    Purchase achat = new Purchase(type, json.toString(), signer(json.toString()));
                    prefs.edit().remove("paye." + sku).putString("achat." + sku, new JSONObject()
                            .put("type", type).put("json", achat.getOriginalJson())
                            .put("signature", achat.getSignature()).toString()).commit();
                    listener.onIabPurchaseFinished(new IabResult(0, "Success"), achat);
                } catch (JSONException e) {
                    listener.onIabPurchaseFinished(new IabResult(6, e.toString()), null);
                }
            }
        });
    }

    private List<Purchase> possedes(String type) {
        List<Purchase> achats = new ArrayList<Purchase>();
        for (Map.Entry<String, ?> e : prefs(context).getAll().entrySet()) {
            if (!e.getKey().startsWith("achat.")) continue;
            try {
                JSONObject o = new JSONObject((String) e.getValue());
                if (type == null || type.equals(o.getString("type"))) {
                    achats.add(new Purchase(o.getString("type"), o.getString("json"), o.getString("signature")));
                }
            } catch (JSONException ex) {
                Log.e("IabHelper", ex.toString());
            }
        }
        return achats;
    }

    private void retirer(Purchase achat) {
        prefs(context).edit().remove("achat." + achat.getSku()).commit();
        if (debug) Log.d("IabHelper", "consumed " + achat.getSku());
    }

    private void connecte() throws RemoteException {
        if (libere) throw new RemoteException("billing service disconnected");
    }

    // Pas de clé du magasin ici : l'empreinte du reçu tient lieu de signature.
    private static String signer(String json) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8"));
            return Base64.encodeToString(h, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Work is posted to the main looper, not to a background thread as in the real helper, so it
     * runs only when that looper is idled.
     */
    private static void poster(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("magasin", Context.MODE_PRIVATE);
    }
}
