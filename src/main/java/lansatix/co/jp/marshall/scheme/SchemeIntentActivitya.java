package lansatix.co.jp.marshall.scheme;

/**
 * Billing state values beyond those written as literals in PurchaseUtil (0 to 7).
 */
public class SchemeIntentActivitya {
    // E_BILL_INVENTORYERROR
    public static final int H = 8;
}
