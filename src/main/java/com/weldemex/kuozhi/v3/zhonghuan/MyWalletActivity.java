/*
 * Shows a coin balance. onCreate sets the layout and the back-mode title, then initView finds the
 * balance text view and sends one POST to User/getUserCoin, whose reply is decoded into Coin and
 * written into that view. A decoding failure or a network error leaves the view reading 0.00.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

import android.os.Bundle;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.v3.model.bal.http.ModelDecor;
import com.weldemex.kuozhi.v3.model.sys.RequestUrl;
import com.weldemex.kuozhi.v3.ui.base.ActionBarBaseActivity;
import com.weldemex.kuozhi.v3.util.CommonUtil;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;

public class MyWalletActivity extends ActionBarBaseActivity {

    private TextView mBalance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wallet);
        setBackMode("返回", "我的余额");
        initView();
    }

    private void initView() {
        mBalance = findViewById(R.id.tv_wallet_count);
        getUserCoin();
    }

    private void getUserCoin() {
        RequestUrl url = app.bindUrl("User/getUserCoin", true);
        mActivity.ajaxPost(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Stays null when decoding throws, which sends the reply to the else branch below.
                Coin coin = null;
                try {
                    coin = ModelDecor.getInstance().decor(response, new TypeToken<Coin>() {
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (coin != null) {
                    mBalance.setText(coin.cash);
                } else {
                    // The raw reply string itself is toasted before the balance falls back to
                    // 0.00.
                    CommonUtil.shortToast(mContext, response);
                    mBalance.setText("0.00");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CommonUtil.shortToast(mContext, "获取虚拟币失败，请稍候重试");
                mBalance.setText("0.00");
            }
        });
    }

    /**
     * Shape the reply is decoded into; only cash is read, and it is shown as-is with no number
     * formatting.
     */
    public class Coin implements Serializable {
        public String cash;
    }
}
