package com.weldemex.kuozhi.v3.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button with a loading state (disabled, loading text), a success state, and a way back to its
 * own text.
 */
public class WeldeMexLoadingButton extends Button {

    private CharSequence mInitText;

    public WeldeMexLoadingButton(Context context) {
        super(context);
    }

    public WeldeMexLoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadingState() {
        keepInitText();
        setEnabled(false);
        setText("加载中...");
    }

    public void setSuccessState() {
        keepInitText();
        setEnabled(false);
        setText("成功");
    }

    public void setInitState() {
        if (mInitText != null) {
            setText(mInitText);
            mInitText = null;
        }
        setEnabled(true);
    }

    private void keepInitText() {
        if (mInitText == null) {
            mInitText = getText();
        }
    }
}
