// Stand-in for Google Play services' Task: an outcome known at once, handed to listeners on the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T resultat;
    private final Exception erreur;

    private Task(T resultat, Exception erreur) {
        this.resultat = resultat;
        this.erreur = erreur;
    }

    public static <T> Task<T> reussie(T resultat) {
        return new Task<T>(resultat, null);
    }

    public static <T> Task<T> echouee(Exception erreur) {
        return new Task<T>(null, erreur);
    }

    public boolean isSuccessful() {
        return erreur == null;
    }

    public T getResult() {
        // A failed task throws IllegalStateException here; the real Task throws
        // RuntimeExecutionException wrapping the failure.
        if (erreur != null) throw new IllegalStateException(erreur);
        return resultat;
    }

    public Exception getException() {
        return erreur;
    }

    public Task<T> addOnCompleteListener(Activity activity, final OnCompleteListener<T> listener) {
        poster(activity, new Runnable() {
            public void run() { listener.onComplete(Task.this); }
        });
        return this;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return addOnSuccessListener(null, listener);
    }

    public Task<T> addOnSuccessListener(Activity activity, final OnSuccessListener<? super T> listener) {
        if (erreur == null) poster(activity, new Runnable() {
            public void run() { listener.onSuccess(resultat); }
        });
        return this;
    }

    public Task<T> addOnFailureListener(final OnFailureListener listener) {
        if (erreur != null) poster(null, new Runnable() {
            public void run() { listener.onFailure(erreur); }
        });
        return this;
    }

    // Un écouteur lié à une activité n'est plus appelé une fois celle-ci détruite.
    private static void poster(final Activity activity, final Runnable action) {
        // The real Task removes activity-scoped listeners at the activity's onStop, before this
        // destroyed check would apply.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (activity == null || !activity.isDestroyed()) action.run();
            }
        });
    }
}
