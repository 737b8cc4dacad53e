package com.evrivio.resproxy;

import android.content.res.AssetManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The body of one resource response. The native side tells it where the data lies through
 * setSource: a file path, or an asset under the "file:///android_asset/" prefix.
 */
public class URLResponseStream extends InputStream {
    static final String ASSET_PREFIX = "file:///android_asset/";

    private final AssetManager m_assetManager;
    private final String m_resourceName;
    private InputStream m_source = null;

    public URLResponseStream(AssetManager assetManager, String resourceName) {
        m_assetManager = assetManager;
        m_resourceName = resourceName;
    }

    /**
     * Called from native code. Returns false, keeping the earlier source, when the location can't
     * be opened.
     */
    boolean setSource(String location) {
        InputStream source;
        try {
            if (location.startsWith(ASSET_PREFIX)) {
                source = m_assetManager.open(location.substring(ASSET_PREFIX.length()));
            } else {
                source = new FileInputStream(location);
            }
        } catch (IOException e) {
            return false;
        }
        if (m_source != null) {
            try {
                m_source.close();
            } catch (IOException ignored) {
            }
        }
        m_source = source;
        return true;
    }

    private InputStream source() throws IOException {
        if (m_source == null) {
            throw new FileNotFoundException("no data for " + m_resourceName);
        }
        return m_source;
    }

    @Override
    public int read() throws IOException {
        return source().read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return source().read(b, off, len);
    }

    @Override
    public int available() throws IOException {
        return source().available();
    }

    @Override
    public void close() throws IOException {
        if (m_source != null) {
            m_source.close();
        }
    }
}
