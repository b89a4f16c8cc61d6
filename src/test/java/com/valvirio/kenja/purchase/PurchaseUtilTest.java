/*
 * Exercises the purchase helper on top of the IabHelper stub, which answers setup, inventory,
 * purchase and consume requests by posting to the main looper, so each step is followed by
 * attendre. debut clears the static gPurchase field and creates the helper anew for every test.
 * Purchases are cancelled unless IabHelper.payerPourTest has first marked the SKU as paid. The
 * tests follow the billing and request codes that PurchaseUtil reports between steps.
 */
package com.valvirio.kenja.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.util.IabHelper;
import com.valvirio.kenja.NativeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Achats (non payes par defaut). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseUtilTest {

    private final ActivityController<NativeActivity> jeu = Robolectric.buildActivity(NativeActivity.class).create();

    /**
     * Runs every task queued on the main looper, which is where the stub delivers its callbacks.
     */
    private static void attendre() { shadowOf(Looper.getMainLooper()).idle(); }

    @Before public void debut() {
        // un test precedent a pu laisser son instance (activite non detruite)
        ReflectionHelpers.setStaticField(PurchaseUtil.class, "gPurchase", null);
        PurchaseUtil.CreateHelper("cle");
        assertFalse(PurchaseUtil.IsCreatedPurchaseHelper());   // mise en place asynchrone
        // After idling, the posted setup has run, so each test starts with the helper created, as
        // miseEnPlaceEtValeursDesSku checks.
        attendre();
    }

    @After public void fin() { jeu.destroy(); }

    @Test public void miseEnPlaceEtValeursDesSku() {
        assertTrue(PurchaseUtil.IsCreatedPurchaseHelper());
        assertFalse(PurchaseUtil.IsPurchaseHelperError());
        assertEquals(7, PurchaseUtil.GetBillingCode());   // inventaire recu, vide
        assertEquals(0, PurchaseUtil.GetSubscriptionProductIds().length);
        PurchaseUtil.CreateSkuValueList("pierres_10,pierres_50");
        // The stub prices every listed SKU at ¥0 in JPY with micros "0", and returns "" for any
        // SKU not in the list.
        assertEquals("¥0", PurchaseUtil.GetSkuValue("pierres_50"));
        assertEquals("JPY", PurchaseUtil.GetPriceCurrencyCode("pierres_10"));
        assertEquals("0", PurchaseUtil.GetPriceMicro("pierres_10"));
        assertEquals("", PurchaseUtil.GetSkuValue("inconnu"));
    }

    @Test public void achatAnnuleParDefaut() {
        PurchaseUtil.StartPurchaseInApp("pierres_10");
        // Read before idling: the purchase has been requested, but the stub has not answered yet.
        assertEquals(1, PurchaseUtil.GetBillingCode());
        assertEquals(-1, PurchaseUtil.GetRequestCode());
        attendre();
        // annulation (-1005) : code 1, etat 0, rien d'achete
        assertEquals(1, PurchaseUtil.GetRequestCode());
        assertEquals(0, PurchaseUtil.GetBillingCode());
        assertFalse(PurchaseUtil.AlreadyOwnedInfo());
        // sans recu, la consommation ne part pas (JSON vide)
        PurchaseUtil.ConsumeAsync();
        attendre();
        assertEquals(3, PurchaseUtil.GetBillingCode());
    }

    @Test public void achatPayeRestaureEtConsomme() {
        // Sets the paid flag in the stub's preferences. The stub removes the flag when the
        // purchase succeeds, so only one purchase of this SKU is paid.
        IabHelper.payerPourTest(jeu.get(), "pierres_10");
        PurchaseUtil.StartPurchaseInApp("pierres_10");
        attendre();
        assertEquals(0, PurchaseUtil.GetRequestCode());
        assertEquals(2, PurchaseUtil.GetBillingCode());
        assertEquals("pierres_10", PurchaseUtil.GetPurchaseProductId());
        String recu = PurchaseUtil.GetPurchase();
        PurchaseUtil.ResetPurchaseState();
        assertEquals("", PurchaseUtil.GetPurchase());
        // Restores the receipt the stub kept for the unconsumed in-app purchase, which equals the
        // one read before the reset.
        assertTrue(PurchaseUtil.AlreadyOwnedInfo());   // restauration du recu
        assertEquals(recu, PurchaseUtil.GetPurchase());
        PurchaseUtil.ConsumeAsync();
        attendre();
        assertEquals(4, PurchaseUtil.GetBillingCode());
        // Consumption removed the stored purchase, so nothing is left to restore.
        assertFalse(PurchaseUtil.AlreadyOwnedInfo());
    }

    @Test public void abonnementListe() {
        IabHelper.payerPourTest(jeu.get(), "pass_mensuel");
        PurchaseUtil.StartPurchaseSubscription("pass_mensuel");
        attendre();
        PurchaseUtil.CheckSubscriptionStateAsync();
        // Code 6 is read before idling, while the request is still pending.
        assertEquals(6, PurchaseUtil.GetBillingCode());
        attendre();
        assertEquals("[pass_mensuel]", java.util.Arrays.toString(PurchaseUtil.GetSubscriptionProductIds()));
        assertEquals(PurchaseUtil.GetPurchase(), PurchaseUtil.GetSubscriptionPurchases()[0]);
        assertEquals(PurchaseUtil.GetSignature(), PurchaseUtil.GetSubscriptionSignatures()[0]);
        PurchaseUtil.ConsumeAsync();   // un abonnement ne se consomme pas
        // Read without idling: the refusal is reported at once.
        assertEquals(4, PurchaseUtil.GetBillingCode());
    }
}
