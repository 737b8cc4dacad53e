package com.evrivio.resproxy;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.ArrayMap;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import com.google.android.gms.net.CronetProviderInstaller;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.huawei.hms.hquic.HQUICManager;
import com.tencent.bugly.crashreport.BuglyLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaResourceApi.OpenForReadResult;
import org.apache.cordova.PluginResult;
import org.chromium.net.CronetEngine;
import org.chromium.net.CronetException;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResProxy extends CordovaPlugin {
    static final String PROTOCOL_PREFIX = "http://resproxy.localhost/";
    /**
     * remapUri compares whole URL strings against this text, so every URL that starts with it is
     * handed to this plugin, whatever its host or path.
     */
    static final String CDVFILE_PREFIX = "cdvfile";
    static final String TAG = "ResProxy";

    static {
        // Runs once when the class loads. Every native method below depends on it, so a missing
        // library makes class initialization fail before any plugin method can run.
        System.loadLibrary("resproxy");
    }

    /**
     * Set by pluginInitialize. The static shouldInterceptRequest reaches the plugin only through
     * this field, and answers 500 while it is still null.
     */
    private static ResProxy s_instance = null;

    /**
     * Stays null until Start creates it, and its non-null value is what makes later Start calls
     * return at once. DownloadURL_URLRequest, the Cronet callbacks and RunOnWorkerThread all
     * submit work to it.
     */
    ExecutorService threadPool;

    /**
     * Built lazily by DownloadURL on the first call after m_cronetInitialized becomes true. While
     * it is null, downloads use HttpURLConnection.
     */
    CronetEngine cronetEngine = null;
    /**
     * Written from the asynchronous HQUIC or Cronet-provider completion callbacks and read on each
     * DownloadURL call. Downloads started before initialization finishes therefore use
     * HttpURLConnection, and later ones switch over.
     */
    boolean m_cronetInitialized = false;
        /**
         * Channel name read from manifest metadata in pluginInitialize. DownloadURL embeds it in
         * the Referer header.
         */
        String m_urlReferer = null;

    @Override
    public void onPause(boolean multitasking) {
        // Writes the usage hints each time the activity pauses. An IO failure only logs a warning
        // and does not interrupt the pause.
        super.onPause(multitasking);
        try {
            dumpResourceUsageList();
        } catch (IOException e) {
            BuglyLog.w(TAG, "cannot write packager hints:" + e.getMessage());
        }
    }

    /**
     * Writes one hints file per index seen in m_resourceUsageLog. For example, index "main" with
     * "a.png" and "b.js" gives packager-hints-main.ini: a "[preload]" line, "preload.exclude=.",
     * then one "preload.include=" line per name, all ending in CRLF. The include lines follow
     * HashSet order, which is not fixed.
     */
    private void dumpResourceUsageList() throws IOException {
        // Stays null until pluginInitialize has run, so a pause before that writes nothing.
        if(m_resourceUsageLog==null)
            return;

        for(String indexName:m_resourceUsageLog.keySet())
        {
            // One file per index in the internal files dir. FileOutputStream truncates an existing
            // file, so each pause replaces the previous hints rather than appending to them.
            File hintsFile = new File(cordova.getContext().getFilesDir()+"/packager-hints-"+indexName+".ini");
            hintsFile.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(hintsFile);
            // No charset is given, so the platform default encoding is used for resource names.
            OutputStreamWriter writer = new OutputStreamWriter(fileOutputStream);
            writer.write("[preload]\r\n");
            writer.write("preload.exclude=.\r\n");
            Set<String> resNamesSet = m_resourceUsageLog.get(indexName);
            for(String resName:resNamesSet)
            {
                writer.write("preload.include="+resName+"\r\n");
            }
            // Closing the writer flushes its buffered text. Without the close, the file could stay
            // empty.
            writer.close();
            fileOutputStream.close();
        }
    }

    @Override
    public void pluginInitialize() {
        super.pluginInitialize();

        // Read before s_instance is published, so DownloadURL already has the channel name when
        // native code first triggers a download.
        m_urlReferer = getPackageChannelName();

        s_instance = this;
        // A fresh map per initialization; handleOpenForRead fills it and dumpResourceUsageList
        // reads it.
        m_resourceUsageLog = new ArrayMap<>();
        // Starts the HQUIC attempt; initCronet runs only if that attempt fails.
        initHQuic();
    }

    private void initCronet(){
        // installProvider completes asynchronously, and only a successful task enables Cronet. A
        // failure just logs, and downloads then stay on HttpURLConnection.
        CronetProviderInstaller.installProvider(cordova.getContext()).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if(task.isSuccessful()){
                    m_cronetInitialized = true;
                }else{
                    Log.i(TAG,"GMS cronet not available");
                }
            }
        });
    }

    private void initHQuic(){
        final HQUICManager.HQUICInitCallback hquicInitCallback = new HQUICManager.HQUICInitCallback() {
            @Override
            public void onSuccess() {
                // Shares the same flag as the Cronet provider path, so success here also makes
                // DownloadURL build a CronetEngine.
                m_cronetInitialized = true;
            }

            @Override
            public void onFail(Exception e) {
                Log.i(TAG,"HMS hQuic not available");
                // Fallback chain: the Cronet provider is tried only after HQUIC reports failure.
                initCronet();
            }
        };

        HQUICManager.asyncInit(cordova.getContext(), hquicInitCallback);
    }

    /**
     * Falls back in stages. ret is the package name once the context is reached, and the metadata
     * value "LobbyChannelName" replaces it only when present. Any exception, such as a package
     * with no metadata bundle, leaves the package name in place. ret stays null only if getting
     * the context or package name throws.
     */
    private String getPackageChannelName(){
        String ret = null;
        try {
            Context curContext = cordova.getContext();
            ret = curContext.getPackageName();
            ApplicationInfo appInfo = curContext.getPackageManager().getPackageInfo(
                    curContext.getPackageName(),PackageManager.GET_META_DATA).applicationInfo;
            ret = appInfo.metaData.getString("LobbyChannelName",curContext.getPackageName());
        }catch (Exception e)
        {

        }
        return ret;
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Each handled action returns true at once while its result arrives later through
        // callbackContext. Unknown actions return false, which Cordova reports as an invalid
        // action.
        switch (action){
            case "preload":{
                final String indexName = args.getString(0);
                // Progress results use setKeepCallback(true) so the same JavaScript callback can
                // receive many progress messages. onComplete then sends the final success with the
                // index's base URL.
                PreloadCallback callback = new PreloadCallback() {
                    @Override
                    public void onProgress(int load, int total, int phase) {
                        JSONObject progress = new JSONObject();
                        try {
                            progress.put("loaded", load);
                            progress.put("total", total);
                            progress.put("phase", phase);
                        }catch (JSONException e){
                            e.printStackTrace();
                        }

                        PluginResult result = new PluginResult(PluginResult.Status.OK, progress);
                        result.setKeepCallback(true);
                        callbackContext.sendPluginResult(result);
                    }

                    @Override
                    public void onComplete() {
                        String url = PROTOCOL_PREFIX + indexName + "/";
                        callbackContext.success(url);
                    }
                };
                Preload(indexName, callback);
            }
            break;
            case "preloadRes":{
                final String indexName = args.getString(0);
                final String resourceName = args.getString(1);
                // Progress reports are ignored for a single resource; only completion reaches
                // JavaScript.
                PreloadRes(indexName, resourceName, new PreloadCallback() {
                    @Override
                    public void onProgress(int load, int total, int phase) {

                    }

                    @Override
                    public void onComplete() {
                        String url = PROTOCOL_PREFIX + indexName + "/";
                        callbackContext.success(url);
                    }
                });
            }
            break;
            case "start": {
                final String mainPackIndex = args.getString(0);
                // The main index always comes first, followed by the optional second argument's
                // entries. For example, "main" with ["dlc1"] gives {"main","dlc1"}, and a null
                // second argument gives just {"main"}.
                ArrayList<String> remoteIndices = new ArrayList<>(3);
                remoteIndices.add(mainPackIndex);
                if(!args.isNull(1)) {
                    JSONArray remoteIndicesJA = args.getJSONArray(1);
                    int numRemotePackages = remoteIndicesJA.length();
                    for (int i = 0; i < numRemotePackages; i++) {
                        remoteIndices.add(remoteIndicesJA.getString(i));
                    }
                }
                String[] finalRemoteIndices = new String[remoteIndices.size()];
                remoteIndices.toArray(finalRemoteIndices);
                // Start returns true immediately once the pool exists, so a repeated "start"
                // reports success without passing the new indices to native code.
                if(Start(finalRemoteIndices, cordova.getThreadPool()))
                    callbackContext.success();
                else
                    callbackContext.error("error start server");
            }
            break;
            case "deleteCachedRes": {
                String indexName = args.getString(0);
                String resourceName = args.getString(1);
                // Runs synchronously on the calling thread, and success is reported whatever the
                // native call did.
                DeleteCachedRes(indexName, resourceName);
                callbackContext.success();
            }
            break;
            case "detectUpdate": {
                final String indexName = args.getString(0);                
                DetectUpdate(indexName, new DetectUpdateCallback() {
                    @Override
                    public void onCheckComplete(int indexBoardHash, byte[] resVersions) {
                        // A non-negative hash adds the index to m_loadedIndexes, which is the only
                        // way handle() will later serve it. Negative values leave it out.
                        if(indexBoardHash>=0)
                            m_loadedIndexes.add(indexName);
                        String url = PROTOCOL_PREFIX + indexName + "/";
                        PluginResult result = new PluginResult(PluginResult.Status.OK, indexBoardHash);
                        PluginResult urlResult = new PluginResult(PluginResult.Status.OK, url);
                        PluginResult resVersionResult = new PluginResult(PluginResult.Status.OK, resVersions);
                        // Sent as a single multipart result holding, in order, the hash, the base
                        // URL and the raw version bytes.
                        List<PluginResult> retList = Arrays.asList(result, urlResult, resVersionResult);
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, retList);
                        callbackContext.sendPluginResult(pluginResult);
                    }
                });
            }
            break;
            default:{
                return false;
            }
        }
        return true;
    }
    /**
     * These are implemented in the resproxy library. DownloadProgress and DownloadComplete report
     * a download by the ctxID it was started with. RunOnWorkerThreadCB receives back the handle
     * given to RunOnWorkerThread.
     */
    native void Preload(String indexName, PreloadCallback callback);
    native void PreloadRes(String indexName, String resourceName, PreloadCallback callback);
    native boolean NativeStart(String addressPrefix, String contentRealmName, String[] remoteIndices,
                               String contentSearchPath, String cacheSearchPath, AssetManager am, String countryCode);
    native void DeleteCachedRes(String indexName, String fileName);
    native void DownloadProgress(int id, int receivedSize, int downloadSize, int frameSize);
    native void DownloadComplete(int id, int status, int totalSize);
    native void NativeDetectUpdate(String indexName, DetectUpdateCallback callback);
    native void RunOnWorkerThreadCB(long function);
    /**
     * Returns whether the index holds the resource, filling the supplied stream when it does.
     * Every serving path here branches on this result.
     */
    native boolean BeginProcessResRequest(String index, String resourceName, URLResponseStream stream);

    /**
     * The per-file emulation query needs Lollipop. On older releases, a path containing "emulated"
     * is taken to mean emulated storage.
     */
    boolean isExternalStorageEmulated(File file) {
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
            return file.getAbsolutePath().contains("emulated");
        }
        return Environment.isExternalStorageEmulated(file);
    }

    /**
     * Deletes depth first. It stops at the first child that cannot be deleted, so a failure can
     * leave part of the tree behind. The result is that of deleting dir itself.
     */
    static public boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }
    /**
     * Cache directory choice, first match wins: the path saved in lastCachePath.txt while it is
     * still usable, a usable external files dir that is not emulated, the primary external files
     * dir when external storage is not emulated, and else the internal files dir. A chosen path
     * on emulated storage is replaced by the app's cache dir.
     */
    boolean Start(String[] remoteIndices, ExecutorService threadPool){
        // Makes Start idempotent: the cache directory and native server are set up only on the
        // first call.
        if(this.threadPool!=null)
            return true;
        // Five threads are shared by HttpURLConnection downloads, Cronet callbacks and
        // RunOnWorkerThread tasks.
        this.threadPool = Executors.newFixedThreadPool(5);
        Context activity = cordova.getActivity();

        File currentCachePath = null;
        File lastPathFile = new File(activity.getFilesDir(),"lastCachePath.txt");
        try {
            // Reuses the saved path only if it still exists, holds an "index" subdirectory and
            // passes the read/write test. Any exception, such as an empty file whose readLine
            // gives null, is swallowed and selection moves on.
            if(lastPathFile.exists()&&lastPathFile.isFile())
            {
                BufferedReader br = new BufferedReader(new FileReader(lastPathFile));
                String path = br.readLine();
                br.close();
                File prevDir = new File(path);
                File indexDir = new File(prevDir,"index");
                if(prevDir.exists()&&prevDir.isDirectory()&&indexDir.exists()&&indexDir.isDirectory()&&isStorageUsable(prevDir))
                    currentCachePath = prevDir;
            }
        }
        catch (Exception e)
        {
        }

        // getExternalFilesDirs needs KitKat and may hold null entries for unavailable volumes. The
        // first non-emulated, usable volume wins.
        if(null==currentCachePath&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            File[] externalDirs = activity.getExternalFilesDirs(null);
            if (externalDirs != null) {
                for (File ed : externalDirs) {
                    if (ed!=null&&!isExternalStorageEmulated(ed)&&isStorageUsable(ed)) {
                        currentCachePath = ed;
                        break;
                    }
                }
            }
        }

        if(null==currentCachePath) {
            File externalFile = activity.getExternalFilesDir(null);
            // The no-argument check looks only at primary external storage, unlike the
            // per-directory check used above.
            if (null != externalFile && !Environment.isExternalStorageEmulated() && isStorageUsable(externalFile))
                currentCachePath = externalFile;
        }
        if(null==currentCachePath)
            currentCachePath = activity.getFilesDir();
        else{
            // On Lollipop and later, a chosen directory outside the app cache dir that lies on
            // emulated storage is swapped for the cache dir. An internal files dir chosen by the
            // previous branch skips this step.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                String cachePathPrefix = activity.getCacheDir().getAbsolutePath();
                if(!currentCachePath.getAbsolutePath().startsWith(cachePathPrefix)){
                    try{
                        if(Environment.isExternalStorageEmulated(currentCachePath))
                            currentCachePath = activity.getCacheDir();
                    }catch (Exception e){

                    }
                }
            }
        }
        // The final choice is saved so the next Start tries it first. A write failure is only
        // logged, and the next launch then searches again.
        String cacheDir = currentCachePath.getAbsolutePath();
        try{
            BufferedWriter bw = new BufferedWriter(new FileWriter(lastPathFile));
            bw.write(cacheDir);
            bw.newLine();
            bw.close();
        }
        catch (Exception e){
            BuglyLog.e(TAG, "cannot write to previous cache file:"+e.getMessage());
        }
        // The realm is the "LobbyContentRealm" metadata value, else the version code as text, for
        // example versionCode 42 gives "42". It stays empty if the lookup throws, for instance
        // when the app has no metadata bundle.
        String realmName = "";
        try {
            String packageName = activity.getPackageName();
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
            realmName =activity.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData.
                    getString("LobbyContentRealm", Integer.toString(packageInfo.versionCode));
        }catch (Exception e){

        }
        // The app's cache dir is used as the cache search path when it exists; otherwise the
        // chosen cache directory serves both roles.
        File cacheFile = activity.getCacheDir();
        String cacheSearchPath = cacheDir;
        if(cacheFile.isDirectory()&&cacheFile.exists()) {
            cacheSearchPath = cacheFile.getAbsolutePath();
        }

        return NativeStart("file:///android_asset/", realmName, remoteIndices, cacheDir, cacheSearchPath,
                cordova.getActivity().getAssets(), getClientNetworkRegion());
    }

    /**
     * Tries the network country first, then the SIM country if the SIM is ready, then the first
     * locale's country, and upper-cases the result. For example, "us" becomes "US". A locale with
     * no country yields an empty string.
     */
    private String getClientNetworkRegion() {
        String countryCode = null;

        try {
            TelephonyManager telephonyManager = (TelephonyManager) cordova.getActivity()
                    .getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager != null) {
                countryCode = telephonyManager.getNetworkCountryIso();
                // An empty network country leads to the SIM lookup only when the SIM state is
                // READY; otherwise the locale fallback below applies.
                if (countryCode.isEmpty()) {
                    int simState = telephonyManager.getSimState();
                    if (simState == TelephonyManager.SIM_STATE_READY) {
                        countryCode = telephonyManager.getSimCountryIso();
                    }
                }
            }
        }
        catch (Exception e) {
        }

        if (countryCode == null || countryCode.isEmpty()) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                countryCode = cordova.getContext().getResources().getConfiguration().getLocales().get(0).getCountry();
            } else {
                countryCode = cordova.getContext().getResources().getConfiguration().locale.getCountry();
            }
        }
        countryCode = countryCode.toUpperCase();

        return countryCode;
    }

    /**
     * A directory counts as usable only if it exists, is readable and writable, and a real
     * write-then-read of a temp file round-trips.
     */
    private boolean isStorageUsable(File dir)
    {
        if(!dir.isDirectory())
        {
            BuglyLog.e(TAG,"path is not a directory:"+dir.getAbsolutePath());
            return false;
        }

        if(!dir.canWrite()||!dir.canRead()){
            BuglyLog.i(TAG,"no permissions for access device:"+dir.getAbsolutePath());
            return false;
        }
        long freeSpace = dir.getUsableSpace();
        // The threshold is 200 MiB, which is 209,715,200 bytes. Less free space only logs a
        // warning and does not make the directory unusable.
        if(freeSpace<200*1024*1024)
        {
            BuglyLog.w(TAG,"insufficient space for device:"+dir.getAbsolutePath());
        }

        File tempFile = null;
        boolean usable = false;
        try {
            // The temp file is removed in the finally block whether the round trip passes, fails
            // or throws.
            tempFile =  File.createTempFile("ResProxyRWTest",".tmp",dir);
            FileWriter writer = new FileWriter(tempFile);
            final String fortestString = "res proxy write test file\n";
            writer.write(fortestString);
            writer.close();

            BufferedReader reader = new BufferedReader(new FileReader(tempFile));
            String readLine = reader.readLine();
            reader.close();

            // readLine drops the line break, so it is added back before comparing.
            usable = fortestString.equals(readLine + "\n");
            return  usable;
        }catch (IOException e) {
            return false;
        }finally {
            if(tempFile!=null&&tempFile.exists())
            {
                try{
                    tempFile.delete();
                }catch (Exception e){
                    BuglyLog.e(TAG,"failed to delete temp file");
                }
            }
        }
    }

    /**
     * Thin wrapper; the callback's onCheckComplete receives the native result.
     */
    void DetectUpdate(final String indexName, final DetectUpdateCallback cb)
    {
        NativeDetectUpdate(indexName, cb);
    }

    void DownloadURL(String url, String filePath, int ctxID, String refererAddon) {
        String refererUrl = null;
        if(m_urlReferer!=null){
            refererUrl = "http://resproxy."+m_urlReferer+"."+refererAddon;
        }else{
            refererUrl = "http://resproxy.unknownchannel."+refererAddon;
        }

        if(m_cronetInitialized&&cronetEngine==null) {
            try {
                // Built once on the first call after the flag is set. If the build fails, the flag
                // is cleared so later calls stop retrying and use HttpURLConnection.
                cronetEngine = new CronetEngine.Builder(cordova.getContext())
                        .enableQuic(true)
                        .enableBrotli(true)
                        .enableHttp2(true)
                        .build();
            }catch (Exception e){
                BuglyLog.e(TAG,"cronet enging creation failed",e);
                m_cronetInitialized = false;
                cronetEngine = null;
            }
        }
        Log.d(TAG,"download file:" + url);
        if(null==cronetEngine)
            DownloadURL_URLRequest(url, filePath,ctxID,refererUrl);
        else
            DownloadURL_Cronet(url,filePath,ctxID,refererUrl);
    }

    /**
     * Needs a non-null cronetEngine and threadPool. The request runs asynchronously, and its
     * callbacks execute on the pool.
     */
    void DownloadURL_Cronet(String url, String filePath, int ctxID, String refererAddon) {
        // Callback state machine: onResponseStarted opens a ".downloading" temp file on a 200,
        // onReadCompleted writes and requests the next chunk, onSucceeded renames the temp file
        // into place, and onFailed or onCanceled discard it. Exactly one of the last three ends
        // the request.
        class CronetCB extends UrlRequest.Callback{
            public String url;
            public String filePath;
            public int ctxID;

            private String m_tempFilePath;
            private FileOutputStream m_tempFile;
            private FileChannel m_tempFileChannel;
            /**
             * Stays 0 when no content-length header is found, so DownloadProgress then receives 0
             * as the total.
             */
            private int m_contentLength;
            private int m_currentPos;

            public CronetCB(String url, String filePath, int ctxID) {
                this.url = url;
                this.filePath = filePath;
                this.ctxID = ctxID;
            }

            @Override
            public void onRedirectReceived(UrlRequest request, UrlResponseInfo info, String newLocationUrl) throws Exception {
                request.followRedirect();
            }

            @Override
            public void onResponseStarted(UrlRequest request, UrlResponseInfo info) throws Exception {
                Log.i(TAG, "["+info.getNegotiatedProtocol()+"]"+info.getUrl());
                // Any status other than 200 cancels the request, which leads to onCanceled
                // reporting that status. For example, a 404 calls DownloadComplete(ctxID, 404,
                // received bytes).
                if(info.getHttpStatusCode()==HttpURLConnection.HTTP_OK){
                    String fileNameForDownload = filePath + ".downloading";
                    File outputFile = new File(filePath);
                    File dirFile = new File(outputFile.getParent());
                    if(!dirFile.exists())
                        dirFile.mkdirs();
                    Map<String, List<String>> headers = info.getAllHeaders();
                    List<String> contentLengthStrs = headers.get("content-length");
                    if(contentLengthStrs!=null){
                        m_contentLength = Integer.parseInt(contentLengthStrs.get(0));
                    }
                    m_tempFilePath = fileNameForDownload;
                    FileOutputStream outputFileStream = new FileOutputStream(fileNameForDownload);
                    m_tempFile = outputFileStream;
                    m_tempFileChannel = outputFileStream.getChannel();
                    // A single 100 KiB direct buffer is reused for every read of this request.
                    ByteBuffer inputByteBuffer = ByteBuffer.allocateDirect(100*1024);
                    m_currentPos = 0;

                    request.read(inputByteBuffer);
                }else{
                    request.cancel();
                }
            }

            @Override
            public void onReadCompleted(UrlRequest request, UrlResponseInfo info, ByteBuffer byteBuffer) throws Exception {
                // Cronet fills the buffer from position 0, so position is the chunk size. flip
                // makes those bytes readable for the channel. For example, a full chunk adds
                // 102,400 to m_currentPos.
                int nBytesRead = byteBuffer.position();
                byteBuffer.flip();
                m_tempFileChannel.write(byteBuffer);
                m_currentPos += nBytesRead;

                byteBuffer.clear();
                // The buffer is cleared for reuse, and the next read is requested before progress
                // is reported.
                request.read(byteBuffer);

                DownloadProgress(ctxID, m_currentPos, m_contentLength, nBytesRead);
            }

            @Override
            public void onSucceeded(UrlRequest request, UrlResponseInfo info) {
                try {
                    m_tempFile.close();
                    m_tempFileChannel = null;
                    m_tempFile = null;
                    File tempFile = new File(m_tempFilePath);
                    File targetFile = new File(filePath);
                    // Writing to a temp name and renaming means the target path never holds a
                    // partial file. If the rename fails but a target file already exists, the
                    // download still counts as successful.
                    boolean renameResult = tempFile.renameTo(targetFile);
                    if(renameResult)
                        DownloadComplete(ctxID, HttpURLConnection.HTTP_OK, (int) info.getReceivedByteCount());
                    else {
                        BuglyLog.e(TAG, "rename file returned error:[" + tempFile.getAbsolutePath() + "]=>[" + targetFile.getAbsolutePath() + "]");
                        if (targetFile.exists() && targetFile.isFile()) {
                            BuglyLog.w(TAG, "file already exists before download complete,using exist one:" + targetFile.getAbsolutePath());
                            DownloadComplete(ctxID, HttpURLConnection.HTTP_OK, (int) info.getReceivedByteCount());
                        } else {
                            BuglyLog.e(TAG, "file rename failed and out file not exists,return error for retry");
                            // Thrown into the catch just below, which reports status -1 with size
                            // 0.
                            throw new IOException("file rename failed and out file not exists,throw error for retry");
                        }
                    }
                }catch (IOException e)
                {
                    BuglyLog.w(TAG, "download error. url:"+url + " errorInfo:"+e.getMessage());
                    DownloadComplete(ctxID, -1, 0);
                }
            }

            /**
             * Closes and deletes the temp file that a 200 response opened, if the request ends
             * without onSucceeded.
             */
            private void discardTempFile() {
                // No temp file exists when the response was not a 200, because onResponseStarted
                // only opens one in that case.
                if(m_tempFile==null)
                    return;
                try {
                    m_tempFile.close();
                }catch (IOException e){
                }
                m_tempFile = null;
                m_tempFileChannel = null;
                // Removes the partial ".downloading" file so it is not mistaken for data.
                new File(m_tempFilePath).delete();
            }

            @Override
            public void onFailed(UrlRequest request, UrlResponseInfo info, CronetException error) {
                discardTempFile();
                BuglyLog.w(TAG, "download error. url:"+url + " errorInfo:"+error.getMessage());
                DownloadComplete(ctxID, -1, 0);
            }

            @Override
            public void onCanceled(UrlRequest request, UrlResponseInfo info) {
                discardTempFile();
                BuglyLog.w(TAG, "download error. url:"+url + " errorInfo:canceled");
                // A cancel after a 200 response is reported as -1, so native code does not treat
                // it as success. Any other status is passed through unchanged.
                int resultStatus = info.getHttpStatusCode();
                if(resultStatus==HttpURLConnection.HTTP_OK)
                    resultStatus = -1;
                long receivedBytes = info.getReceivedByteCount();
                DownloadComplete(ctxID, resultStatus, (int) receivedBytes);
            }
        }
        // The plugin's pool is the callback executor, so all CronetCB methods run on its threads.
        UrlRequest.Builder builder = cronetEngine.newUrlRequestBuilder(url, new CronetCB(url, filePath,ctxID), threadPool);
        if(refererAddon!=null)
            builder.addHeader("Referer",refererAddon);

        UrlRequest request = builder.build();
        request.start();
        Log.d(TAG,"[req]"+url);
    }
    /**
     * Runs on the pool with a 5 s connect and 10 s read timeout. Like the Cronet path, it writes
     * to a ".downloading" file and renames it on completion.
     */
    void DownloadURL_URLRequest(final String urlStr, final String filePath, final int ctxID, final String refererAddon) {
        Runnable worker = new Runnable(){
            @Override
            public void run() {
                // Declared outside the try so that the finally below closes them on every path.
                InputStream in = null;
                FileOutputStream outputFileStream = null;
                HttpURLConnection httpConn = null;
                try {
                    URL url = new URL(urlStr);
                    URLConnection urlConnection = url.openConnection();
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(10000);
                    if(refererAddon!=null)
                        urlConnection.setRequestProperty("Referer",refererAddon);
                    if(urlConnection instanceof HttpURLConnection) {
                        httpConn = (HttpURLConnection) urlConnection;
                    }
                    in = new BufferedInputStream(urlConnection.getInputStream());
                    String fileNameForDownload = filePath+".downloading";
                    File outputFile = new File(filePath);
                    File dirFile = new File(outputFile.getParent());
                    if(!dirFile.exists())
                        dirFile.mkdirs();
                    outputFileStream = new FileOutputStream(fileNameForDownload);
                    // getContentLength gives -1 when the length is unknown, and that value is
                    // passed to DownloadProgress as the total.
                    int contentLength = urlConnection.getContentLength();
                    byte[] buffer = new byte[4096];
                    int bufferLength = in.read(buffer);
                    int currentPos = 0;
                    // read returns -1 at end of stream. Each chunk is written before progress is
                    // reported. For example, 4096 then 1000 bytes report positions 4096 and 5096.
                    while(bufferLength>=0){
                        outputFileStream.write(buffer,0,bufferLength);
                        currentPos+=bufferLength;
                        DownloadProgress(ctxID, currentPos, contentLength, bufferLength);

                        bufferLength = in.read(buffer);
                    }
                    // Closed before the rename so all bytes are on disk; closing again in the
                    // finally block has no further effect.
                    outputFileStream.close();
                    File tempFile = new File(fileNameForDownload);
                    File targetFile = new File(filePath);
                    boolean renameResult = tempFile.renameTo(targetFile);
                    if(renameResult)
                        DownloadComplete(ctxID, HttpURLConnection.HTTP_OK, currentPos);
                    else {
                        BuglyLog.e(TAG, "rename file returned error:[" + tempFile.getAbsolutePath() + "]=>[" + targetFile.getAbsolutePath() + "]");
                        if (targetFile.exists() && targetFile.isFile()) {
                            BuglyLog.w(TAG, "file already exists before download complete,using exist one:" + targetFile.getAbsolutePath());
                            DownloadComplete(ctxID, HttpURLConnection.HTTP_OK, currentPos);
                        } else {
                            BuglyLog.e(TAG, "file rename failed and out file not exists,return error for retry");
                            throw new IOException("file rename failed and out file not exists,throw error for retry");
                        }
                    }
                } catch (Exception e) {
                    BuglyLog.w(TAG, "download error. url:"+urlStr + " errorInfo:"+e.getMessage());
                    DownloadComplete(ctxID, -1, 0);
                } finally {
                    try {
                        if(outputFileStream!=null)
                            outputFileStream.close();
                    } catch (IOException e) {
                    }
                    try {
                        if(in!=null)
                            in.close();
                    } catch (IOException e) {
                    }
                    if(null!=httpConn)
                        httpConn.disconnect();
                }
            }
        };

        threadPool.execute(worker);
    }

    /**
     * Hands an opaque native handle back to native code on a pool thread. It fails if Start has
     * not yet created the pool.
     */
    void RunOnWorkerThread(final long function){
        Runnable task = new Runnable(){
            @Override
            public void run() {
                RunOnWorkerThreadCB(function);
            }
        };
        threadPool.execute(task);
    }

    @Override
    public Uri remapUri(Uri uri) {
        // Prefixed URLs, and paths beginning with /__apk__/ or /__file__/ on any host, become
        // plugin URIs, so Cordova routes their reads to handleOpenForRead. All other URIs get the
        // default mapping.
        if (uri.toString().startsWith(PROTOCOL_PREFIX) || uri.toString().startsWith(CDVFILE_PREFIX)) {
            return super.toPluginUri(uri);
        } else if(uri.getPath().startsWith("/__apk__/")||uri.getPath().startsWith("/__file__/")){
            return super.toPluginUri(uri);
        } else {
            return super.remapUri(uri);
        }
    }

    /**
     * The first path segment is the index and the rest is the resource name. For example,
     * "/main/img/a.png" gives "main" and "img/a.png", while "/main" does not match because it has
     * no second slash.
     */
    private static final Pattern RE_URL = Pattern.compile("/([^/]*)/(.*)");
    /**
     * Maps each index to the resource names it has served through handleOpenForRead. onPause
     * writes it out as hints files. Duplicates collapse in the per-index set.
     */
    private Map<String, Set<String>> m_resourceUsageLog;

    @Override
    public OpenForReadResult handleOpenForRead(Uri uri) throws IOException {
        // Undoes the plugin-URI wrapping from remapUri, so the path matched below is the original
        // one.
        uri = super.fromPluginUri(uri);
        String path = uri.getPath();

        Matcher match = RE_URL.matcher(path);
        if (!match.matches()) {
            throw new FileNotFoundException("Plugin can't handle uri: " + uri);
        }

        MatchResult matchResult = match.toMatchResult();

        String indexName = matchResult.group(1);
        String resourceName = matchResult.group(2);
        AssetManager assetManager = cordova.getContext().getAssets();
        URLResponseStream stream = new URLResponseStream(assetManager, resourceName);
        // Native code decides whether the resource exists and, when it does, fills the stream.
        boolean findResult = BeginProcessResRequest(indexName, resourceName, stream);

        String fileExt = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if(findResult){
            Set<String> resourceNamesSet = m_resourceUsageLog.get(indexName);
            if(null==resourceNamesSet){
                resourceNamesSet = new HashSet<>();
                m_resourceUsageLog.put(indexName, resourceNamesSet);
            }
            // Only successful lookups are logged, so the hints files list resources that were
            // actually served.
            resourceNamesSet.add(resourceName);
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
            // Any extension ending in "png" is given the MIME type image/avif instead of the
            // MimeTypeMap result.
            if(fileExt.endsWith("png")){
              type = "image/avif";
            }
            return new OpenForReadResult(uri, stream, type, 0, null);
        }

        // StringHash follows the same recurrence as String.hashCode, so these values equal the
        // hash codes of the names.
        int indexNameHash = StringHash(indexName);
        int resourceNameHash = StringHash(resourceName);

        // When the index name hashes to this value, the request is answered from the installed
        // package's folder rather than from native code. Other unfound requests fall through to
        // the not-found exception.
        if(1226297116==indexNameHash) {
        String packageName = cordova.getContext().getPackageName();
        PackageManager pm = cordova.getContext().getPackageManager();
        // Outside the try, so that a certificate parse error can close it.
        JarFile jar = null;
        try {
            String packagePath = pm.getApplicationInfo(packageName,0).publicSourceDir;
            File packageFile = new File(packagePath);
            String folder = packageFile.getParent();
            File packageFolder = new File(folder);
            // This resourceName hash returns the base APK path as plain text.
            if( -223633755==resourceNameHash){
                //root path name
                return returnStringAsResponse(packagePath, uri);
            } else {
                String filePath = uri.getQueryParameter("f");
                // Both paths are made canonical. The requested file must sit directly in the
                // folder holding the installed package; any other resolved location is reported as
                // not found.
                File apkFolder = packageFolder.getCanonicalFile();
                File requestedJar = new File(resourceName).getCanonicalFile();
                if (!apkFolder.equals(requestedJar.getParentFile())) {
                    throw new FileNotFoundException("resource not found "+uri);
                }
                jar = new JarFile(requestedJar);
                // The "f" query parameter names the entry inside the archive. A missing entry
                // closes the archive and reports not found.
                ZipEntry entry = jar.getEntry(filePath);
                if (entry == null) {
                    jar.close();
                    throw new FileNotFoundException();
                }
                InputStream is = jar.getInputStream(entry);
                // ZipEntry.getSize gives -1 when the size is not recorded.
                long size = entry.getSize();
                String format = uri.getQueryParameter("a");
                // With a=X, the entry is parsed as X.509 certificates, and the first certificate's
                // encoded bytes replace the raw entry stream.
                if(format!=null&&format.equals("X")){
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    Collection<? extends Certificate> certs = cf.generateCertificates(is);
                    Iterator<? extends Certificate> iter = certs.iterator();
                    if(iter.hasNext()){
                        Certificate cert = iter.next();
                        System.out.println(cert);
                        byte[] bytes = cert.getEncoded();
                        is.close();
                        is = new ByteArrayInputStream(bytes);
                    }
                }

                String fileExtension = MimeTypeMap.getFileExtensionFromUrl(filePath);
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
                // Falls back to a generic binary type when the entry's extension is unknown.
                if (mime == null) {
                    mime = "application/octet-stream";
                }
                // The archive is left open here, because the returned stream reads from it.
                return new OpenForReadResult(uri, is, mime, size, null);
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (CertificateException e) {
            jar.close();
        }
    }
        // Reached for every request that neither native code nor the package branch could answer.
        throw new FileNotFoundException("resource not found "+uri);
    }

    private static OpenForReadResult returnStringAsResponse(String packagePath, Uri uri) {
        // The declared length is the UTF-8 byte count, not the character count, so non-ASCII paths
        // still report the correct length.
        byte[] bytes = packagePath.getBytes(StandardCharsets.UTF_8);
        InputStream inputStream = new ByteArrayInputStream(bytes);
        return new OpenForReadResult(uri, inputStream, "text/plain", bytes.length, null);
    }

    /**
     * Passes through any response that is already present, and returns null for URLs without the
     * prefix or with a non-matching path so the WebView loads them normally. Unlike
     * handleOpenForRead, it does not record usage and does not override the png type.
     */
    public static WebResourceResponse shouldInterceptRequest(String urlStr, WebResourceResponse webResponse, String requesterName) {
        if( null!=webResponse)
            return webResponse;

        if(!urlStr.startsWith(PROTOCOL_PREFIX))
            return null;
        Uri uri = Uri.parse(urlStr);
        String path = uri.getPath();

        Matcher match = RE_URL.matcher(path);
        if (!match.matches()) {
            return null;

        }

        MatchResult matchResult = match.toMatchResult();

        String indexName = matchResult.group(1);
        String resourceName = matchResult.group(2);
        WebResourceResponse response = null;
        if(s_instance == null) {
            // 500 signals that pluginInitialize has not yet run, as distinct from the 404 for a
            // missing resource.
            response = new WebResourceResponse(null, null, 500, "resproxy not ready yet", null, null);
        } else {
            AssetManager assetManager = s_instance.cordova.getContext().getAssets();
            URLResponseStream stream = new URLResponseStream(assetManager, resourceName);
            if (s_instance.BeginProcessResRequest(indexName, resourceName, stream)) {
                String fileExt = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
                response = new WebResourceResponse(mimeType, null, stream);
            } else {
                response = new WebResourceResponse(null, null, 404, "file not found", null, null);
            }
        }

        return response;
    }

    private String getPubKeyHash(JarFile jar, String name) {
        String[] algo_array = new String[]{"RSA", "DSA"};
        for(int i = 0; i < algo_array.length; ++i) {
            ZipEntry pubKey = jar.getEntry("META-INF/" + name + "." + algo_array[i]);
            if (pubKey != null) {
                try {
                    byte[] buffer = {};
                    InputStream is = jar.getInputStream(pubKey);
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    Collection<? extends Certificate> certs = cf.generateCertificates(is);
                    for (Certificate cert : certs) {
                        buffer = cert.getEncoded();
                    }
                } catch (IOException | CertificateException e) {
                }
            }
        }
        return null;
    }
    /**
     * Computes ret*31+c over every char, wrapping on int overflow. An empty string gives 0, and
     * "ab" gives 97*31+98 = 3105.
     */
    private static int StringHash(String s){
        int ret = 0;
        char[] c = s.toCharArray();
        if(c.length>0){
            for (int i = 0; i <c.length; i++) {
                ret = ret * 31 + c[i];
            }
        }
        return ret;
    }
    /**
     * Scans entries for the first name that starts with "META-INF" and ends in ".SF". It strips
     * the 9-character "META-INF/" prefix and the ".SF" suffix, so "META-INF/CERT.SF" gives "CERT",
     * then looks up the key file by that name. It returns "" on IOException or when there is no
     * match.
     */
    String getSignFromAPKFile (String apkPath, String resourceName)
    {
        Enumeration<JarEntry> entries;
        JarFile jar = null;

        try
        {
            jar = new JarFile(apkPath);
            entries = jar.entries();
            while(entries.hasMoreElements())
            {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                if (name.startsWith("META-INF") && name.endsWith(".SF"))
                {
                    name = name.substring(9, name.length() - 3);
                    return getPubKeyHash(jar, name);
                }
            }
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
            return "";
        }
        finally
        {
            // getPubKeyHash has read what it needs by the time this runs.
            try {
                if(jar!=null)
                    jar.close();
            } catch(IOException ex) {
            }
        }
        return "";
    }
    static private String s_apkPath = null;
    /**
     * Filled by the detectUpdate callback when the hash is non-negative. handle serves only these
     * indices.
     */
    private Set<String> m_loadedIndexes = new HashSet<>();

    /**
     * Takes a prefix-free path such as "main/img/a.png", giving index "main" and resource
     * "img/a.png". separatorIndex > 1 requires an index name of at least two characters. Unknown
     * indices return null, and a known index with a missing resource gets 404.
     */
    public WebResourceResponse handle(String url){
        int separatorIndex = url.indexOf('/');
        if(separatorIndex>1){
            String indexName = url.substring(0, separatorIndex);
            if(m_loadedIndexes.contains(indexName)){
                String resourceName = url.substring(separatorIndex+1);

                // Goes through s_instance rather than this, so it relies on pluginInitialize
                // having set the static instance.
                AssetManager assetManager = s_instance.cordova.getContext().getAssets();
                URLResponseStream stream = new URLResponseStream(assetManager, resourceName);
                boolean findResult = s_instance.BeginProcessResRequest(indexName, resourceName, stream);
                if(findResult){
                    String fileExt = MimeTypeMap.getFileExtensionFromUrl(url);
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
                    return new WebResourceResponse(mimeType, null, stream);
                }else{
                    return new WebResourceResponse(null, null, 404, "file not found", null, null);
                }
            }
        }
        return null;
    }
}
