/*
 * Sends a protobuf message as the body of a Volley POST request and turns the reply bytes back
 * into a protobuf message of the class given at construction. Volley calls getBody and getHeaders
 * to build the request, then parseNetworkResponse or parseNetworkError depending on the outcome,
 * and on success deliverResponse hands the message to the listener. Headers live in one shared
 * map, which setAuth and getHeaders write into. The start time is captured in the constructor and
 * the network time when a response arrives. Every parsed response and every network error is
 * reported to CGRum service monitoring with those timings.
 */
package com.caltanix.sdk.internal;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.rum.CGRum;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.protoUtil.JsonFormat;
import com.caltanix.sdk.utils.protoUtil.ProtobufFormatter;
import com.google.protobuf.Message;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CGProtoBufRequest<Req extends Message, Resp extends Message> extends Request<Resp> implements Proguard {
    private final static String PROTOCOL_CONTENT_TYPE = "application/x-protobuf";
    private static String LOG_TAG = CGProtoBufRequest.class.getSimpleName();
    /**
     * Used as the first timeout, in milliseconds, by getRetryPolicy.
     */
    private static final int SOCKET_TIMEOUT = 30000;


    private final Response.Listener<Resp> listener;
    private Req request;//请求的数据 相当于jsonRequest 的 jsonRequest
    private final Class<Resp> responseType;//返回的数据的class
    private Map<String, String> mHeaders;
    /**
     * Set only in parseNetworkResponse, so a failure reported before any response carries 0.
     */
    private long netWorkTimeMs = 0;
    private long requestStartTs = 0;

    public CGProtoBufRequest(String url, Req req, Class<Resp> responseType, Response.Listener<Resp> listener, Response.ErrorListener erListener) {
        super(Method.POST, url, erListener);
        this.requestStartTs = System.currentTimeMillis();
        this.listener = listener;
        this.request = req;
        this.responseType = responseType;
        if (mHeaders == null) {
            mHeaders = new HashMap<>();
        }
    }

    /**
     * A non-empty caller map is kept by reference, so later getHeaders and setAuth calls write
     * into the caller's own map. A null or empty map is replaced by a new HashMap.
     */
    public CGProtoBufRequest(String url, Req req, Map<String, String> headers, Class<Resp> responseType, Response.Listener<Resp> listener, Response.ErrorListener erListener) {
        super(Method.POST, url, erListener);
        this.requestStartTs = System.currentTimeMillis();
        this.listener = listener;
        this.request = req;
        this.responseType = responseType;
        if (headers != null && headers.size() > 0) {
            mHeaders = headers;
        }
        if (mHeaders == null) {
            mHeaders = new HashMap<>();
        }
    }

    /**
     * Reports a failed call with the service name "unknow", unless getParams supplies a
     * service_name entry. The request size is the length of the params JSON and the response size
     * is 0. Any exception here is caught, so monitoring cannot change the error Volley goes on to
     * handle.
     */
    private void sendFailureServiceMonitoring(Exception e){

        try {
            String service_name = "unknow";
            // getParams is null unless a subclass overrides it.
            Map<String, String> params = getParams();
            JSONObject jsonObject = params == null ? new JSONObject() : new JSONObject(params);
            if(jsonObject.has("service_name")){
                service_name = getParams().get("service_name");
            }
            CGRum.getInstance().traceServiceMonitoring(service_name,
                    getUrl(),
                    "failure",
                    (int)netWorkTimeMs,
                    jsonObject.toString().length(),
                    0,
                    jsonObject.toString(),
                    DeviceUtils.createUuid(),
                    "sdk",
                    requestStartTs,
                    System.currentTimeMillis(),
                    String.format("parseNetworkError data:%s",e.toString()));
            LogUtil.terminal(LogUtil.LogType.d,LogUtil.NetLogType.rum, CGJsonRequest.class.getSimpleName(),String.format("service_name: %s,parseNetworkError data:%s",service_name,e.toString()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void deliverResponse(Resp response) {
        // Called by Volley only after parseNetworkResponse returns a success.
        listener.onResponse(response);
    }

    /**
     * 指定请求的数据(创建请求Body)
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        // With no message to send, the body falls back to Volley's default, which is built from
        // getParams.
        if (null == request) {
            return super.getBody();
        }
        return request.toByteArray();
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    /**
     * 默认请求的Header
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Writes into the stored map on every call, so any values the caller set for these three
        // keys are overwritten.
        Map<String, String> headers = mHeaders;
        if (null == headers) {
            headers = new HashMap<String, String>();
        }
        headers.put("Charset", "UTF-8");
        headers.put("Content-Type", PROTOCOL_CONTENT_TYPE);
        headers.put("Accept", PROTOCOL_CONTENT_TYPE);
        return headers;
    }


    @Override
    public RetryPolicy getRetryPolicy() {
        // One retry after a 30000 ms first timeout. Volley grows the timeout by the backoff
        // multiplier, so with the default multiplier of 1 the retry waits 30000 + 30000 × 1 =
        // 60000 ms.
        return new DefaultRetryPolicy(SOCKET_TIMEOUT, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        sendFailureServiceMonitoring(volleyError);
        NetworkResponse response = volleyError.networkResponse;
        // Only a ServerError that has a response body is logged. A body that is not valid JSON is
        // caught, and Volley's own error is returned unchanged either way.
        if (volleyError instanceof ServerError && response != null) {
            try {
                String res = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                LogUtil.terminal(LogUtil.LogType.e,LogUtil.NetLogType.rum, LOG_TAG,String.format("response.data:%s,response.headers:%s,response.code:%d",res,response.headers,response.statusCode));

                JSONObject result = new JSONObject(res);
                LogUtil.terminal(LogUtil.LogType.e,LogUtil.NetLogType.rum, LOG_TAG,"parseNetworkError jsonObject:" + result.toString(4));
            } catch (UnsupportedEncodingException | JSONException e1) {
                e1.printStackTrace();
            }
        }
        return super.parseNetworkError(volleyError);
    }


    @Override
    protected Response<Resp> parseNetworkResponse(NetworkResponse response) {
        ProtobufFormatter formatter = new JsonFormat();
        String data="";

        try {
            netWorkTimeMs = response.networkTimeMs;

            if (null == responseType) {
                throw new IllegalArgumentException("The response type was never provided.");
            }
            // Calls the static newBuilder of the response class with a null receiver. If the
            // method is missing or returns something other than a Message.Builder, the call fails
            // and ends in the catch as a ParseError.
            Message.Builder builderObj = (Message.Builder) responseType.getMethod("newBuilder").invoke(null);

            // Parses the bytes once just to format them as JSON for the log and for monitoring.
            // The returned message comes from a second parse on the next lines.
            data = formatter.printToString(builderObj.build().newBuilderForType().mergeFrom(response.data).build());
            CGNormalReportLog.Builder logBuilder = new CGNormalReportLog.Builder(LOG_TAG,"netRequest");
            LogUtil.terminal(logBuilder.logLevel(CGLog.LogLevel.d).logs(String.format( " response.data json:%s",data)).build());
            return Response.success((Resp)builderObj.build().newBuilderForType().mergeFrom(response.data).build(), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));

        }finally {
            // Report the request to service monitoring whether parsing succeeded or not
            try {
                CGNormalReportLog.Builder logBuilder = new CGNormalReportLog.Builder(LOG_TAG,"netRequest");
                LogUtil.terminal(logBuilder.logLevel(CGLog.LogLevel.d).logs(" response.data json finally").build());
                // The service name is everything after "method=" in the URL. For
                // "...?method=user.login&x=1" it is "user.login&x=1". A URL without that text
                // throws, and the catch below then skips the monitoring report.
                String service_name=getUrl().split("method=")[1];
                String requestJson=formatter.printToString(request);
                // The call counts as success only on HTTP 200. The request size is counted in
                // bytes, but the response size is the length of the JSON text, which stays 0 when
                // parsing failed before data was set.
                CGRum.getInstance().traceServiceMonitoring(service_name, getUrl(),
                        (response.statusCode==200?"success":"failure"),
                        (int)netWorkTimeMs,
                        requestJson.getBytes().length,
                        data.length(),
                        requestJson,
                        DeviceUtils.createUuid(),
                        "sdk",
                        requestStartTs,
                        System.currentTimeMillis(),
                        data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Has effect only when called before Volley reads getHeaders to send the request.
     */
    public void setAuth(String auth) {
        mHeaders.put("Authorization", auth);
    }


}
