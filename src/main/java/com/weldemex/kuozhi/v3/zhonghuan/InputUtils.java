/*
 * Asks the input method manager to show the soft keyboard for one EditText with no flags; the
 * request only takes effect when that field holds focus.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Soft keyboard helper.
 */
public class InputUtils {

    public static void showKeyBoard(EditText editText, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }
}
