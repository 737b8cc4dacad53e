/*
 * Stand-in for Huawei HMS's HQUICManager (com.huawei.hms.hquic), which is not served here. There is
 * no HMS core on this device, so asyncInit always reports onFail, as the real one does without it.
 */
package com.huawei.hms.hquic;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class HQUICManager {
    public interface HQUICInitCallback {
        void onSuccess();

        void onFail(Exception e);
    }

    public static void asyncInit(Context context, final HQUICInitCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onFail(new Exception("HMS core is not available")));
    }
}
