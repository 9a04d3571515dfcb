/*
 * Exposes Amazon in-app purchasing to Unity through static methods that forward to CGAmazonHelper,
 * and reports results back as JSON strings. setDelegate stores the Unity callback and installs the
 * one shared GoogleiabDelegate on CGPayment. From then on, each payment event becomes a JSON
 * object that names the Unity function to call and carries its fields, and it is passed with the
 * stored callback to CGSdkWrapper.UnitSendMessage. startHelper checks the product list itself and
 * reports empty or malformed input through the same delegate, so setDelegate should be called
 * first for those errors to carry a callback.
 */
package com.caltanix.sdk.unity3d.payment;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.payment.amazon.CGAmazonHelper;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.unity3d.core.CGSdkWrapper;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CGAmazonIapWrapper {
    private static String LOG_TAG ="CGAmazonIapWrapper";

    /**
     * Created once when the class loads and shared by setDelegate and startHelper, so payment
     * events and local startup errors both go through this same instance.
     */
    private static GoogleiabDelegate delegate = new GoogleiabDelegate();
    /**
     * Read each time a delegate method fires, so a later setDelegate redirects all later events to
     * the new callback.
     */
    private static CGSDKUnityCallBack callBack;

    @ApiAnnotation(clazz = "CGMycardUnityWrapper")
    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity setDelegate unityCallBack:%s",unityCallBack!=null?"non-null":"null"));
        CGAmazonIapWrapper.callBack = unityCallBack;
        CGPayment.getInstance().setDelegate(delegate);
        
    } // end setDelegate

    /**
     * Expects a JSON array of product id strings; for example ["gem_10","gem_50"] becomes a
     * two-element list passed to CGAmazonHelper.startHelper.
     */
    public static void startHelper(String productIds_json) {
        try {
            JSONArray json_productIds = new JSONArray(productIds_json);

            if(json_productIds.length() > 0){
                List<String> productIds = new ArrayList<String>(json_productIds.length());
                for(int i=0, count=json_productIds.length(); i< count; ++i){
                    productIds.add(json_productIds.getString(i));
                }
                CGAmazonHelper.getInstance().startHelper(productIds);
            }else{
                if(delegate!= null)delegate.onInitializeError(CGError.AmazonIABCheckFromPaymentServerFail);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            delegate.onInitializeError(CGError.InitGoogleIabFailed);
        }
    } // end startHelper

    public static boolean canMakePurchases(){
        return CGAmazonHelper.getInstance().canMakePurchases();
    } // end canMakePurchases

    public static void buy(String productId,String throughCargo) {
            CGAmazonHelper.getInstance().buy(productId,throughCargo);
    } // end buy
    /**
     * Same as the two-argument buy, but also hands an existing provider order id to the helper.
     */
    public static void buy(String productId,String throughCargo,String providerOrderId) {
        CGAmazonHelper.getInstance().buy(productId,throughCargo,providerOrderId);
    } // end buy

    public static void tryCompleteUnFinishPayWithHands(){
        CGAmazonHelper.getInstance().tryCompleteUnFinishPayWithHands();
    } // end tryCompleteUnFinishPayWithHands

    /**
     * Each method builds a fresh JsonObject keyed by CGSdkWrapper constants, with
     * CALLBACK_FUNCTION_NAME naming the Unity-side handler, and sends its string form with the
     * callBack current at that moment.
     */
    private static class GoogleiabDelegate implements CGPayment.Delegate {

        @Override
        public void onInitializeSuccess(JSONArray productInfoArr) {
            // A null array is sent as an empty message rather than failing.
            String message = productInfoArr == null ? "" : productInfoArr.toString();

            JsonObject json = new JsonObject();
            String func_name = "OnPaymentInitializeSuccess";
            json.addProperty(CGSdkWrapper.CALLBACK_FUNCTION_NAME, func_name);
            json.addProperty(CGSdkWrapper.MESSAGE, message);

            CGSdkWrapper.UnitSendMessage(callBack,json.toString());
        } // end onInitializeSuccess

        @Override
        public void onInitializeError(CGError err) {
            JsonObject json = new JsonObject();
            String func_name = "OnPaymentInitializeError";
            json.addProperty(CGSdkWrapper.CALLBACK_FUNCTION_NAME, func_name);
            // err must be non-null, since toJsonString is called on it directly.
            json.addProperty(CGSdkWrapper.ERROR, err.toJsonString());

            CGSdkWrapper.UnitSendMessage(callBack,json.toString());
        } // end onInitializeError

        @Override
        public void onCreateOrderIdComplete(String productId, String providerOrderId, String throughCargo) {
            JsonObject json = new JsonObject();
            String func_name = "OnCreateOrderIdComplete";
            json.addProperty(CGSdkWrapper.CALLBACK_FUNCTION_NAME, func_name);
            json.addProperty(CGSdkWrapper.PRODUCT_ID, productId);
            json.addProperty(CGSdkWrapper.PROVIDER_ORDER_ID, providerOrderId);
            json.addProperty(CGSdkWrapper.THROUGH_CARGO, throughCargo);
            CGSdkWrapper.UnitSendMessage(callBack,json.toString());
        } // end onCreateOrderIdComplete

        @Override
        public void onPurchaseSuccess(String productId,String throughCargo) {
            JsonObject json = new JsonObject();
            String functionName = "OnPaymentPurchaseSuccess";
            json.addProperty(CGSdkWrapper.CALLBACK_FUNCTION_NAME, functionName);
            json.addProperty(CGSdkWrapper.PRODUCT_ID,productId);
            json.addProperty(CGSdkWrapper.THROUGH_CARGO,throughCargo);
            CGSdkWrapper.UnitSendMessage(callBack,json.toString());
        } // end onPurchaseSuccess

        @Override
        public void OnPurchaseSuccessWithOrderId(String productId, String providerOrderId) {
            JsonObject json = new JsonObject();
            String functionName = "OnPurchaseSuccessWithOrderId";
            json.addProperty(CGSdkWrapper.CALLBACK_FUNCTION_NAME, functionName);
            json.addProperty(CGSdkWrapper.PRODUCT_ID,productId);
            json.addProperty(CGSdkWrapper.PROVIDER_ORDER_ID,providerOrderId);
            CGSdkWrapper.UnitSendMessage(callBack,json.toString());
        }

        @Override
        public void onPurchaseError(CGError error) {
            JsonObject json = new JsonObject();
            String functionName = "OnPaymentPurchaseError";
            json.addProperty(CGSdkWrapper.CALLBACK_FUNCTION_NAME, functionName);
            json.addProperty(CGSdkWrapper.ERROR,error.toJsonString());
            CGSdkWrapper.UnitSendMessage(callBack,json.toString());
        } // end onPurchaseError

        @Override
        public void onCheckOnGoingSubScriptOrder(JSONArray onGoingSubScriptOrderJsonArr) {
            // The array must be non-null here, unlike in onInitializeSuccess, because toString is
            // called on it for the log before any check.
            LogUtil.terminal(LogUtil.LogType.d, null, "CGGoogleiabWrapper", "checkOngoingSubscripthonOrders："+onGoingSubScriptOrderJsonArr.toString());
            String message = onGoingSubScriptOrderJsonArr.toString();
            JsonObject json = new JsonObject();
            String functionName = "OnCheckOnGoingSubScriptOrder";
            json.addProperty(CGSdkWrapper.CALLBACK_FUNCTION_NAME, functionName);
            json.addProperty(CGSdkWrapper.MESSAGE ,message);
            CGSdkWrapper.UnitSendMessage(callBack,json.toString());
        } // end onCheckOnGoingSubScriptOrder

        @Override
        public void onOrderInfoSuccess(String throughCargo, String productId) {
            JsonObject json = new JsonObject();
            String functionName = "OnGetThroughCargoSuccess";
            json.addProperty(CGSdkWrapper.CALLBACK_FUNCTION_NAME, functionName);
            json.addProperty(CGSdkWrapper.THROUGH_CARGO, throughCargo);
            json.addProperty(CGSdkWrapper.PRODUCT_ID, productId);
            CGSdkWrapper.UnitSendMessage(callBack,json.toString());
        } // end onOrderInfoSuccess

        @Override
        public void onOrderInfoError(CGError error) {
            JsonObject json = new JsonObject();
            // Reported as OnGetThroughCargoError, the failure counterpart of onOrderInfoSuccess;
            // error must be non-null for toJsonString.
            String functionName = "OnGetThroughCargoError";
            json.addProperty(CGSdkWrapper.CALLBACK_FUNCTION_NAME, functionName);
            json.addProperty(CGSdkWrapper.ERROR,error.toJsonString());
            CGSdkWrapper.UnitSendMessage(callBack,json.toString());
        } // end onOrderInfoError
    } // end GoogleiabDelegate
}
