package com.evrivio.app;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The launcher activity: the Cordova host, which reads res/xml/config.xml, creates the plugins and
 * loads the launch URL.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
