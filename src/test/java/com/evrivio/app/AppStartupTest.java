/*
 * Launches the whole app under Robolectric and checks two things: the Application class is the
 * analytics one, and Cordova created each plugin listed in config.xml under its service name.
 */
package com.evrivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.evrivio.resproxy.ResProxy;
import com.evrivio.sdanalytics.ACRAApplication;
import com.evrivio.sdanalytics.CordovaAnalytics;
import com.evrivio.start.RunningApp;
import com.evrivio.talkingdata.TalkingdataCordova;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lantanix.googleplay.GooglePlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartupTest {
    @Test
    public void cordovaCreatesThePluginsOfConfigXml() throws Exception {
        RunningApp app = RunningApp.launch();

        // RuntimeEnvironment.getApplication is the Application instance that Robolectric created
        // from the manifest.
        assertTrue(RuntimeEnvironment.getApplication() instanceof ACRAApplication);
        // CordovaAnalytics is loaded at start: it counted this launch before any call.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app.activity).getInt("xd.lobby.launchcount", 0));
        // getPlugin looks each plugin up by its service name, and each one must also be of the
        // expected class.
        assertTrue(app.pluginManager.getPlugin("CordovaAnalytics") instanceof CordovaAnalytics);
        assertTrue(app.pluginManager.getPlugin("ResProxy") instanceof ResProxy);
        assertTrue(app.pluginManager.getPlugin("TalkingdataCordova") instanceof TalkingdataCordova);
        assertTrue(app.pluginManager.getPlugin("GooglePlay") instanceof GooglePlay);
    }
}
