/*
 * Billing state constant 8, used for the inventory error state.
 */
package com.valvirio.kenja.purchase;

/**
 * Billing state values beyond those written as literals in PurchaseUtil (0 to 7).
 */
public class BillingState {
    public static final int E_BILL_INVENTORYERROR = 8;
}
