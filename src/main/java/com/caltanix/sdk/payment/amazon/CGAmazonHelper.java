/*
 * Connects the Amazon in-app purchasing service to the SDK's payment flow. initialize reads the
 * channel config, registers the singleton as the PurchasingListener and asks Amazon for user data.
 * startHelper then loads product details in slices of at most 99 SKUs, and each product-data
 * callback requests the next slice until all are loaded. buy saves a pending AmazonIapBean row
 * before purchasing; the purchase and purchase-update callbacks post the receipt to the payment
 * server, and a status-1 reply leads to fulfillment, row deletion, success and BI reporting. The
 * callbacks share userData, mSkuDetails, startEnd and the last buy's request fields, so user data
 * must arrive before startHelper, and products must load before purchase updates are handled.
 */
package com.caltanix.sdk.payment.amazon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.bi.BiEventQueue;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.db.CGDBInstance;
import com.caltanix.sdk.db.bean.AmazonIapBean;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.payment.BasePaymentHelper;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.rum.CGRum;
import com.caltanix.sdk.rum.RumChannel;
import com.caltanix.sdk.rum.events.RumEventModel;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One eagerly created instance is handed out by getInstance and registered with PurchasingService,
 * so every Amazon callback in the process lands on the same object and the same shared fields.
 */
public class CGAmazonHelper extends BasePaymentHelper implements PurchasingListener {

    private static final String LOG_TAG = "CGAmazonHelper";
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "5.8.3", 0);
    private static final CGLogUtil mLogUtil = new CGLogUtil("payment", LOG_TAG);
    private static final int RESEND_TIME = 3;
    private static final CGAmazonHelper instance;
    private static final RumEventModel rumEventModel;
    private final JSONArray mProductIds = null;

    private final String mBuyProductid = null;
    private final String mMarketplace = null;
    private final boolean mIsInValideCount = true;
    //most product ids requested per getProductData call
    private static int MOST_INIT_LIST_SIZE = 99;

    static {
        // The instance is built when the class loads, before any config exists, so every field set
        // by initialize or the callbacks starts out at its default value.
        instance = new CGAmazonHelper();
        rumEventModel = new RumEventModel();
    }

    /**
     * Maps a price's leading symbol text to an ISO currency code, for example "US$" to "USD";
     * sendPurchaseLogToFacebook reads it after currency() has cut that prefix from the price
     * string.
     */
    protected HashMap<String, String> mCurrencyMap;
    ArrayList<String> mCurrencyWhiteList;
    ArrayList<String> mTestNonConsumeCannelList;
    private AtomicInteger mAtomicInteger;
    private String mPaymentServerUrl;
    private String mPaymentBackUpServerUrl;
    private String mPaymentAppId;
    private String mUid = null;
    private String mRequestServerId = null;
    private String mProductId = null;
    private String mFbLogPurchaseTestList = null;
    private boolean mHelperStarted;
    private boolean mIsTryingStartGoogleService = false;
    private boolean mIsFacebookPurchase = false;
    private final AtomicInteger mAtomicIntegerInit = new AtomicInteger(0);
    /**
     * Holds product details from every product-data slice, keyed by SKU.
     * createBaseDateToBiPayment, consumePurchase and onPurchaseUpdatesResponse read it, so a SKU
     * missing here is treated as unknown.
     */
    private HashMap<String, Product> mSkuDetails;
    private List<String> mProductIdsFormGame = null;
    private JSONObject normalErrorJson;
    private JSONObject normalActionJson;
    /**
     * Exclusive end index into mProductIdsFormGame of the SKUs already requested. startHelper
     * resets it to 0, initIndex advances it, and onProductDataResponse compares it with the list
     * size to decide whether another slice is needed.
     */
    private int startEnd = 0;
    /**
     * Collects the JSON of every product returned across slices and is reported on init success.
     * startHelper does not clear it, so a second startHelper call appends to the entries from the
     * first.
     */
    private JSONArray mProductDetailArray = new JSONArray();
    private final List<String> mNonConsumpProductIdsFormGame = null;
    private CGPayment mCGPayment;

    //Amazon
    private String throughCargo = null;
    /**
     * RequestId of the latest PurchasingService.purchase call. onPurchaseResponse writes it into
     * the stored row and sends it to the server, so only the most recent purchase is tracked.
     */
    private RequestId requestId = null;
    /**
     * Set by onUserDataResponse. While it is null, startHelper reports PAYINITFAIL, and buy reads
     * the Amazon user id and marketplace from it.
     */
    private UserData userData = null;

    public CGAmazonHelper() {
    }

    public static CGAmazonHelper getInstance() {
        return instance;
    }

    @Override
    public synchronized void initialize(JSONObject payChannelConf) throws Exception {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s, amazon environment:%s", LOG_TAG, SUB_MODULE_VERSION, PurchasingService.IS_SANDBOX_MODE)).build());

        mPaymentAppId = payChannelConf.getString("payment_app_id");
        mPaymentServerUrl = payChannelConf.getString("payment_server_url");
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                .logs("url:" + mPaymentServerUrl)
                .build());

        if (payChannelConf.has("currency_white_list")) {
            JSONArray jsonArray = payChannelConf.getJSONArray("currency_white_list");
            if (jsonArray != null && jsonArray.length() > 0) {
                mCurrencyWhiteList = new ArrayList<>(jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    mCurrencyWhiteList.add(jsonArray.getString(i));
                }
            }
        }
        if (payChannelConf.has("is_trying_start_googleservice")) {
            mIsTryingStartGoogleService = payChannelConf.getBoolean("is_trying_start_googleservice");
        }

        if (payChannelConf.has("test_nonconsume_cannel")) {
            JSONArray array = payChannelConf.getJSONArray("test_nonconsume_cannel");
            mTestNonConsumeCannelList = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                mTestNonConsumeCannelList.add(array.getString(i));
            }
        }
        if (payChannelConf.has("payment_server_url_backup")) {
            mPaymentBackUpServerUrl = payChannelConf.getString("payment_server_url_backup");
        }

        if (payChannelConf.has("send_facebook_purchase")) {
            mIsFacebookPurchase = payChannelConf.getBoolean("send_facebook_purchase");
        }

        if (payChannelConf.has("log_purchase")) {
            JSONObject logPurchase = payChannelConf.getJSONObject("log_purchase");
            if (logPurchase.has("facebook")) {
                JSONObject fb = logPurchase.getJSONObject("facebook");
                // This block is read after send_facebook_purchase, so when log_purchase.facebook
                // exists its "enable" flag wins. The white list is kept as raw JSON text so that
                // isSendFbPurchaseLog can match quoted uids as substrings.
                mIsFacebookPurchase = fb.getBoolean("enable");
                mFbLogPurchaseTestList = fb.getJSONArray("white_list").toString();
            }
        }

        if (!TextUtils.isEmpty(mPaymentBackUpServerUrl)) {
            String[] serverIps = mPaymentServerUrl.split("/");
            if (serverIps.length > 2) {
                // The ping answers through a callback, so the switch to the backup URL may happen
                // after initialize has returned. Requests built before then still use the primary
                // URL.
                SystemUtil.ping(connect -> {
                    if (!connect) {
                        //backup url
                        mPaymentServerUrl = mPaymentBackUpServerUrl;
                    }
                }, serverIps[2]);
            }
        }

        // The listener must be registered before getUserData; otherwise onUserDataResponse would
        // not reach this object and userData would stay null.
        PurchasingService.registerListener(ContextUtils.getCurrentActivity(), this);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onResume: call getUserData");
        PurchasingService.getUserData();
    }

    /**
     * Creates the map only when it is missing, then puts a fixed set of symbol-to-code pairs.
     * Calling it again just overwrites the same nine keys. A price prefix matches only if it
     * equals one of these symbols exactly.
     */
    protected void initCurrencyMap() {
        if (mCurrencyMap == null) {
            mCurrencyMap = new HashMap<>();
        }
        mCurrencyMap.put("US$", "USD");
        mCurrencyMap.put("CA$", "CAD");
        mCurrencyMap.put("R$", "BRL");
        mCurrencyMap.put("CN¥", "CNY");
        mCurrencyMap.put("£", "GBP");
        mCurrencyMap.put("€", "EUR");
        mCurrencyMap.put("₹", "INR");
        mCurrencyMap.put("JP¥", "JPY");
        mCurrencyMap.put("AU$", "AUD");
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onResume() {
        Log.e(LOG_TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onStart() {
        Log.e(LOG_TAG, "onResume");
        super.onStart();
    }


    @Override
    public boolean canMakePurchases() {
        return mHelperStarted;
    }

    @Override
    protected JsonObject createBaseDateToBiPayment(String productId, Object purchaseReceiptData) {
        try {
            JsonObject jsonObjectEvent = new JsonObject();
            if (mSkuDetails == null) {
                return jsonObjectEvent;
            }
            Product productDetail = mSkuDetails.get(productId);
            if (productDetail == null) {
                return jsonObjectEvent;
            }
            jsonObjectEvent.addProperty("event", "payment");
            jsonObjectEvent.addProperty("app_id", BiEventQueue.getAppTag());
            jsonObjectEvent.addProperty("data_version", BiEventQueue.getDataVersion());
            long run_timestamp = SystemUtil.getAppLiveTime();
            // Uses the app live time when it is positive and falls back to the wall clock
            // otherwise; for example, a live time of 0 gives System.currentTimeMillis().
            jsonObjectEvent.addProperty("ts", (run_timestamp > 0) ? run_timestamp : System.currentTimeMillis());
            jsonObjectEvent.addProperty("session_id", ContextUtils.getSessionId());
            UserInfo currentUser = ContextUtils.getCurrentUser();
            String uid = currentUser == null ? null : currentUser.getUid();
            jsonObjectEvent.addProperty("user_id", uid);

            Activity activity = ContextUtils.getCurrentActivity();
            String server_id = currentUser == null ? null : currentUser.getGameServerId();
            String level = currentUser == null ? null : currentUser.getLevel();

            String vip_level = currentUser == null ? null : currentUser.getVipLevel();
            String user_name = currentUser == null ? null : currentUser.getGameUserId();
            String version = DeviceUtils.getGameVersionName(activity) + "." + DeviceUtils.getGameVersionCode(activity);

            JsonObject properties = new JsonObject();

            properties.addProperty("type", "Amazoniap");
            properties.addProperty("title", productDetail.getTitle());
            properties.addProperty("product_type", productDetail.getProductType().name());
            properties.addProperty("iap_product_id", productId);
            properties.addProperty("iap_product_name", productDetail.getTitle());
            properties.addProperty("iap_product_type", productDetail.getProductType().name());
            properties.addProperty("payment_processor", "Amazoniap");
            properties.addProperty("amount", productDetail.getPrice());
            properties.addProperty("currency", (String) purchaseReceiptData);
            properties.addProperty("android_id", DeviceUtils.getAndroidId(activity));
            properties.addProperty("device", DeviceUtils.getDeviceName());
            properties.addProperty("sdk_version", CGSdk.getSdkVersion());
            properties.addProperty("data_from", "android_phone");
            String email = LocalStorageUtils.retrieve(activity, "account_email", null);
            if (!TextUtils.isEmpty(email)) {
                properties.addProperty("email", email);
            }
            String gaId = CGBi.getInstance().getGooglePlayAdId();
            if (!TextUtils.isEmpty(gaId)) {
                properties.addProperty("gaid", gaId);
            }
            // When no current user supplies the server id, the last value saved in local storage
            // is used. The level and VIP-level blocks below follow the same pattern; a key is left
            // out only when both sources are null.
            if (server_id != null) {
                properties.addProperty("gameserver_id", server_id);
            } else {
                String contextUtils_recently_serverId = LocalStorageUtils.retrieve(activity, "CONTEXT_UTILS_RECENTLY_SERVERID", null);
                if (contextUtils_recently_serverId != null) {
                    properties.addProperty("gameserver_id", contextUtils_recently_serverId);
                }
            }

            if (level != null) {
                properties.addProperty("level", level);
            } else {
                String contextUtils_recently_level = LocalStorageUtils.retrieve(activity, "CONTEXT_UTILS_RECENTLY_LEVEL", null);
                if (contextUtils_recently_level != null) {
                    properties.addProperty("level", contextUtils_recently_level);
                }
            }

            if (vip_level != null) {
                properties.addProperty("vip_level", vip_level);
            } else {
                String contextUtils_recently_vipLevel = LocalStorageUtils.retrieve(activity, "CONTEXT_UTILS_RECENTLY_VIPLEVEL", null);
                if (contextUtils_recently_vipLevel != null) {
                    properties.addProperty("vip_level", contextUtils_recently_vipLevel);
                }
            }

            properties.addProperty("app_version", version);
            properties.addProperty("os", DeviceUtils.getOsName());
            properties.addProperty("os_version", DeviceUtils.getOsVersion());
            String ip = ContextUtils.getExternalIp();
            if (!TextUtils.isEmpty(ip)) {
                properties.addProperty("ip", ip);
            }
            // The game's language code is preferred; if it is null, the runtime default code is
            // written instead, so "lang" is always present.
            String language_code = CGSdk.getGameLanguageCode();
            if (language_code != null) {
                properties.addProperty("lang", language_code);
            } else {
                String runtime_default_language_code = RuntimeConstantsUtils.getLanguageCode();
                properties.addProperty("lang", runtime_default_language_code);
            }
            String installSource = CGBi.getInstance().getInstallSource();
            if (!TextUtils.isEmpty(installSource)) {
                properties.addProperty("install_source", installSource);
            }
            // The network-saved install source is used only when the BI install source is empty,
            // so the two never conflict.
            if (TextUtils.isEmpty(installSource)) {
                String installSourceNetwork = LocalStorageUtils.retrieve(ContextUtils.getCurrentActivity(), "install_source_network", null);
                if (!TextUtils.isEmpty(installSourceNetwork)) {
                    properties.addProperty("install_source", installSourceNetwork);
                }
            }

            if (!TextUtils.isEmpty(user_name)) {
                properties.addProperty("game_user_id", user_name);
            }

            properties.addProperty("app_install_ts", SystemUtil.getFirstInstallTime(ContextUtils.getCurrentActivity()));
            long app_install_ts = SystemUtil.getFirstInstallTime(ContextUtils.getCurrentActivity());
            // The cached "created_ts" JSON counts only if its fpid equals the current uid. For
            // example, {"fpid":"u1","created_ts":123} with uid u1 gives install_ts "123". Any
            // other uid falls back to the first install time, or to now if that is 0 or below.
            // With no cache, the first-launch timestamp is used.
            String created_ts_caches = LocalStorageUtils.retrieve(activity, "created_ts", "");
            if (!TextUtils.isEmpty(created_ts_caches)) {
                JsonObject object1 = JsonParser.parseString(created_ts_caches).getAsJsonObject();
                if (uid != null && uid.equals(object1.get("fpid").getAsString())) {
                    properties.addProperty("install_ts", String.valueOf(object1.get("created_ts").getAsLong()));
                } else {
                    properties.addProperty("install_ts", app_install_ts <= 0 ? String.valueOf(System.currentTimeMillis()) : String.valueOf(app_install_ts));
                }
            } else {
                properties.addProperty("install_ts", LocalStorageUtils.getFirstLaunchTs(activity));
            }
            String currentTimeZone = DeviceUtils.getCurrentTimeZone();
            if (currentTimeZone != null) {
                properties.addProperty("time_zone", currentTimeZone);
            }
            properties.addProperty("os_sdk_number", Build.VERSION.SDK_INT);
            properties.addProperty("sha-1", DeviceUtils.getSHA1Signature(activity));
            properties.addProperty("sdk_distinct_id", DeviceUtils.getDistinctId(activity));

            jsonObjectEvent.add("properties", properties);

            return jsonObjectEvent;
        } catch (Exception e) {
            e.fillInStackTrace();
            return new JsonObject();
        }
    }


    @ApiAnnotation(clazz = "CGAmasonHelper")
    public void startHelper(List<String> productIdsFormGame) {
        startEnd = 0;
        if (mCGPayment == null) {
            mCGPayment = CGPayment.getInstance();
        }
        if (userData == null) {
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, CGError.AmazonIABServiceGetUserDateFail);
        } else if (productIdsFormGame != null && productIdsFormGame.size() > 0) {
            mProductIdsFormGame = productIdsFormGame;
            if (SystemUtil.isNetworkConnected()) {
                if (ContextUtils.getCurrentUser() == null) {
                    CGError error = CGError.UserNotLoggedIn;
                    mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, error);
                } else {
                    int count = mProductIdsFormGame.size();
                    initIndex(mProductIdsFormGame.size() > MOST_INIT_LIST_SIZE ? MOST_INIT_LIST_SIZE : count);

                }
            } else {
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, CGError.FailToConnectInternet);
            }
        } else {
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, CGError.AmazonIABProductListIsNullFormGame);
        }
    }

    /**
     * The subList bounds use the old startEnd, because Java evaluates the left operand before the
     * compound assignment inside the call. With startEnd 99 and count 99, it requests indices 99
     * to 197 and leaves startEnd at 198. The HashSet drops duplicate IDs, since getProductData
     * takes a Set.
     */
    private void initIndex(int count) {
        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "initIndex start:" + startEnd);
        List<String> mProductIdsFormGameList = mProductIdsFormGame.subList(startEnd, (startEnd += count));
        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "initIndex start:" + startEnd);
        final Set<String> skus = new HashSet<>(mProductIdsFormGameList);
        PurchasingService.getProductData(skus);
    }

    @ApiAnnotation(clazz = LOG_TAG)
    public void buy(String skuNotUse, final String throughCargo) {
        buy(skuNotUse, null, throughCargo);
    }

    @ApiAnnotation(clazz = LOG_TAG)
    public void buy(final String skuNotUse, final String serverId, final String throughCargo) {
        CGError.PaymentError paymentError = new CGError.PaymentError(skuNotUse, throughCargo);
        UserInfo userInfo = ContextUtils.getCurrentUser();
        if (userInfo == null) {
            CGError cgError = CGError.UnsuccessfulPaymentUnLogin;
            cgError.setPaymentError(paymentError);
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, cgError);
            //User is not logged in
        } else {

            mRequestServerId = serverId;
            mProductId = skuNotUse;
            this.throughCargo = throughCargo;

            AmazonIapBean amazonIapBean = new AmazonIapBean();
            amazonIapBean.setSku(skuNotUse);
            amazonIapBean.setUid(userInfo.getUid());
            if (!TextUtils.isEmpty(throughCargo)) {
                amazonIapBean.setThroughCargo(throughCargo);
            }
            if (!TextUtils.isEmpty(serverId)) {
                amazonIapBean.setServerId(serverId);
            }
            amazonIapBean.setAmazonUserId(userData.getUserId());
            amazonIapBean.setMarketplace(userData.getMarketplace());
            // purchase returns at once with a RequestId, and the outcome arrives later in
            // onPurchaseResponse. The receipt id is therefore blank in the row saved now.
            requestId = PurchasingService.purchase(skuNotUse);
            amazonIapBean.setReceiptId("");
            amazonIapBean.setRequestId(requestId.toString());
            // The row is persisted before the purchase resolves, so if the app stops,
            // onPurchaseUpdatesResponse can still find the sku, uid, server id and cargo to resend
            // the receipt.
            CGDBInstance.getInstance().addDBPayObject(AmazonIapBean.class, amazonIapBean);
        }
    }

    /**
     * Posts the receipt to the payment server with signed form parameters. Both callers pass the
     * Amazon marketplace as vcurrencyKey. A status-1 reply goes to consumePurchase; any other
     * reply, a JSON error or a network error is reported as PURCHASEFAIL.
     */
    private void sendRequest(final Receipt receipt, final String requestId, final String amazonUserId, final String vcurrencyKey, final String serverId, final String through_cargo) {
        final UserInfo user = ContextUtils.getCurrentUser();
        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "sendRequest throughcargo:");
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("appid", mPaymentAppId);
        params.put("uid", ContextUtils.getCurrentUser().getUid());
        params.put("product_id", receipt.getSku());
        params.put("amazon_user_id", amazonUserId);
        params.put("request_id", requestId);
        params.put("vcurrency_key", vcurrencyKey);
        params.put("amazoniap_version", "2.0.76.4");
        params.put("receipt_id", receipt.getReceiptId());
        // True XOR sandbox flag: the sandbox gives "false" and production gives "true", so the
        // server verifies receipts only outside the sandbox.
        params.put("use_amazon_rvs", String.valueOf(true ^ PurchasingService.IS_SANDBOX_MODE));
        // No "method" key has been put into params at this point, so service_name is always
        // "amazon-pay-request".
        params.put("service_name", params.containsKey("method") ? params.get("method") : "amazon-pay-request");
        params.put("bi_data", createBaseDateToBiPayment(receipt.getSku(), vcurrencyKey).toString());

        if (!TextUtils.isEmpty(through_cargo)) {
            params.put("through_cargo", through_cargo);
        }
        if (!TextUtils.isEmpty(serverId)) {
            params.put("appservid", serverId);
        }
        mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                .methodName("sendRequest")
                .eTag("payment-server-to-sdk-callback-buy")
                .logs("Buy sendRequest parameters = " + params.toString())
                .build());
        // Captures the helper's throughCargo field, not the through_cargo argument; it is only
        // used in the failure log below.
        final String finalThrough_cargo = throughCargo;
        mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(CGLog.LogLevel.d)
                .methodName("sendRequest")
                .logs("Buy sendRequest url = " + mPaymentServerUrl)
                .build());
        CGJsonRequest paramRequest = new CGJsonRequest(mPaymentServerUrl, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getInt("status") == 1) {
                                JSONObject data = response.getJSONObject("data");
                                // The request id is added to the reply data because
                                // consumePurchase uses it to find and delete the stored
                                // AmazonIapBean row.
                                data.put("request_id", requestId);
                                //show history success
                                mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                                        .methodName("sendRequest")
                                        .eTag("payment-server-to-sdk-callback-buy")
                                        .eventParams(params.toString())
                                        .currentState("success")
                                        .logs("Request sent, try to consume purchase" + data.toString())
                                        .build());
                                consumePurchase(receipt, data, through_cargo);

                            } else {
                                // A reply with any status other than 1 counts as a failed
                                // purchase, and the raw reply is attached as the error's extra
                                // text. The stored row is not deleted here, so a later
                                // purchase-updates pass can find it again.
                                CGError.PaymentError paymentError = new CGError.PaymentError(receipt.getSku(), throughCargo);
                                CGError cgError = CGError.UnsuccessfulPaymentResponsedata;
                                cgError.setPaymentError(paymentError);

                                mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m)
                                        .methodName("sendRequest")
                                        .eTag("payment-server-to-sdk-callback-buy")
                                        .eventParams(params.toString())
                                        .errorCode(cgError.getErrCode())
                                        .logs(String.format("amazon iap Failed to send request from dd payment server ,response:%s" +
                                                        "--sku:%s--orderid:%s---through_cargo:%s --- uid:%s", response.toString(), receipt.getSku(),
                                                receipt.getReceiptId(), finalThrough_cargo, user == null ? "null" : user.getUid()))
                                        .build());
                                cgError.setExtra(response.toString());
                                mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, cgError);
                            }
                        } catch (JSONException e) {
                            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                                    .methodName("sendRequest")
                                    .eTag("payment-server-to-sdk-callback-buy")
                                    .eventParams(params.toString())
                                    .logs("Send request failed, try to re-send")
                                    .build());
                            e.printStackTrace();
                            CGError cgError = CGError.AmazonIABCheckFromPaymentServerFail;
                            cgError.setPaymentError(new CGError.PaymentError(receipt.getSku(), throughCargo));
                            cgError.setExtra(e.getLocalizedMessage());
                            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, cgError);
                        }
                    }
                },
                new Response.ErrorListener() {
                    // A network or HTTP failure logs the response body when there is one, then
                    // reports PURCHASEFAIL. The receipt stays unfulfilled and its row stays
                    // stored, so tryCompleteUnFinishPayWithHands can send it again.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error.networkResponse != null) {
                            try {
                                String errorInfo = new String(error.networkResponse.data, "UTF-8");
                                mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m)
                                        .methodName("sendRequest")
                                        .eTag("payment-server-to-sdk-callback-buy")
                                        .eventParams(params.toString())
                                        .logs(String.format("Send request failed, try to re-send\n, statusCode:%d, message:%s", error.networkResponse.statusCode, errorInfo))
                                        .build());
                            } catch (Exception e) {
                                e.fillInStackTrace();
                            }
                        } else {
                            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m)
                                    .methodName("sendRequest")
                                    .eTag("payment-server-to-sdk-callback-buy")
                                    .eventParams(params.toString())
                                    .logs(String.format("Send request failed, try to re-send\n, message:%s", error.toString()))
                                    .build());
                        }
                        CGError cgError = CGError.AmazonIABCheckFromPaymentServerFail;
                        cgError.setPaymentError(new CGError.PaymentError(receipt.getSku(), throughCargo));
                        cgError.setExtra(error.getLocalizedMessage());
                        mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, cgError);

                    }
                });
        // The signature is computed over the finished params map, so no parameter may be added
        // after this line or the server's check would not match.
        paramRequest.setAuth(ContextUtils.makeSignatureV3(params));
        NetworkUtils.add(paramRequest);
    }


    /**
     * Fulfills the receipt with Amazon first, then reports success to the game, deletes the stored
     * row by request_id and adds product fields to the server data. It then sends BI and, when
     * enabled, a Facebook purchase log. BI uses the helper's throughCargo field, while the success
     * callback uses the argument.
     */
    private void consumePurchase(final Receipt receipt, final JSONObject data, final String throughCargo) {
        if (receipt != null) {
            ProductType productType = receipt.getProductType();
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(CGLog.LogLevel.d)
                    .methodName("consumePurchase")
                    .eTag("amazon consumePurchase")
                    .logs(String.format("amazon consumePurchase receiptId:%s,type", receipt, productType.name()))
                    .build());
            // FULFILLED tells Amazon the item was delivered. Without it, the receipt would come
            // back from getPurchaseUpdates and be posted to the server again.
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASESUCCESS, receipt.getSku(), throughCargo);
            Product productDetail = mSkuDetails.get(receipt.getSku());
            String realAmount;
            try {
                if (productDetail != null) {
                    realAmount = productDetail.getPrice();
                }
                CGDBInstance.getInstance().deleteDBPayObject(AmazonIapBean.class, "request_id", data.getString("request_id"));
                data.put("type", "Amasoniap");
                data.put("title", productDetail.getTitle());
                data.put("product_type", productDetail.getProductType());
                data.put("orderId", receipt.getReceiptId());

            } catch (JSONException e) {
                e.printStackTrace();
            }


            if (mCGPayment != null) {
                mCGPayment.sendBiPayment(receipt.getSku(), receipt.getReceiptId(), this.throughCargo, data, null);
            }

            // The Facebook log needs product details for this SKU and either a non-test order or a
            // uid on the test white list.
            if(mIsFacebookPurchase){
                if(mSkuDetails.containsKey(receipt.getSku())){
                    if(isSendFbPurchaseLog(data)){
                        sendPurchaseLogToFacebook(productDetail,data);
                    }
                }
            }
            return;
        } else {
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                    .methodName("consumePurchase")
                    .eTag("amazon consumePurchase fail")
                    .logs(String.format("amazon consumePurchase receiptId:%s,type", receipt, receipt.getProductType().name()))
                    .build());
            CGError cgError = CGError.AmazonIABServiceConsumeReceiptFail;
            cgError.setPaymentError(new CGError.PaymentError(receipt.getSku(), throughCargo));
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, cgError);
        }
    }

    /**
     * Takes the amount and currency from the server's real_amount and real_currency, but switches
     * to the store price when it has a symbol prefix. For example, "US$4.99" gives the symbol
     * "US$", the amount "4.99" and the code "USD" from mCurrencyMap. The Facebook helper is called
     * by reflection, and any exception, such as a missing class, is only logged.
     */
    private void sendPurchaseLogToFacebook(Product productDetail,JSONObject data) {
        String symbolCurrency = null;
        if (!TextUtils.isEmpty(productDetail.getPrice())) {
            symbolCurrency = currency(productDetail.getPrice());
        }
        try {
            String amount = data.getString("real_amount");
            String currency = data.getString("real_currency");

            if (!TextUtils.isEmpty(symbolCurrency)) {
                amount = productDetail.getPrice().replace(symbolCurrency, "");
                currency = mCurrencyMap.get(symbolCurrency);
            }

            ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.social.facebook.CGFacebookHelper",
                    "logPurchase", new Class[]{String.class, String.class, HashMap.class}, new Object[]{amount, currency, new HashMap()});
        } catch (Exception e) {
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                    .methodName("sendPurchaseLogToFacebook")
                    .eTag("payment-sdk-to-game-callback-buy")
                    .eventParams(productDetail.getSku())
                    .logs(String.format("CGFacebookHelper module not support(%s)", e.fillInStackTrace()))
                    .build());
        }
    }

    /**
     * Orders that are not tests are always logged: is_test missing, not 1, or unreadable counts as
     * 0. For a test order, the quoted uid must appear in the white-list text. With ["u1","u2"] and
     * uid u1, it finds "\"u1\"". The quotes stop "u1" from matching inside "u10".
     */
    private boolean isSendFbPurchaseLog(JSONObject data) {
        int isTest =  0;
        if (data.has("is_test")) {
            try {
                isTest = data.getInt("is_test");
                isTest = isTest == 1 ? 1 : 0;

            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        if (isTest == 0) {
            return true;
        }
        UserInfo user = ContextUtils.getCurrentUser();
        String uid = user == null ? "" : user.getUid();
        if (mFbLogPurchaseTestList == null) {
            return false;
        }
        if (mFbLogPurchaseTestList.contains(String.format("\"%s\"", uid))) {
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                    .methodName("isSendFbPurchaseLog")
                    .eTag("payment-system-to-sdk-callback-buy")
                    .eventParams(data.toString())
                    .logs(String.format("facebook LogPurchase send in the test list uid:%s", uid))
                    .build());
            return true;
        }
        return false;

    }

    @Override
    public void onUserLogin(String uid) {
        if (!TextUtils.isEmpty(uid)) {
            mUid = uid;
        }
    }


    private void setNormalError(JSONObject object) {
        normalErrorJson = object;
    }

    private void setNormalActionJson(JSONObject object) {
        normalActionJson = object;
    }

    private JSONObject buildInitJson(final String page) {
        if (rumEventModel == null) {
            return new JSONObject();
        }
        return rumEventModel.initPaymentModel(page, mPaymentAppId);
    }

    private JSONObject buildActionJson(final String page, final String actionName, final String actionId) {
        if (rumEventModel == null) {
            return new JSONObject();
        }
        return rumEventModel.buildPaymentActions(rumEventModel.initPaymentModel(page, mPaymentAppId), actionName, actionId);
    }

    private JSONObject buildErrorJson(final JSONObject preJson, int statusCode, final String message) {
        if (rumEventModel == null) {
            return new JSONObject();
        }
        return rumEventModel.buildPaymentErrors(preJson, statusCode, message);
    }

    private void sendEvent(final String paymentModel) {
        if (!TextUtils.isEmpty(paymentModel)) {
            CGRum.getInstance().sendEventAction(paymentModel, RumChannel.Payment);
        }
    }

    @ApiAnnotation(clazz = LOG_TAG)
    public void tryCompleteUnFinishPayWithHands() {
        PurchasingService.getPurchaseUpdates(false);
    }


    @Override
    public void onUserDataResponse(UserDataResponse response) {
        try {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onUserDataResponse: call UserDataResponse:" + response.toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                userData = response.getUserData();
                final String currentUserId = response.getUserData().getUserId();
                final String currentMarketplace = response.getUserData().getMarketplace();
                userData = response.getUserData();
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onUserDataResponse: call UserDataResponse :currentUserId %s ,currentMarketplace %s",
                        currentUserId, currentMarketplace));
                break;
            case FAILED:
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onUserDataResponse: call UserDataResponse :fail");
                userData = null;
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, CGError.AmazonIABServiceGetUserDateFail);
                break;
            case NOT_SUPPORTED:
                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "onUserDataResponse: call UserDataResponse :NOT_SUPPORTED");
                userData = null;
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, CGError.AmazonIABServiceUnSupportOnDevice);
                break;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onProductDataResponse(ProductDataResponse response) {

        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onProductDataResponse: RequestStatus (" + status + ")");
        switch (status) {
            case SUCCESSFUL:
                // 此次请求成功
                helperInitialized = true;
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onProductDataResponse unavailableSkus size: " + response.getUnavailableSkus().size());
                Map<String, Product> productDatamap = response.getProductData();
                if (mSkuDetails == null) {
                    mSkuDetails = new HashMap<>(mProductIdsFormGame.size() + 1);
                }
                mSkuDetails.putAll(productDatamap);
                int totalLength = mProductIdsFormGame.size();

                // An empty reply still counts as progress when more slices remain or earlier
                // slices added products. It fails only when nothing has been found so far and the
                // list is used up.
                if (productDatamap != null && (productDatamap.size() > 0 || startEnd < totalLength || mProductDetailArray.length() > 0)) {
                    Set<String> set = productDatamap.keySet();
                    Iterator it = set.iterator();


                    try {
                        while (it.hasNext()) {
                            String sku = (String) it.next();
                            Product productinfo = productDatamap.get(sku);
                            mProductDetailArray.put(productinfo.toJSON());
                        }
                    } catch (Exception e) {
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onProductDataResponse catch: %s", e.getLocalizedMessage()));
                        e.printStackTrace();
                    }

                    if (startEnd >= totalLength) {

                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onProductDataResponse size:" + mProductDetailArray.length());
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onProductDataResponse productDetails size:%d,  totalLength size:%d", mProductDetailArray.length(), totalLength));
                        mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITSUCCESS, mProductDetailArray);
                        // Purchase updates are requested only once every slice is loaded, so the
                        // SKU check in onPurchaseUpdatesResponse sees the full product map.
                        PurchasingService.getPurchaseUpdates(false);

                    } else {

                        // Remaining count, capped at 99. For 250 IDs with startEnd 198, countIndex
                        // is 52, so the last slice asks for 52 SKUs.
                        int countIndex = totalLength - startEnd;
                        if (countIndex > MOST_INIT_LIST_SIZE) {
                            initIndex(MOST_INIT_LIST_SIZE);
                        } else {
                            initIndex(countIndex);
                        }
                    }
                } else {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onProductDataResponse productDetails: GError.AmazonIABRequestSKUDetailListIsNull");
                    mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, CGError.AmazonIABRequestSKUDetailListIsNull);

                }
                break;
            case FAILED:
                helperInitialized = false;
                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "onProductDataResponse: failed, should retry FAILED" + response.toString());
                CGError cgError1 = CGError.AmazonIABServiceGetProductDetailFail;
                cgError1.setExtra("onProductDataResponse: failed, should retry request");
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, cgError1);
                break;
            case NOT_SUPPORTED:
                helperInitialized = false;
                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "onProductDataResponse: failed, should retry request");
                CGError cgError2 = CGError.AmazonIABServiceUnSupportOnDevice;
                cgError2.setExtra("onProductDataResponse: failed, should retry request");
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, cgError2);
                break;
            default:
                helperInitialized = false;
                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "onProductDataResponse: failed, should retry FAILED" + response.toString());
                CGError cgError = CGError.AmazonIABServiceGetProductDetailFail;
                cgError.setExtra("onProductDataResponse: failed, should retry request：" + status);
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, cgError);
                break;
        }

    }


    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "onPurchaseResponse: " + response.toString());
        CGError cgError = CGError.AmazonIABServiceConsumeReceiptFail;
        CGError.PaymentError paymentError = new CGError.PaymentError(mProductId, throughCargo);
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                final UserData userData = response.getUserData();
                // A lookup by sku returns a row for that product whatever request created it, so
                // two pending buys of the same SKU share one row.
                final AmazonIapBean amazonIapBean = CGDBInstance.getInstance().getDBPayObject(AmazonIapBean.class, "sku", response.getReceipt().getSku());
                if (amazonIapBean != null) {
                    amazonIapBean.setAmazonUserId(userData.getUserId());
                    amazonIapBean.setMarketplace(userData.getMarketplace());
                    amazonIapBean.setReceiptId(response.getReceipt().getReceiptId());
                    amazonIapBean.setRequestId(requestId.toString());
                    CGDBInstance.getInstance().addDBPayObject(AmazonIapBean.class, amazonIapBean);
                } else {
                    AmazonIapBean newAmazonIapBean = new AmazonIapBean();
                    newAmazonIapBean.setThroughCargo(throughCargo);
                    newAmazonIapBean.setServerId(mRequestServerId);
                    newAmazonIapBean.setUid(mUid);
                    newAmazonIapBean.setSku(response.getReceipt().getSku());
                    newAmazonIapBean.setAmazonUserId(userData.getUserId());
                    newAmazonIapBean.setMarketplace(userData.getMarketplace());
                    newAmazonIapBean.setReceiptId(response.getReceipt().getReceiptId());
                    newAmazonIapBean.setRequestId(requestId.toString());
                    CGDBInstance.getInstance().addDBPayObject(AmazonIapBean.class, newAmazonIapBean);
                }
                // The marketplace goes in as vcurrencyKey. The request id comes from the helper's
                // field, which holds the latest purchase call.
                sendRequest(response.getReceipt(), requestId.toString(), response.getUserData().getUserId(), response.getUserData().getMarketplace(), mRequestServerId, throughCargo);

                break;
            case FAILED:
                cgError = CGError.AmazonIABServicePurchasedFail;
                cgError.setPaymentError(paymentError);
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, cgError);
                break;
            case INVALID_SKU:
                cgError = CGError.AmazonIABServiceBuyingInvalidSku;
                cgError.setPaymentError(paymentError);
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, cgError);
                break;
            case ALREADY_PURCHASED:
                cgError = CGError.AmazonIABServiceAlreadyPurchased;
                cgError.setPaymentError(paymentError);
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, cgError);
                break;
            case NOT_SUPPORTED:
                cgError = CGError.AmazonIABServiceUnSupportOnDevice;
                cgError.setPaymentError(paymentError);
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, cgError);
                break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "onPurchaseUpdatesResponse: " + response.getRequestStatus());
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                List<Receipt> receiptsList = response.getReceipts();
                if (receiptsList != null && receiptsList.size() >= 0) {
                    LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "onPurchaseUpdatesResponse  receiptsList: " + receiptsList.size());
                } else {
                    LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "onPurchaseUpdatesResponse  receiptsList: null");
                }
                Iterator it = response.getReceipts().iterator();
                try {
                    while (it.hasNext()) {
                        Receipt receipt = (Receipt) it.next();
                        if (receipt.isCanceled()) {
                            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("onPurchaseUpdatesResponse %s (%s)is Canceled , receiptId:%s",
                                    receipt.getSku(), receipt.getProductType().name(), receipt.getReceiptId()));
                            continue;
                        } else {
                            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "onPurchaseUpdatesResponse: receipt not cancel");
                        }

                        if (!mSkuDetails.containsKey(receipt.getSku())) {
                            //not in game side
                            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("onPurchaseUpdatesResponse %s (%s)is unavailable ," +
                                            "FulfillmentResult.UNAVAILABLE receiptId:%s",
                                    receipt.getSku(), receipt.getProductType().name(), receipt.getReceiptId()));
                            // UNAVAILABLE tells Amazon the item cannot be delivered for this app,
                            // so the receipt stops coming back in later update calls.
                            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
                            continue;
                        } else {
                            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "onPurchaseUpdatesResponse: receipt sku include details");
                        }
                        final AmazonIapBean amazonIapBean = CGDBInstance.getInstance().getDBPayObject(AmazonIapBean.class, "sku", receipt.getSku());
                        if (amazonIapBean != null) {
                            String recentUid = amazonIapBean.getUid();
                            // A row saved under a different uid is left untouched, so a purchase
                            // is never credited to a user who switched accounts on the device.
                            if (mUid.equals(recentUid)) {
                                //fpid normal
                                sendRequest(receipt, amazonIapBean.getRequestId(), amazonIapBean.getAmazonUserId(), amazonIapBean.getMarketplace(), amazonIapBean.getServerId(), amazonIapBean.getThroughCargo());
                            } else {
                                //fpid mismatch
                                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "onPurchaseUpdatesResponse: failed, fpid Mismatch:" + amazonIapBean.toString());
                            }
                        } else {
                            //AmazonIapBean has been lost！！！
                            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "onPurchaseUpdatesResponse: failed, AmazonIapBean was lost:" + receipt.toJSON().toString());
                        }

                    }
                } catch (Exception e) {
                    // An exception ends this page's loop early, but paging below still runs, so
                    // receipts on the following pages are processed.
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onProductDataResponse catch: %s", e.getLocalizedMessage()));
                    e.printStackTrace();
                }
                // Amazon returns updates in pages, and each new page comes back through this same
                // callback until hasMore is false.
                if (response.hasMore()) {
                    PurchasingService.getPurchaseUpdates(false);
                }
                break;
        }

    }


    /**
     * Collects characters up to the first digit, which gives a leading currency symbol: "US$4.99"
     * gives "US$". The loop stops one character before the end, so a one-character price gives "".
     * A price that starts with a digit, such as "4,99 €", also gives "", and the caller then keeps
     * the server's amount and currency.
     */
    private String currency(String price) {
        char[] chars = price.toCharArray();
        StringBuilder currency = new StringBuilder();
        for (int i = 0; i < chars.length - 1; i++) {
            String s = String.valueOf(chars[i]);
            if (isNumber(s)) {
                break;
            }

            currency.append(s);
        }

        return currency.toString();
    }

    /**
     * Called with one-character strings: a digit matches [0-9]*, and any other character does not.
     * An empty string returns false before the regex runs.
     */
    private boolean isNumber(String str) {
        if (str.length() > 0) {
            Pattern pattern = Pattern.compile("[0-9]*");
            return pattern.matcher(str).matches();
        }
        return false;
    }

    private void consumeInApp(String token, JSONObject payData, String cargo) {
    }

    private void consumeSubscription(String token, JSONObject payData, String cargo) {
    }
}
