/*
 * Shows toasts and keeps a handle on the latest one so cancel can dismiss it. show skips null
 * contexts and finishing activities. On API levels 24 and 25 (Android 7.0 and 7.1) it uses
 * reflection to swap the toast's internal handler for a ToastHandler, which catches and logs
 * exceptions raised while dispatching. The reflected fields are looked up once and cached, and a
 * failed lookup only logs, leaving the toast to show unwrapped.
 */
package com.velvelor.breezeptt.ansi;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Field;

public class ToastUtil {

    /**
     * Replaced on each show, so cancel only affects the most recent toast.
     */
    private static Toast lastToast;
    private static Field tnField;
    private static Field handlerField;
    /**
     * Set once both fields resolve, after which later toasts reuse the cached Field objects.
     */
    private static boolean hooked;

    public static void show(Context context, CharSequence msg, int duration) {

        if(context == null)
            return;

        if(context instanceof Activity){
            Activity activity = (Activity) context;
            if(activity.isFinishing())
                return;
        }

        lastToast = Toast.makeText(context, msg, duration);

        //Android Nougat bug
        hookToast(lastToast);

        lastToast.show();
    }

    private static boolean needsToastHook() {
        return Build.VERSION.SDK_INT == 25 || Build.VERSION.SDK_INT == 24;
    }

    public static void cancel() {

        if (lastToast == null)
            return;

        lastToast.cancel();
    }

    private static void hookToast(Toast toast) {
        if (!needsToastHook()) {
            return;
        }

        try {
            if (!hooked) {
                tnField = Toast.class.getDeclaredField("mTN");
                tnField.setAccessible(true);
                handlerField = tnField.getType().getDeclaredField("mHandler");
                handlerField.setAccessible(true);
                hooked = true;
            }
            // Reads the toast's mTN object and wraps its current mHandler, so normal handling
            // still runs through the original handler.
            Object tn = tnField.get(toast);
            Handler preHandler = (Handler) handlerField.get(tn);
            handlerField.set(tn, new ToastHandler(preHandler));
        } catch (Exception e) {
            Log.e("ToastUtil", "Hook toast exception=" + e);
        }
    }

    private static class ToastHandler extends Handler {

        private Handler wrapped;

        public ToastHandler(Handler handler) {
            wrapped = handler;
        }

        @Override
        public void dispatchMessage(Message msg) {
            try {
                // The base dispatch runs either the message's own callback or handleMessage below,
                // which forwards to the original handler. Anything thrown there is logged instead
                // of propagating.
                super.dispatchMessage(msg);
            } catch (Exception e) {
                Log.e("ToastUtil", "Catch system toast exception:" + e);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (wrapped != null) {
                wrapped.handleMessage(msg);
            }
        }
    }

}
