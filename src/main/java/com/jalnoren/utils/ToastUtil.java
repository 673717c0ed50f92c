/*
 * Shows a short toast from any thread by sending it through UIUtil.postTaskSafely onto the main
 * thread.
 */
package com.jalnoren.utils;

import android.widget.Toast;

import com.jalnoren.app.App;

public class ToastUtil {

    public static void showToastShort(String text) {
        UIUtil.postTaskSafely(() -> Toast.makeText(App.get(), text, Toast.LENGTH_SHORT).show());
    }
}
