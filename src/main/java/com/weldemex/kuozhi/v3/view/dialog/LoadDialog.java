/*
 * A progress dialog built in code, made only through create: a spinner and a message in one
 * horizontal row, with no title. The message shows the loading text until setMessage changes it.
 */
package com.weldemex.kuozhi.v3.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small progress dialog: a spinner and a message.
 */
public class LoadDialog extends Dialog {

    private TextView mMessageView;

    private LoadDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside do not close it, but the back key still can, because cancelable is left
        // on.
        setCanceledOnTouchOutside(false);

        // 16dp converted to pixels, e.g. 32 px at density 2.0; the cast truncates any fraction.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        root.addView(new ProgressBar(context));

        mMessageView = new TextView(context);
        mMessageView.setText("加载中...");
        mMessageView.setPadding(padding, 0, 0, 0);
        root.addView(mMessageView);
        setContentView(root);
    }

    public static LoadDialog create(Context context) {
        return new LoadDialog(context);
    }

    public void setMessage(String message) {
        mMessageView.setText(message);
    }
}
