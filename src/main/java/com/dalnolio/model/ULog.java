/*
 * Static helpers that take a caller object and a message; only toast produces visible output,
 * through Android's Toast.
 */
package com.dalnolio.model;

import android.content.Context;
import android.widget.Toast;

public class ULog {
    public static void e(Object object, String msg) {
    }

    public static void v(Object object, String msg) {
    }

    public static void d(Object object, String msg) {
    }

    public static void w(Object object, String msg) {
    }

    public static void i(Object object, String msg) {
    }
    
    /**
     * Shows msg with the long Toast duration; it must run on a thread that has a Looper.
     */
    public static void toast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
