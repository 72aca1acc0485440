/*
 * Builds order-creation POST requests for WeChat mobile payment against the default school's
 * server. Each method reads the default School and the stored API token from the Context given at
 * construction. It then appends a path to the school URL, sets form parameters with payment fixed
 * to wxpay_mobile, adds the token header, and queues the request through the inherited
 * addPostRequest. The returned ProviderListener is registered as both the success and the error
 * callback, so callers attach their handlers to it, and the response is parsed as a LinkedHashMap.
 */
package com.weldemex.kuozhi.v3.model.provider;

import android.content.Context;

import com.weldemex.kuozhi.v3.model.sys.RequestUrl;
import com.weldemex.kuozhi.v3.model.sys.School;
import com.weldemex.kuozhi.v3.util.ApiTokenUtil;
import com.weldemex.kuozhi.v3.util.SchoolUtil;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedHashMap;

public class PayProvider extends ModelProvider {
    private Context mContext;


    public PayProvider(Context context) {
        super(context);
        mContext = context;
    }

    public ProviderListener<LinkedHashMap> payOrderByWeChat(int targetId, String targetType) {
        School school = SchoolUtil.getDefaultSchool(mContext);
        String token = ApiTokenUtil.getToken(mContext).get("token").toString();
        StringBuffer sb = new StringBuffer(school.url);
        sb.append("/Order/createOrder");
        RequestUrl requestUrl = new RequestUrl(sb.toString());
        // Entries alternate between parameter name and value.
        requestUrl.setParams(new String[]{
                "targetId", String.valueOf(targetId),
                "targetType", targetType,
                "payment", "wxpay_mobile"
        });
        requestUrl.heads.put("token", token);

        final ProviderListener<LinkedHashMap> responseListener = new ProviderListener<LinkedHashMap>() {
        };
        addPostRequest(requestUrl, new TypeToken<LinkedHashMap>() {
                }
                , responseListener, responseListener);
        return responseListener;
    }

    /**
     * Follows the same flow as payOrderByWeChat, but posts to createCertificationOrder and also
     * sends currentLoopTime as text, so 2 is sent as "2".
     */
    public ProviderListener<LinkedHashMap> payCertificationOrderByWeChat(int currentLoopTime, int targetId, String targetType) {
        School school = SchoolUtil.getDefaultSchool(mContext);
        String token = ApiTokenUtil.getToken(mContext).get("token").toString();
        StringBuffer sb = new StringBuffer(school.url);
        sb.append("/Order/createCertificationOrder");
        RequestUrl requestUrl = new RequestUrl(sb.toString());
        requestUrl.setParams(new String[]{
                "targetId", String.valueOf(targetId),
                "targetType", targetType,
                "currentLoopTime", String.valueOf(currentLoopTime),
                "payment", "wxpay_mobile"
        });
        requestUrl.heads.put("token", token);

        final ProviderListener<LinkedHashMap> responseListener = new ProviderListener<LinkedHashMap>() {
        };
        addPostRequest(requestUrl, new TypeToken<LinkedHashMap>() {
                }
                , responseListener, responseListener);
        return responseListener;
    }
}
