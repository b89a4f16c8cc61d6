// Stand-in for Google Play services' task listener (sign-in, games, push services); see README.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
