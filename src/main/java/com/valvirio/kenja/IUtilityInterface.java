/*
 * Contract for helpers that NativeActivity drives: activity results through requestAction, a
 * debug-log switch and cleanup through dispose.
 */
package com.valvirio.kenja;

import android.content.Intent;

/**
 * A utility registered with NativeActivity.addUtilityClass, which forwards the activity's
 * results, the debug flag and its end to it.
 */
public interface IUtilityInterface {
    void dispose();

    void setEnableDebugLog(boolean enable);

    boolean requestAction(int requestCode, int resultCode, Intent data);
}
