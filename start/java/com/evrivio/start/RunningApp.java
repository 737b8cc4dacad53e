package com.evrivio.start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.evrivio.app.MainActivity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app started under Robolectric as the host starts it: settings applied to the app's meta-data,
 * MainActivity launched (ACRAApplication runs, Cordova reads config.xml and creates the plugins).
 * Calls go through Cordova's PluginManager.exec, as the page's cordova.exec sends them; the results
 * that the plugins send to the page are recorded by callback id.
 */
public class RunningApp {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final CordovaWebView webView;
    public final PluginManager pluginManager;
    private final Map<String, List<PluginResult>> m_results = new LinkedHashMap<>();
    private final List<String> m_finished = new ArrayList<>();
    private ResultListener m_listener = null;
    private int m_nextCallbackId = 1;

    public interface ResultListener {
        void onResult(String callbackId, PluginResult result);
    }

    private RunningApp(Map<String, String> settings) throws ReflectiveOperationException {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Bundle metaData = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(packageName).applicationInfo.metaData;
        // A null value removes the setting.
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            if (setting.getValue() == null) {
                metaData.remove(setting.getKey());
            } else {
                metaData.putString(setting.getKey(), setting.getValue());
            }
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Field appViewField = CordovaActivity.class.getDeclaredField("appView");
        appViewField.setAccessible(true);
        CordovaWebView appView = (CordovaWebView) appViewField.get(activity);
        webView = appView;
        pluginManager = appView.getPluginManager();
        // The page receives results through the web view that PluginManager hands to each
        // CallbackContext; this one records them on their way there.
        CordovaWebView recordingView = (CordovaWebView) Proxy.newProxyInstance(CordovaWebView.class.getClassLoader(),
                new Class<?>[]{CordovaWebView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendPluginResult")) {
                        record((String) args[1], (PluginResult) args[0]);
                    }
                    try {
                        return method.invoke(appView, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        Field appField = PluginManager.class.getDeclaredField("app");
        appField.setAccessible(true);
        appField.set(pluginManager, recordingView);
    }

    public static RunningApp launch(Map<String, String> settings) throws ReflectiveOperationException {
        return new RunningApp(settings);
    }

    public static RunningApp launch() throws ReflectiveOperationException {
        return new RunningApp(new LinkedHashMap<>());
    }

    private synchronized void record(String callbackId, PluginResult result) {
        m_results.computeIfAbsent(callbackId, id -> new ArrayList<>()).add(result);
        if (!result.getKeepCallback()) {
            m_finished.add(callbackId);
        }
        if (m_listener != null) {
            m_listener.onResult(callbackId, result);
        }
    }

    public synchronized void setResultListener(ResultListener listener) {
        m_listener = listener;
    }

    /** Sends one call as cordova.exec does and returns its callback id. */
    public String exec(String service, String action, String rawArgs) {
        String callbackId;
        synchronized (this) {
            callbackId = service + m_nextCallbackId++;
        }
        pluginManager.exec(service, action, callbackId, rawArgs);
        return callbackId;
    }

    /**
     * Asks for one resource as the page's WebView does: the app's web view client answers, or null
     * when the WebView is to load it itself.
     */
    public WebResourceResponse request(String url) {
        WebView view = (WebView) webView.getView();
        return view.getWebViewClient().shouldInterceptRequest(view, url);
    }

    public synchronized List<PluginResult> results(String callbackId) {
        return new ArrayList<>(m_results.getOrDefault(callbackId, new ArrayList<>()));
    }

    public synchronized boolean finished(String callbackId) {
        return m_finished.contains(callbackId);
    }

    /** Runs the main looper, letting real and looper time pass together, until done or the timeout. */
    public boolean runUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Runs the main looper until the call's last result arrives or the timeout passes. */
    public List<PluginResult> await(String callbackId, long timeoutMs) {
        runUntil(() -> finished(callbackId), timeoutMs);
        return results(callbackId);
    }

    /**
     * The message of a result as JSON: a multipart message as an array, binary data as its Base64
     * text.
     */
    public static String message(PluginResult result) {
        if (result.getMessageType() == PluginResult.MESSAGE_TYPE_ARRAYBUFFER
                || result.getMessageType() == PluginResult.MESSAGE_TYPE_BINARYSTRING) {
            return JSONObject.quote(result.getMessage());
        }
        if (result.getMessageType() != PluginResult.MESSAGE_TYPE_MULTIPART) {
            return result.getMessage();
        }
        StringBuilder parts = new StringBuilder("[");
        for (int i = 0; i < result.getMultipartMessagesSize(); i++) {
            parts.append(i > 0 ? "," : "").append(message(result.getMultipartMessage(i)));
        }
        return parts.append("]").toString();
    }
}
