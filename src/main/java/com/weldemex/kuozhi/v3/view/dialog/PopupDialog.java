/*
 * A message dialog built in code. The constructor lays out the title, the message and a row of two
 * equal-width buttons, cancel to the left of OK. createNormal hides cancel and has no listener,
 * while createMuilt keeps cancel and takes one. Either button reports its constant to the single
 * mListener, which may be null or set later through setOkListener, and then closes the dialog.
 */
package com.weldemex.kuozhi.v3.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A message dialog with a title, a message, an OK button and an optional cancel button. One
 * listener gets both buttons (OK = 2, CANCEL = 1); the dialog closes after it.
 */
public class PopupDialog extends Dialog {

    /**
     * These values are handed to PopupClickListener.onClick to say which button was pressed.
     */
    public static final int OK = 2;
    public static final int CANCEL = 1;

    private Button mOkBtn;
    private Button mCancelBtn;
    private PopupClickListener mListener;

    public interface PopupClickListener {
        void onClick(int button);
    }

    private PopupDialog(Context context, String title, String message, PopupClickListener listener) {
        super(context);
        mListener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(18);
        root.addView(titleView);

        TextView messageView = new TextView(context);
        messageView.setText(message);
        messageView.setPadding(0, padding, 0, padding);
        root.addView(messageView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // Cancel is added before OK, so it sits on the left; both buttons exist before a factory
        // can hide one.
        mCancelBtn = addButton(buttons, "取消", CANCEL);
        mOkBtn = addButton(buttons, "确定", OK);
        root.addView(buttons);

        // MATCH_PARENT width lets the button row fill the dialog, so the weights divide the full
        // width.
        setContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public static PopupDialog createNormal(Context context, String title, String message) {
        PopupDialog dialog = new PopupDialog(context, title, message, null);
        // GONE rather than INVISIBLE, so OK takes the whole row by weight.
        dialog.setCancelVisible(false);
        return dialog;
    }

    public static PopupDialog createMuilt(Context context, String title, String message, PopupClickListener listener) {
        return new PopupDialog(context, title, message, listener);
    }

    /**
     * Replaces the single listener that both buttons call, cancel included.
     */
    public void setOkListener(PopupClickListener listener) {
        mListener = listener;
    }

    public void setOkText(String text) {
        mOkBtn.setText(text);
    }

    public void setCancelText(String text) {
        mCancelBtn.setText(text);
    }

    public void setCancelVisible(boolean visible) {
        mCancelBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private Button addButton(LinearLayout row, String text, final int button) {
        Button btn = new Button(getContext());
        btn.setText(text);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, as createNormal leaves it, a press only closes the dialog.
                if (mListener != null) {
                    mListener.onClick(button);
                }
                // Dismissal comes after the listener, so the listener runs while this dialog is
                // still showing.
                dismiss();
            }
        });
        // Width 0 with weight 1 gives each visible button an equal share of the row.
        row.addView(btn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return btn;
    }
}
