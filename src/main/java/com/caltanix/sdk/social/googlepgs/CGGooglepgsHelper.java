/*
 * Signs players in to Google Play Games and gives the caller a social user JSON with the player
 * id, display name, optional icon URL and a server auth code stored in extraParams under
 * "auth_code". initialize checks that Play services are available, starts the Play Games SDK,
 * reads and checks config "client_id", then asynchronously records whether the player is already
 * authenticated. login and userUpdate both finish in handleSignInResult, which chains a
 * requestServerSideAccess task for the auth code into a getCurrentPlayer task before calling back.
 * When the flag is false, login first runs the interactive signIn. initialize must succeed before
 * login, because clientId and helperInitialized are set only there.
 */
package com.caltanix.sdk.social.googlepgs;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.social.BaseSocialHelper;
import com.caltanix.sdk.social.SocialUser;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Google Play Games sign-in adapter, a single shared instance. Login state is the mSocialSigned
 * flag, set by the isAuthenticated check that initialize starts, so it stays false until that task
 * completes, and by a successful interactive sign-in.
 */
public class CGGooglepgsHelper extends BaseSocialHelper {
    private static final String LOG_TAG = CGGooglepgsHelper.class.getSimpleName();
    private static final String SOCIAL_MODULE = "social";
    /**
     * Formats to "7.0.35.0.0". It is only written into the version log line in initialize.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.35.0",
            0);
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final CGGooglepgsHelper instance = new CGGooglepgsHelper();
    /**
     * Assigned on every login call, but the asynchronous listeners use their captured callback
     * parameter instead, so this field is only read on the uninitialised error path.
     */
    private CGCallback loginCallback;
    /**
     * Stays null until initialize reaches the config read, and it is sent with every
     * requestServerSideAccess call.
     */
    private String clientId;
    /**
     * Written only from task completion listeners, and read by isUserLoggedIn and
     * canGoogleSilentLogin.
     */
    private boolean mSocialSigned = false;
    public static CGGooglepgsHelper getInstance() {
        return instance;
    }

    @Override
    public String getPlatformName() {
        return "google-pgs";
    }

    @Override
    public void initialize(@NonNull JSONObject config) throws Exception {
        // The version log is written on every call, before the already-initialised guard returns.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,
                SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logType(CGLog.LogType.rum)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                .build());
        if (isHelperInitialized()) {
            return;
        }
        // The config is stored even when the Play services check below fails, while
        // helperInitialized stays false, so a later call runs the whole check again.
        helperConfig = config;
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(ContextConstantUtils.getCurrentActivity());
        // Any result other than SUCCESS logs DeviceUnSupportGoogleService and returns without
        // throwing. A later login then fails with GoogleSignInModeUnInit.
        if (resultCode != ConnectionResult.SUCCESS) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,
                    SOCIAL_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("initialize")
                    .eTag("social-init")
                    .errorCode(CGError.DeviceUnSupportGoogleService.getErrCode())
                    .logs(CGError.DeviceUnSupportGoogleService.toJsonString())
                    .build());
            helperInitialized = false;
            return;
        }
        PlayGamesSdk.initialize(ContextConstantUtils.getActiveContext());
        // getString throws JSONException when "client_id" is absent. The exception leaves
        // initialize after PlayGamesSdk.initialize has already run, with helperInitialized still
        // false.
        clientId = config.getString("client_id");
        validateServerClientID(clientId);
        // Set before the authentication check below completes, so a login in that window sees the
        // flag false and runs interactive signIn.
        helperInitialized = true;

        GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(ContextConstantUtils.getCurrentActivity());

        gamesSignInClient.isAuthenticated().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthenticationResult> task) {
                // A failed task counts as not authenticated. getResult is read only after
                // isSuccessful, because on a failed task it throws.
                boolean isAuthenticated = (task.isSuccessful() && task.getResult().isAuthenticated());
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,
                        SOCIAL_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("initialize")
                        .eTag("social-Play-Game-status")
                        .logs("isAuthenticated:"+isAuthenticated)
                        .build());
                // The flag is overwritten in both directions, so whichever of this check or a
                // login signIn completes last decides its value.
                if (isAuthenticated) {
                    mSocialSigned = true;
                }else {
                    mSocialSigned = false;
                }
            }
        });
    }

    @Override
    public void login(CGCallback callback) {
        GamesSignInClient gamesSignInClient;
        loginCallback = callback;

        if (!isHelperInitialized()) {
            loginCallback.onError(CGError.GoogleSignInModeUnInit);
            return;
        }
        if (isUserLoggedIn()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,
                    SOCIAL_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("Googlepgs already SignIn ")
                    .build());
            CGGooglepgsHelper.this.handleSignInResult(callback);
            return;
        }
        gamesSignInClient = PlayGames.getGamesSignInClient(ContextConstantUtils.getCurrentActivity());
        gamesSignInClient.signIn().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthenticationResult> task) {
                boolean isAuthenticated = (task.isSuccessful() && task.getResult().isAuthenticated());
                // Only a successful sign-in sets the flag. A failure leaves the flag as it was and
                // reports GoogleConnectionFailed without the task's exception.
                if (isAuthenticated) {
                    mSocialSigned = true;
                    CGGooglepgsHelper.this.handleSignInResult(callback);
                }else {
                    callback.onError(CGError.GoogleConnectionFailed);
                }
            }
        });
    }

    @Override
    public void userUpdate(CGCallback callback) {
        // helperInitialized is not checked here, but the flag can only become true through
        // listeners registered after initialize succeeded.
        if (isUserLoggedIn()) {
            handleSignInResult(callback);
        } else {
            callback.onError(CGError.UserNotLoggedIn);
        }
    }

    @Override
    public void logout() {

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,
                SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("Google SignIn logout fail")
                .build());
    }

    @Override
    public boolean isUserLoggedIn() {
        // Returns the cached result of the last completed isAuthenticated check or successful
        // signIn, not a live query.
        return mSocialSigned;
    }

    /**
     * Runs two chained asynchronous steps: requestServerSideAccess for clientId, then
     * getCurrentPlayer. The callback fires from the second step, or from the first step when the
     * auth code request fails.
     */
    private void handleSignInResult(final CGCallback callback) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,
                SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("handleSignInResult start")
                .build());
        // The activity is read once, so both chained tasks use the same one even if the current
        // activity changes meanwhile.
        final Activity activity = ContextConstantUtils.getCurrentActivity();
        PlayGames.getGamesSignInClient(activity)
                .requestServerSideAccess(clientId,
                        /* forceRefreshToken= */ true)
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        boolean isSuccessful = task.isSuccessful();
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,
                                SOCIAL_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("handleSignInResult onComplete" + isSuccessful)
                                .build());
                        if (isSuccessful) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,
                                    SOCIAL_MODULE)
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("handleSignInResult onComplete isSuccessful in")
                                    .build());
                            // Held as a final local so the nested player listener can put it into
                            // extraParams.
                            final String serverAuthToken = task.getResult();
                            PlayGames.getPlayersClient(activity).getCurrentPlayer()
                                    .addOnCompleteListener(new OnCompleteListener<Player>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Player> task) {
                                            if (task.isSuccessful()) {
                                                Player currentPlayer = task.getResult();
                                                final String currentPlayerName = currentPlayer.getDisplayName();
                                                // Stays null when the player has no icon image, and
                                                // SocialUser then receives null for the icon.
                                                String currentPlayerIconUrl = null;
                                                if (currentPlayer.hasIconImage()) {
                                                    currentPlayerIconUrl = currentPlayer.getIconImageUrl();
                                                }
                                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,
                                                        SOCIAL_MODULE)
                                                        .logLevel(CGLog.LogLevel.d)
                                                        .logs("display name:" + currentPlayerName)
                                                        .build());
                                                // The last three constructor arguments are empty
                                                // strings for this platform.
                                                SocialUser user = new SocialUser(currentPlayer.getPlayerId(),
                                                        currentPlayerIconUrl, currentPlayerName, "", "", "");
                                                HashMap<String, Object> extraParams = new HashMap<>();
                                                extraParams.put("auth_code", serverAuthToken);
                                                user.setExtraParams(extraParams);
                                                callback.onSuccess(user.toJson());
                                            }else {
                                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,
                                                        SOCIAL_MODULE)
                                                        .logLevel(CGLog.LogLevel.d)
                                                        .logs("handleSignInResult getCurrentPlayer isSuccessful false")
                                                        .build());
                                                // A failed profile fetch still reports success, with
                                                // empty user fields and the auth code. Callers must
                                                // therefore handle an empty player id.
                                                SocialUser user = new SocialUser("", "", "",
                                                        "", "", "");
                                                HashMap<String, Object> extraParams = new HashMap<>();
                                                extraParams.put("auth_code", serverAuthToken);
                                                user.setExtraParams(extraParams);
                                                callback.onSuccess(user.toJson());
                                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,
                                                        SOCIAL_MODULE)
                                                        .logLevel(CGLog.LogLevel.d)
                                                        .logs("handleSignInResult getCurrentPlayer callback.onSuccess end")
                                                        .build());
                                            }
                                        }
                                    });

                        }else {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,
                                    SOCIAL_MODULE)
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("handleSignInResult getCurrentPlayer onComplete error")
                                    .build());
                            // On an auth-code failure getCurrentPlayer is never called, and the
                            // error carries a fixed extra message.
                            CGError theError = CGError.GoogleGetAccessTokenFailed;
                            theError.setExtra("requestServerSideAccess token fail");
                            callback.onError(theError);
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,
                                    SOCIAL_MODULE)
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("handleSignInResult getCurrentPlayer onComplete detail:" + theError.toJsonString())
                                    .build());
                        }
                    }
                });
    }

    /**
     * Trims the id before checking the suffix, so surrounding whitespace does not cause a
     * mismatch. A mismatch only writes a debug log, so initialize continues and helperInitialized
     * still becomes true.
     */
    private void validateServerClientID(String serverClientId) {
        String suffix = ".apps.googleusercontent.com";
        if (!serverClientId.trim().endsWith(suffix)) {
            String message = "Invalid server client ID in strings.xml, must end with " + suffix;
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(message)
                    .build());
        }
    }

    /**
     * Returns the same value as isUserLoggedIn and also writes a rum-typed log of it.
     */
    public boolean canGoogleSilentLogin(){
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("canGoogleSilentLogin:"+mSocialSigned)
                .build());

        return mSocialSigned;
    }
}
