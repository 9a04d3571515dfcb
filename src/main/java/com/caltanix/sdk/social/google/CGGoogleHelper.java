/*
 * Wraps Google Sign-In for the SDK's social login layer. initialize reads a JSON config, builds
 * sign-in options that ask for a server auth code, an ID token and the email, creates the client
 * and tries to restore an earlier account. login tries the stored account or a silent sign-in
 * first, and otherwise launches the interactive sign-in activity, whose result the host must
 * forward to onActivityResult. Each path that has an account ends in handleSignInResult, which
 * turns the account into SocialUser JSON for the callback. mAccount, loginCallback and
 * mCanSilentLogin live on one shared instance and are updated from asynchronous task listeners.
 */
package com.caltanix.sdk.social.google;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.social.BaseSocialHelper;
import com.caltanix.sdk.social.SocialUser;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;

import org.json.JSONObject;

public class CGGoogleHelper extends BaseSocialHelper {
    private static final String LOG_TAG = CGGoogleHelper.class.getSimpleName();

    private static final String SOCIAL_MODULE = "social";
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.35.0", 0);

    /**
     * Eager singleton, so every caller shares the same account, client and pending login callback.
     */
    private static final CGGoogleHelper instance = new CGGoogleHelper();

    public static CGGoogleHelper getInstance() {
        return instance;
    }

    //google call back code
    private static final int RC_GET_TOKEN = 9002;

    private GoogleSignInClient mGoogleSignInClient;
    private GoogleSignInOptions signInOptions = null;
    /**
     * Non-null means isUserLoggedIn returns true; it is overwritten by initialize, login,
     * userUpdate, silent sign-in and handleSignInResult.
     */
    private GoogleSignInAccount mAccount;
    /**
     * Kept so the asynchronous silent sign-in and onActivityResult can answer the most recent
     * login call.
     */
    private CGCallback loginCallback;

    private String clientId;
    //whether Google Sign-In (rather than game sign-in) is configured; only affects logging
    private boolean isUseGoogleSignIn = false;

    @Override
    public void initialize(JSONObject params) throws Exception {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,SOCIAL_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).
                logs(String.format("Module:%s,Version:%s",LOG_TAG,SUB_MODULE_VERSION)).build());

        // After a successful initialization, later calls return here and keep the first config and
        // client.
        if (isHelperInitialized()){
            return;
        }
        this.helperConfig = params;
        // Without Play Services the helper stays uninitialized, so a later login reports
        // GoogleSignInModeUnInit.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ContextConstantUtils.getCurrentActivity()) != ConnectionResult.SUCCESS) {
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).
                    methodName("initialize").eTag("social-init")
                    .errorCode(CGError.DeviceUnSupportGoogleService.getErrCode()).logs(CGError.DeviceUnSupportGoogleService.toJsonString()).build());
            helperInitialized = false;
            return;
        }

        // Optional key; when absent the flag stays false.
        if(params.has("is_use_google_signin")){
            isUseGoogleSignIn = params.getBoolean("is_use_google_signin");
        }


        // Required key: getString throws when it is missing, the exception leaves initialize, and
        // helperInitialized is not set.
        this.clientId = params.getString("client_id");
        // A client ID without the expected suffix is only logged; initialization still continues
        // with it.
        validateServerClientID(this.clientId);
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,SOCIAL_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).
                logs(String.format("Google login type:%s",isUseGoogleSignIn ? "google signin" : "google game sigin")).build());


        // The same client ID is used for both the server auth code and the ID token, and the true
        // argument forces a code that can be exchanged for a refresh token.
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestServerAuthCode(clientId,true).requestIdToken(clientId);
        builder.requestEmail();

        signInOptions = builder.build();

        mGoogleSignInClient = GoogleSignIn.getClient(ContextConstantUtils.getCurrentActivity(),
                signInOptions);

        // Restores an account Google already has stored; otherwise signInSilently checks scopes or
        // starts a silent sign-in in the background.
        mAccount = GoogleSignIn.getLastSignedInAccount(ContextConstantUtils.getCurrentActivity());
        if (mAccount != null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,SOCIAL_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).
                    logs("cansilentSignIn: yes").build());
            mCanSilentLogin = true;
        } else {
            signInSilently(ContextConstantUtils.getCurrentActivity());
        }
        // Set even while a silent sign-in task is still pending, so mAccount may only become
        // non-null later.
        helperInitialized = true;
    }

    @Override
    public String getPlatformName() {
        return "google";
    }

    @Override
    public void login(CGCallback cb) {
        // Stored before the initialization check, so the uninitialized error and later
        // asynchronous results go to this callback.
        loginCallback=cb;
        if(!isHelperInitialized()){
            loginCallback.onError(CGError.GoogleSignInModeUnInit);
            return;
        }else if (!isUserLoggedIn()  || (( mAccount = GoogleSignIn.getLastSignedInAccount(ContextConstantUtils.getCurrentActivity())) == null)) {
            mGoogleSignInClient.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                    // On success the account is answered at once through handleSignInResult,
                    // without showing any UI.
                    if (task.isSuccessful()) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,SOCIAL_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).
                                logs("silentSignIn: success").build());
                        mCanSilentLogin = true;
                        mAccount = task.getResult();
                        handleSignInResult(loginCallback);
                    } else {
                        // Silent sign-in failed, so the interactive sign-in screen is started; the
                        // outcome arrives through onActivityResult with RC_GET_TOKEN.
                        mCanSilentLogin = false;
                        Intent intent = mGoogleSignInClient.getSignInIntent();
                        Activity a = ContextConstantUtils.getCurrentActivity();
                        if (intent != null) {
                            a.startActivityForResult(intent, RC_GET_TOKEN);
                        }
                    }
                }
            });

        }else{
            // Both the in-memory and the stored account exist, so the callback is answered
            // synchronously.
            handleSignInResult(loginCallback);
        }
    }

    @Override
    public void userUpdate(CGCallback cb) {
        // Succeeds only when both the in-memory account and Google's stored account exist, and
        // refreshes mAccount from the latter.
        if(isUserLoggedIn()){
            if ((mAccount = GoogleSignIn.getLastSignedInAccount(ContextConstantUtils.getCurrentActivity()))!=null) {
                handleSignInResult(cb);
            }else{
                cb.onError(CGError.UserNotLoggedIn);
            }
        }else{
            cb.onError(CGError.UserNotLoggedIn);
        }
    }

    @Override
    public void logout() {
        // mAccount is cleared right away, so isUserLoggedIn is false before signOut finishes,
        // while mCanSilentLogin is cleared only when signOut succeeds.
        if (mGoogleSignInClient != null) {
            mAccount = null;
            mGoogleSignInClient.signOut().addOnCompleteListener(ContextConstantUtils.getCurrentActivity(),
                    new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            boolean isSuc = task.isSuccessful();
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,SOCIAL_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).
                                    logs("signOut(): " + (isSuc ? "success" : "failed")).build());
                            if (isSuc) {
                                mCanSilentLogin = false;
                            }
                        }
                    });
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,SOCIAL_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).
                    logs("Google SignIn logout fail").build());
        }
    }

    @Override
    public boolean isUserLoggedIn() {
        return mAccount != null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code are ignored here.
        if (requestCode == RC_GET_TOKEN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // On success the account is handed to handleSignInResult, which reads the stored
                // account again, when a login callback waits for it.
                mAccount = task.getResult(ApiException.class);
                // Without a pending login callback the account is still stored, so isUserLoggedIn
                // becomes true.
                if (loginCallback != null) {
                    handleSignInResult(loginCallback);
                }
            } catch (ApiException e) {
                // Any ApiException is reported to the callback as a user cancel, and the status
                // code goes into the log.
                e.printStackTrace();
                if(loginCallback!=null){
                    loginCallback.onError(CGError.GoogleSignInUserCancel);
                }
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,SOCIAL_MODULE).logLevel(CGLog.LogLevel.d)
                        .methodName("onActivityResult").eTag("social-login").eventParams("google")
                        .errorCode(e.getStatusCode()).logs(String.format("google signInResult:signInResult:failed msg=%s",e.getMessage())).build());
            }
        }
    }

    /**
     * Called from initialize only when no stored account was found; it updates state but never
     * calls any callback.
     */
    private void signInSilently(Activity a) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(a);
        // If the stored account already holds every requested scope, it is adopted without a
        // network round trip.
        if (GoogleSignIn.hasPermissions(account, signInOptions.getScopeArray())) {
            mAccount = account;
            mCanSilentLogin = true;
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,SOCIAL_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).
                    logs("hasPermissions: yes").build());
        } else {
            // The listener is tied to the given activity, and its result only sets mAccount and
            // mCanSilentLogin.
            mGoogleSignInClient.silentSignIn().addOnCompleteListener(a,
                    new OnCompleteListener<GoogleSignInAccount>() {
                        @Override
                        public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                            boolean success = task.isSuccessful();
                            if (success) {
                                mCanSilentLogin = true;
                                mAccount = task.getResult();
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).
                                        logs("mCanSilentLogin: yes").build());
                            } else {
                                mCanSilentLogin = false;
                                task.getException().printStackTrace();
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).
                                        logs("mCanSilentLogin: no" + task.getException().toString()).build());
                            }
                        }
                    });
        }
    }

    private void handleSignInResult(CGCallback callback) {
        // A null account at entry fails with LoginFailed before Google's stored account is
        // consulted.
        if (mAccount == null) {
            callback.onError(CGError.LoginFailed);
            return;
        }

        Activity a = ContextConstantUtils.getCurrentActivity();

        // Replaces mAccount with Google's stored account, so the result reflects what Google
        // currently holds.
        if ((mAccount = GoogleSignIn.getLastSignedInAccount(a))==null) {
            mAccount = GoogleSignIn.getLastSignedInAccount(a);
        }

        // Google has no stored account, so the failure is reported as a user cancel with the extra
        // text attached.
        if(mAccount == null){
            CGError error = CGError.GoogleSignInUserCancel;
            error.setExtra("mAccount equal null");
            callback.onError(error);
            return;
        }
        String openId = mAccount.getId();
        String userName = mAccount.getDisplayName();
        String userEmail = mAccount.getEmail();
        Uri uriImg = mAccount.getPhotoUrl();
        String idToken = mAccount.getIdToken();

        HashMap<String,Object> params = new HashMap<>();
        String authCode = mAccount.getServerAuthCode();
        // The auth code is added only when non-empty, and the params map is attached below only
        // when it has an entry.
        if (!TextUtils.isEmpty(authCode)){
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,SOCIAL_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).
                    logs("display name:" + userName + " authCode received").build());
            params.put("auth_code",authCode);
        }


        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,SOCIAL_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).
                logs("display name:" + userName).build());

        // A missing photo URL becomes null instead of failing on toString.
        SocialUser socialUser = new SocialUser(openId, uriImg != null ? uriImg.toString() : null, userName,null, userEmail, idToken);
        if(params.size()>0){
            socialUser.setExtraParams(params);
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).methodName("handleSignInResult")
                .eTag("social-login").eventParams("google").currentState("success")
                .logs("Google Plus Login Success user id = " + openId).build());
        // The callback receives the SocialUser serialized as JSON.
        callback.onSuccess(socialUser.toJson());
    }

    /**
     * Set true when an account is restored or a silent sign-in succeeds, and false when silent
     * sign-in fails or signOut succeeds.
     */
    private boolean mCanSilentLogin = false;
    private void validateServerClientID(String serverClientId) {
        String serverClientIdSuffix = ".apps.googleusercontent.com";
        // Surrounding whitespace is ignored, so " x.apps.googleusercontent.com " passes; a
        // mismatch is only logged, never thrown.
        String trimmedClientId = serverClientId.trim();
        if (!trimmedClientId.endsWith(serverClientIdSuffix)) {
            String message = "Invalid server client ID in strings.xml, must end with " + serverClientIdSuffix;
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,SOCIAL_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).
                    logs(message).build());
        }
    }

}
