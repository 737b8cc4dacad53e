/*
 * Tests the ResProxy plugin against a local HTTP server that stands for the remote indexes, with a
 * fresh app launched for each test. Actions go through RunningApp.exec and await, as the page
 * would send them. start runs before detectUpdate, preload, preloadRes and deleteCachedRes, and
 * after it lastCachePath.txt in the files directory holds the cache directory's path. Resources
 * are then fetched through ResProxy.handle, through the WebView path in RunningApp.request, or
 * through the static shouldInterceptRequest.
 */
package com.evrivio.resproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.webkit.WebResourceResponse;

import com.evrivio.start.RunningApp;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ResProxyTest {
    /**
     * Two names, each ending in a newline; preload's progress reports a total of 2 from them.
     */
    private static final String EXTRAS_LIST = "a.png\nb.js\n";
    /**
     * Upper bound for each wait on an action's results.
     */
    private static final long TIMEOUT_MS = 10000;

    private HttpServer mServer;
    private final List<String> mReferers = new ArrayList<>();
    private RunningApp mApp;
    private String mRemote;

    /** A remote index "extras" and an index "gone" whose list is missing, served on 127.0.0.1. */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; mRemote then reads the port that was chosen.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            // The handler runs on the server's own threads, so this list of Referer headers, kept
            // in request order, is shared with the test thread.
            synchronized (mReferers) {
                mReferers.add(exchange.getRequestHeaders().getFirst("Referer"));
            }
            String path = exchange.getRequestURI().getPath();
            // /extras/index.txt gives the list; any other /extras/ path answers "data of " plus
            // its path, e.g. "data of /extras/a.png"; anything else, such as /gone/index.txt, gets
            // 404.
            String body = path.equals("/extras/index.txt") ? EXTRAS_LIST : path.startsWith("/extras/") ? "data of " + path : null;
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends the 404 with no body; a 200 declares the exact byte count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        mServer.start();
        mRemote = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mApp = RunningApp.launch();
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once, without waiting for exchanges in progress.
        mServer.stop(0);
    }

    /**
     * An action may answer several times, with progress first and its result last, so the last
     * result is the final one.
     */
    private PluginResult call(String action, String args) {
        List<PluginResult> results = mApp.await(mApp.exec("ResProxy", action, args), TIMEOUT_MS);
        assertFalse(action + " got no result", results.isEmpty());
        return results.get(results.size() - 1);
    }

    private void start() {
        // The arguments are the main index name and the base URLs of the remote indexes; the last
        // path parts, "extras" and "gone", are the index names the later calls use.
        PluginResult started = call("start", "[\"lobby\", [\"" + mRemote + "/extras\", \"" + mRemote + "/gone\"]]");
        assertEquals(PluginResult.Status.OK.ordinal(), started.getStatus());
    }

    /**
     * The first line of lastCachePath.txt is the cache directory's absolute path.
     */
    private File cacheDir() throws IOException {
        File lastPath = new File(mApp.activity.getFilesDir(), "lastCachePath.txt");
        return new File(Files.readAllLines(lastPath.toPath()).get(0));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // transferTo copies until the end of the stream; the stream is closed after that.
        in.transferTo(out);
        in.close();
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void startAndDetectUpdateOfTheMainAndARemoteIndex() throws Exception {
        ResProxy plugin = (ResProxy) mApp.pluginManager.getPlugin("ResProxy");
        // Before start and detectUpdate, handle answers null for a name in a remote index.
        assertNull("no index is served before detectUpdate", plugin.handle("extras/a.png"));
        start();
        assertTrue(cacheDir().isDirectory());

        // The answer is a JSON array: a non-negative hash, the index's base URL, and its list
        // encoded in Base64.
        JSONArray lobby = new JSONArray(RunningApp.message(call("detectUpdate", "[\"lobby\"]")));
        assertTrue(lobby.getInt(0) >= 0);
        assertEquals("http://resproxy.localhost/lobby/", lobby.getString(1));
        assertEquals("hello.txt\n", new String(Base64.decode(lobby.getString(2), 0), StandardCharsets.UTF_8));

        JSONArray extras = new JSONArray(RunningApp.message(call("detectUpdate", "[\"extras\"]")));
        assertTrue(extras.getInt(0) >= 0);
        assertEquals(EXTRAS_LIST, new String(Base64.decode(extras.getString(2), 0), StandardCharsets.UTF_8));
        // The first request the server received carried a Referer under the resproxy host; the
        // value itself doubles as the failure message.
        assertTrue(mReferers.get(0), mReferers.get(0).startsWith("http://resproxy.evrivio."));
        // the list now lies in the cache, so the index is served
        WebResourceResponse served = plugin.handle("extras/index.txt");
        assertEquals(EXTRAS_LIST, read(served.getData()));
        // A name that the served index does not list answers 404, not null.
        assertEquals(404, plugin.handle("extras/none.png").getStatusCode());
    }

    @Test
    public void failedListDownloadAnswersMinusOneAndTheIndexIsNotServed() throws Exception {
        start();
        JSONArray gone = new JSONArray(RunningApp.message(call("detectUpdate", "[\"gone\"]")));
        // The list URL answers 404, so the hash is -1, the same as for a name that start never
        // heard of.
        assertEquals(-1, gone.getInt(0));
        assertEquals(-1, new JSONArray(RunningApp.message(call("detectUpdate", "[\"unknown\"]"))).getInt(0));
        ResProxy plugin = (ResProxy) mApp.pluginManager.getPlugin("ResProxy");
        assertNull(plugin.handle("gone/index.txt"));
        // No partial list is left in the cache either.
        assertFalse(new File(cacheDir(), "gone/index.txt").exists());
    }

    @Test
    public void startIsRefusedByTheNativeSide() {
        // "no-url" is not a base URL; the error answer carries its text as a JSON string, hence
        // the quotes.
        PluginResult refused = call("start", "[\"lobby\", [\"no-url\"]]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), refused.getStatus());
        assertEquals("\"error start server\"", refused.getMessage());
    }

    private static boolean logged(String message) {
        // True once any ResProxy log entry has exactly this text.
        return ShadowLog.getLogsForTag("ResProxy").stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void preloadDownloadsEachListedResourceWithProgress() throws Exception {
        start();
        // neither HQUIC nor Play services' Cronet provider is had here, so HttpURLConnection downloads
        assertTrue(mApp.runUntil(() -> logged("GMS cronet not available"), TIMEOUT_MS));
        assertTrue(logged("HMS hQuic not available"));
        String callbackId = mApp.exec("ResProxy", "preload", "[\"extras\"]");
        List<PluginResult> results = mApp.await(callbackId, TIMEOUT_MS);
        // One progress result per listed name, each keeping the callback open, then the final
        // result.
        assertEquals(3, results.size());
        for (int i = 0; i < 2; i++) {
            JSONObject progress = new JSONObject(results.get(i).getMessage());
            assertTrue(results.get(i).getKeepCallback());
            // loaded counts 1 and then 2, out of a total of 2.
            assertEquals(i + 1, progress.getInt("loaded"));
            assertEquals(2, progress.getInt("total"));
        }
        assertEquals("the preload answers success", PluginResult.Status.OK.ordinal(), results.get(2).getStatus());
        // org.json escapes each slash as a backslash and a slash, so the expected text carries
        // them doubled in Java.
        assertEquals("\"http:\\/\\/resproxy.localhost\\/extras\\/\"", results.get(2).getMessage());
        assertEquals("data of /extras/a.png", new String(Files.readAllBytes(new File(cacheDir(), "extras/a.png").toPath()), StandardCharsets.UTF_8));
        // No .downloading file may remain once the resource is in place.
        assertFalse(new File(cacheDir(), "extras/a.png.downloading").exists());
    }

    @Test
    public void preloadResFetchesOneResourceAndDeleteCachedResRemovesIt() throws Exception {
        start();
        File cached = new File(cacheDir(), "extras/b.js");
        // preloadRes fetches one name from the remote index into the cache; deleteCachedRes then
        // removes that one file.
        assertEquals(PluginResult.Status.OK.ordinal(), call("preloadRes", "[\"extras\", \"b.js\"]").getStatus());
        assertTrue(cached.isFile());
        assertEquals(PluginResult.Status.OK.ordinal(), call("deleteCachedRes", "[\"extras\", \"b.js\"]").getStatus());
        assertFalse(cached.exists());
    }

    @Test
    public void aUsableRememberedCachePathIsReused() throws Exception {
        File remembered = new File(mApp.activity.getFilesDir(), "remembered");
        // The remembered directory gets an index subdirectory, and its path, ending in a newline,
        // is written to lastCachePath.txt before start.
        assertTrue(new File(remembered, "index").mkdirs());
        Files.write(new File(mApp.activity.getFilesDir(), "lastCachePath.txt").toPath(), (remembered.getAbsolutePath() + "\n").getBytes());
        start();
        call("preloadRes", "[\"extras\", \"b.js\"]");
        // The resource lands under the remembered directory, not under a new one.
        assertTrue(new File(remembered, "extras/b.js").isFile());
    }

    @Test
    public void theWebViewClientServesResourcesFromAssetsAndCacheAndLogsTheirUse() throws Exception {
        start();
        call("preloadRes", "[\"extras\", \"a.png\"]");

        // asked as the page's WebView asks: the host lets the URL through and ResProxy serves it
        WebResourceResponse lobby = mApp.request("http://resproxy.localhost/lobby/hello.txt");
        assertNotNull("the host refused the URL", lobby.getData());
        // The lobby's own file is served with its content and the type text/plain.
        assertEquals("Hello from the lobby index.\n", read(lobby.getData()));
        assertEquals("text/plain", lobby.getMimeType());

        WebResourceResponse png = mApp.request("http://resproxy.localhost/extras/a.png");
        assertEquals("data of /extras/a.png", read(png.getData()));
        // The cached a.png comes back with the type image/avif, despite its .png name.
        assertEquals("image/avif", png.getMimeType());

        // An unknown name reaches the page with no data; the string is only the assertion's
        // failure message.
        assertNull("a missing resource is served", mApp.request("http://resproxy.localhost/lobby/missing.txt").getData());

        // on pause, the names served are written as packager hints, one file an index
        mApp.controller.pause();
        String hints = new String(Files.readAllBytes(new File(mApp.activity.getFilesDir(), "packager-hints-lobby.ini").toPath()), StandardCharsets.UTF_8);
        // One [preload] section with CRLF line ends; include lists hello.txt, the only lobby name
        // served, and exclude holds ".".
        assertEquals("[preload]\r\npreload.exclude=.\r\npreload.include=hello.txt\r\n", hints);
        // extras gets its own hints file, because a.png was served from it.
        assertTrue(new File(mApp.activity.getFilesDir(), "packager-hints-extras.ini").isFile());
    }

    @Test
    public void shouldInterceptRequestAnswersForResproxyUrlsOnly() throws Exception {
        // Clearing the static s_instance by reflection leaves no running plugin, and the call then
        // answers 500.
        Field instance = ResProxy.class.getDeclaredField("s_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        assertEquals(500, ResProxy.shouldInterceptRequest("http://resproxy.localhost/lobby/hello.txt", null, "page").getStatusCode());

        start();
        WebResourceResponse hit = ResProxy.shouldInterceptRequest("http://resproxy.localhost/lobby/hello.txt", null, "page");
        assertEquals("Hello from the lobby index.\n", read(hit.getData()));
        assertEquals("text/plain", hit.getMimeType());
        assertEquals(404, ResProxy.shouldInterceptRequest("http://resproxy.localhost/lobby/missing.txt", null, "page").getStatusCode());
        // A URL outside resproxy.localhost answers null, which leaves it to the WebView.
        assertNull(ResProxy.shouldInterceptRequest("https://example.invalid/a.png", null, "page"));
        WebResourceResponse given = new WebResourceResponse("text/plain", null, null);
        // A response that was already given is passed back unchanged, even for a resproxy URL.
        assertSame(given, ResProxy.shouldInterceptRequest("http://resproxy.localhost/lobby/hello.txt", given, "page"));
    }
}
