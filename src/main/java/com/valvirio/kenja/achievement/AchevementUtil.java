/*
 * Wraps Google Play Games sign-in and achievements behind static calls on one lazily created
 * instance tied to the current NativeActivity. Initialize builds that instance and registers it
 * with the activity, so sign-in results and disposal reach it. It then creates the sign-in client
 * unless manifest metadata turns the service off. SignIn tries a silent sign-in and falls back to
 * the sign-in screen, whose result returns through requestAction. Success creates the achievements
 * client that unlock and show need. mGameServiceSigninState tracks signed out, connecting and
 * signed in, and GetSigninStatus resets it when the stored account is gone.
 */
package com.valvirio.kenja.achievement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.valvirio.kenja.Debug;
import com.valvirio.kenja.IUtilityInterface;
import com.valvirio.kenja.NativeActivity;

import java.lang.ref.WeakReference;

public class AchevementUtil implements IUtilityInterface {

	/**
	 * Null until setupGoogleServices runs with the service enabled; sign-in, sign-out and result
	 * handling check it first, so they do nothing while it is unset.
	 */
	private GoogleSignInClient mSignInClient;			                            // Client variables
    /**
     * Set only by onConnected and cleared by onDisconnected, so a non-null value means a sign-in
     * has completed.
     */
    private AchievementsClient mAchievementsClient;
    private Activity mCurrentActivity;
    /**
     * CONNECTING lasts from SignIn until onConnected or onDisconnected runs, and SignIn returns
     * false while it holds.
     */
    private int mGameServiceSigninState;
    private boolean mAutoStartSignInFlow = true;

    /**
     * The static calls other than IsOKAchievement dereference this directly, so Initialize must
     * run first.
     */
    private static AchevementUtil gInstances;		                                // インスタンス

    /**
     * Values returned by GetSigninStatus: 0 signed out, 1 connecting, 2 signed in.
     */
    static final int GAME_SERVICE_SIGNOUT = 0;
    static final int GAME_SERVICE_CONNECTING = 1;
    static final int GAME_SERVICE_SIGNIN = 2;
    private boolean mIsPushSignInButton;
    /**
     * Request codes matched in requestAction; results for both come back through
     * NativeActivity.onActivityResult.
     */
    private static final int RC_SIGN_IN   = 9001;
    private static final int RC_SHOW_ACHIEVE = 9002;
    /**
     * Private, so instances come only from Initialize; each one starts signed out.
     */
    private AchevementUtil(Activity activity)
    {
        mCurrentActivity = new WeakReference<Activity>(activity).get();
        mAutoStartSignInFlow = true;
        mGameServiceSigninState = GAME_SERVICE_SIGNOUT;
    }

    @Override
    public void dispose(){
        // Clearing the static instance lets a later Initialize build a new one.
        gInstances = null;
        mSignInClient = null;
        mCurrentActivity = null;
    }

    @Override
    public void setEnableDebugLog(boolean flag){

    }

    @Override
    public boolean requestAction(int requestCode, int resultCode, Intent intent){
        // Returns true only for this class's own request codes and only once a sign-in client
        // exists, so codes used by other helpers fall through with false.
        if (mSignInClient == null) {
            return false;
		}
        if (requestCode == RC_SIGN_IN) {
            Activity activity = mCurrentActivity;
            mIsPushSignInButton = false;
            // Decodes the sign-in screen result; a null result counts as signed out.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            if(result == null) {
                onDisconnected();
                return true;
			}
            if (result.isSuccess()) {
                onConnected(result.getSignInAccount());
            } else {
                Status status = result.getStatus();
                if (status != null) {
                    Debug.log("signin failed = " + status.getStatusCode());
				}
                // A missing or empty message falls back to strings looked up by name in the app's
                // resources and passed to BaseGameUtils.showActivityResultError; otherwise the
                // service's message is shown in a plain dialog.
                String message = status.getStatusMessage();
                if (message == null || message.isEmpty()) {
                    final int labelErrorOther = activity.getResources().getIdentifier("signin_other_error", "string", activity.getPackageName());
                    final int labelErrorSignin = activity.getResources().getIdentifier("signin_failure", "string", activity.getPackageName());
                    BaseGameUtils.showActivityResultError(activity, requestCode, BaseGameUtils.RESULT_SIGN_IN_FAILED, labelErrorSignin, labelErrorOther);
                } else {
                    new AlertDialog.Builder(mCurrentActivity)
                            .setMessage(message)
                            .setNeutralButton(android.R.string.ok, null)
                            .show();
                }
                // Every failure leaves the state at SIGNOUT, which also ends the CONNECTING phase
                // that SignIn set.
                onDisconnected();
			}
            return true;
		} else if(requestCode == RC_SHOW_ACHIEVE) {
            return true;
		}
        return false;
    }

    public void setupGoogleServices() {
        // Manifest metadata DisableGooglePlayGameService set to true leaves mSignInClient null,
        // which turns sign-in off.
        if (isDisableAchivement()) {
            Debug.log("isDisableAchivement is true!");
            return;
        }
        GoogleSignInOptions signInOption =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .build();
        mSignInClient = GoogleSignIn.getClient(mCurrentActivity, signInOption);
    }
    
    private boolean isDisableAchivement() {
		boolean ret = false;
		// Missing metadata throws or yields false, so the service counts as enabled unless the
		// flag is present and true.
		try {
            ApplicationInfo info = mCurrentActivity.getPackageManager().getApplicationInfo(mCurrentActivity.getPackageName(),
                    PackageManager.GET_META_DATA);
            ret = info.metaData.getBoolean("DisableGooglePlayGameService");
		}
		catch(Exception E) {
			Debug.logError(E.toString());
		}
		return ret;
	}

    // サインイン
    public boolean SignInInline(){
        Debug.log("call "+"SignIn()");
        if (mSignInClient == null) {
            Debug.log("mSignInClient is true!");
            return false;
        }

        // Rejects a second attempt while one is in flight.
        if (mGameServiceSigninState == GAME_SERVICE_CONNECTING) {
            Debug.log("mSignInClient is connecting!");
            return false;
        }

        // Only checks for a last signed-in account stored on the device, not the live connection
        // state.
        if (!isSignedIn()){
            mIsPushSignInButton = true;
            mGameServiceSigninState = GAME_SERVICE_CONNECTING;

            // Binding the listener to the activity detaches it when the activity stops.
            mSignInClient.silentSignIn().addOnCompleteListener(mCurrentActivity,
                    new OnCompleteListener<GoogleSignInAccount>() {
                        @Override
                        public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                            Debug.log("silentSignIn is " + (task.isSuccessful() ? "success"
                                    : "failed[" + task.getException().getMessage() + "]"));

                            if (task.isSuccessful()) {
                                // The signed in account is stored in the task's result.
                                onConnected(task.getResult());
                            } else {
                                // Player will need to sign-in explicitly via UI
                                Intent intent = mSignInClient.getSignInIntent();
                                // The state stays CONNECTING until requestAction handles
                                // RC_SIGN_IN from this screen.
                                mCurrentActivity.startActivityForResult(intent, RC_SIGN_IN);
                            }
                        }
                    });
		}
        else
		{
            // 接続されているのでサインイン済み
            onConnected(getCurrentSignInAccount());
		}
        // True means an attempt was started or a stored account was reused, not that sign-in has
        // finished.
        return true;
    }

    public boolean SignOutInline() {
        Debug.log("call "+"SignOut()");
        if (mSignInClient==null) { return false; }
        mSignInClient.signOut().addOnCompleteListener(mCurrentActivity,
                new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                boolean isSuccessful = task.isSuccessful();
                Debug.log("signOut(): "+ (isSuccessful ? "success" : "failed"));

                // Only a successful sign-out clears the achievements client and state; a failure
                // leaves both as they were.
                if (isSuccessful){
                    onDisconnected();
                }
            }
        });
        return true;
    }

    // GooglePlayへの登録。
    public void unlockAchievementInline(String id)
    {
        try {
            if (mAchievementsClient==null){ return; }
            // IsOKAchievement also requires an account stored on the device, so unlocking is
            // skipped after an outside sign-out; errors are only logged.
            if (IsOKAchievement()){
                mAchievementsClient.unlock(id);
                Debug.log("UnlockAchievement:"+id);
            }
        }
        catch (Exception e){
            Debug.logError("UnlockAchievement Error :"+e.toString());
        }
    }


    public void showAchievementsInline()
    {
        try {
            if (mCurrentActivity == null || mAchievementsClient == null) { return; }
            if (IsOKAchievement()){
                Debug.log("ShowAchievemnts");
                // The intent is fetched asynchronously, and the screen starts with
                // RC_SHOW_ACHIEVE, which requestAction claims without acting on it.
                mAchievementsClient.getAchievementsIntent().addOnSuccessListener(
                        new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent intent) {
                                mCurrentActivity.startActivityForResult(intent, RC_SHOW_ACHIEVE);
                            }
                        }
                ).addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Debug.logError(e.toString());
                            }
                        }
                );
            }
        }
        catch (Exception e){
            Debug.logError(e.toString());
        }
    }



    private void onConnected(GoogleSignInAccount googleSignInAccount) {
        // Every successful sign-in path ends here and rebuilds the achievements client for the
        // given account.
        mAchievementsClient = Games.getAchievementsClient(mCurrentActivity, googleSignInAccount);

        mGameServiceSigninState = GAME_SERVICE_SIGNIN;
    }

    private void onDisconnected() {
        mAchievementsClient = null;
        mGameServiceSigninState = GAME_SERVICE_SIGNOUT;
    }

    private boolean isSignedIn() { return GoogleSignIn.getLastSignedInAccount(mCurrentActivity) != null; }
    private GoogleSignInAccount getCurrentSignInAccount(){ return GoogleSignIn.getLastSignedInAccount(mCurrentActivity); }


    /* ------------------------------------------------------------------------------------
    *
    *    スタティックアクセス
    *
    --------------------------------------------------------------------------------------*/
    static public void Initialize(){
	    // Later calls do nothing until dispose clears the instance; NativeActivity must already be
	    // created, since registration and client setup use it.
	    if (gInstances==null){
            NativeActivity activity = NativeActivity.getInstances();
            // Instanciate
            gInstances = new AchevementUtil(activity);
            // Add Utility
            NativeActivity.addUtilityClass(gInstances);
            //Initialize
            gInstances.setupGoogleServices();
        }
    }

    static public boolean SignIn(){ return gInstances.SignInInline(); }
    static public boolean SignOut(){ return gInstances.SignOutInline(); }

    static public void ShowAchievements(){
        gInstances.showAchievementsInline();
    }

    static public boolean IsOKAchievement(){
        // Needs all three of an instance, an achievements client and a stored account; if any is
        // missing the result is false.
        return (gInstances != null) && (gInstances.mAchievementsClient != null) && gInstances.isSignedIn();
    }

    static public void UnlockAchievement( String achievemntID) {
        gInstances.unlockAchievementInline(achievemntID);
    }

    static public int GetSigninStatus(){
        // For example, if the state is SIGNIN (2) but the device account was removed, the client
        // is cleared and 0 is returned.
        if (gInstances.mGameServiceSigninState == GAME_SERVICE_SIGNIN && !gInstances.isSignedIn()) {
            gInstances.onDisconnected();
        }
        return gInstances.mGameServiceSigninState;
    }
}
