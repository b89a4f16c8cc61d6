// Stand-in for the Unity engine's player view (host program, not rebuilt); see README.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    // L'activité du jeu au premier plan (posée par UnityPlayerActivity.onCreate).
    public static Activity currentActivity;

    // La surface où le moteur dessine (RecordingPermissionSwitcher la lit par réflexion).
    private SurfaceView r;

    public UnityPlayer(Context context) {
        super(context);
        // Only an empty view is made; the real constructor also starts the engine.
        r = new SurfaceView(context);
        addView(r, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
