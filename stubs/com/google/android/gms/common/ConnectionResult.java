// Stand-in for Google Play services' connection result codes (device service); see README.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
