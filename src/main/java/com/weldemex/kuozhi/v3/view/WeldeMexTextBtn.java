package com.weldemex.kuozhi.v3.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view used as a button in layouts.
 */
public class WeldeMexTextBtn extends TextView {

    public WeldeMexTextBtn(Context context) {
        super(context);
    }

    public WeldeMexTextBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
