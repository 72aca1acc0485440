/*
 * Shows the registration agreement text held in app.auth under "regProtocol". The HTML is
 * converted to styled text on a background thread, since its image getter downloads each image
 * from the default school host. The result goes to a Handler created on the UI thread, which sets
 * it on the text view. Tapping the button returns AGREE_PROTOCOL as the result code and closes the
 * screen.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.v3.WeldemexApp;
import com.weldemex.kuozhi.v3.ui.base.ActionBarBaseActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

public class RegProtocolActivity extends ActionBarBaseActivity
{
    private Handler mHandler;
    private TextView mProtocolText;
    private Button mProtocolButton;

    /**
     * Result code the caller receives when the user taps the agree button.
     */
    public static final int AGREE_PROTOCOL = 8080;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setBackMode("返回", "注册协议");
        setContentView(R.layout.activity_reg_protocol);

        mProtocolText = findViewById(R.id.tv_regProtocol);
        mProtocolButton = findViewById(R.id.btn_regProtocol);
        mProtocolButton.setOnClickListener(mAgreeClickListener);

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Only messages tagged 0x101, the tag set by the background thread, update the
                // text.
                if (msg.what == 0x101)
                {
                    mProtocolText.setText((CharSequence) msg.obj);
                }
            }
        };

        checkRegProtocol();
    }

    private void checkRegProtocol() {
        // Without auth data or a "regProtocol" entry nothing is loaded, and the text view keeps
        // its layout content.
        if ((app.auth != null) && (app.auth.get("regProtocol") != null)) {
            final HashMap<String, String> auth = app.auth;
            final String regProtocolText = auth.get("regProtocol");
            Thread t = new Thread(new Runnable() {
                // The message is obtained when the runnable is built and sent once at the end of
                // run.
                Message message = Message.obtain();

                @Override
                public void run() {
                    Html.ImageGetter imageGetter = new Html.ImageGetter() {
                        @Override
                        public Drawable getDrawable(String source) {
                            Drawable drawable = null;
                            URL url;
                            try {
                                // Each image source is resolved against the default school host by
                                // joining the two with "/". Any exception, including a failed
                                // download, leaves the drawable null, and that null is returned.
                                url = new URL(WeldemexApp.app.defaultSchool.host + "/" + source);
                                try (InputStream in = url.openStream()) {
                                    drawable = Drawable.createFromStream(in, null);
                                }
                                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                                        drawable.getIntrinsicHeight());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return drawable;
                        }
                    };

                    CharSequence charSequence = Html.fromHtml(regProtocolText, imageGetter, null);

                    message.what = 0x101;  //用以标识Message
                    message.obj = charSequence;
                    mHandler.sendMessage(message);
                }
            });
            t.start();
        }
    }

    View.OnClickListener mAgreeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(AGREE_PROTOCOL);
            finish();
        }
    };

}
