package com.evrivio.start;

import android.util.Base64;
import android.webkit.WebResourceResponse;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric, then sends the calls of a text file to the plugins as
 * the page's script does through cordova.exec, and prints every result each call gets.
 *
 * Usage: AppStart CALLS_FILE [KEY=VALUE ...], where each KEY=VALUE sets one of the app's meta-data
 * settings. Lines of the calls file: "Service action [JSON args]", "pause", "resume",
 * "wait SECONDS", "get URL" (the page's WebView asks the app for the URL, and the answer is
 * printed); blank lines and lines starting with # are skipped. The example ad plugin is added
 * to the host as the service "ExampleAds".
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final String ARGS_PROPERTY = "appstart.args";
    /** How long a call waits for its last result. */
    private static final long CALL_TIMEOUT_MS = 5000;
    /** A call whose results keep the callback is done once no result came for this long. */
    private static final long QUIET_MS = 1000;

    private volatile long m_lastResultTime = 0;

    public static void main(String[] args) {
        System.setProperty(ARGS_PROPERTY, String.join("\n", args));
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty(ARGS_PROPERTY, "").split("\n");
        Map<String, String> settings = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) {
                settings.put(args[i].substring(0, eq), args[i].substring(eq + 1));
            }
        }
        RunningApp app = RunningApp.launch(settings);
        app.pluginManager.addService("ExampleAds", "com.evrivio.example.ExampleAdPlugin");
        app.setResultListener((callbackId, result) -> {
            m_lastResultTime = System.currentTimeMillis();
            System.out.println("  " + callbackId + ": " + PluginResult.Status.values()[result.getStatus()]
                    + " keepCallback=" + result.getKeepCallback() + " " + RunningApp.message(result));
        });
        System.out.println("started: " + app.activity.getClass().getName());

        List<String> lines = Files.readAllLines(Paths.get(args[0]));
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 3);
            if (words[0].equals("pause")) {
                app.controller.pause();
            } else if (words[0].equals("resume")) {
                app.controller.resume();
            } else if (words[0].equals("wait")) {
                app.runUntil(() -> false, (long) (Double.parseDouble(words[1]) * 1000));
            } else if (words[0].equals("get")) {
                WebResourceResponse response = app.request(words[1]);
                if (response == null) {
                    System.out.println("  no answer: the WebView loads it itself");
                } else {
                    byte[] body = new byte[0];
                    if (response.getData() != null) {
                        try (InputStream data = response.getData()) {
                            body = data.readAllBytes();
                        }
                    }
                    String mimeType = response.getMimeType();
                    System.out.println("  " + mimeType + ", " + body.length + " bytes"
                            + (body.length == 0 ? "" : ":\n" + (mimeType != null && mimeType.startsWith("text/")
                            ? new String(body, StandardCharsets.UTF_8) : Base64.encodeToString(body, Base64.NO_WRAP))));
                }
            } else {
                final long sentTime = System.currentTimeMillis();
                String callbackId = app.exec(words[0], words[1], words.length > 2 ? words[2] : "[]");
                app.runUntil(() -> app.finished(callbackId) || (!app.results(callbackId).isEmpty()
                        && System.currentTimeMillis() - Math.max(m_lastResultTime, sentTime) > QUIET_MS), CALL_TIMEOUT_MS);
            }
        }
        app.runUntil(() -> false, QUIET_MS);
    }
}
