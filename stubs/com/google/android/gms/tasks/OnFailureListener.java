// Stand-in for Google Play services' task listener (sign-in, games, push services); see README.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
