/*
 * Robolectric tests that drive the TalkingdataCordova plugin through a launched app. They check
 * the status of each action's first result and count the lines logged under the TalkingDataSDK
 * tag. Together they show that onLogin reports a registration only the first time an account id is
 * seen, and reports a login on every call.
 */
package com.evrivio.talkingdata;

import static org.junit.Assert.assertEquals;

import com.evrivio.start.RunningApp;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TalkingdataCordovaTest {
    private RunningApp mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RunningApp.launch();
    }

    private int call(String action, String args) {
        List<PluginResult> results = mApp.await(mApp.exec("TalkingdataCordova", action, args), 5000);
        // Only the first result is read and compared by ordinal, because getStatus returns the
        // enum's ordinal as an int.
        return results.get(0).getStatus();
    }

    private static long reported(String prefix) {
        // ShadowLog keeps every log line since the test began, so counts accumulate: two onLogin
        // calls for p1 give 2.
        return ShadowLog.getLogsForTag("TalkingDataSDK").stream().filter(item -> item.msg.startsWith(prefix)).count();
    }

    @Test
    public void eachActionAnswersAndReports() {
        int ok = PluginResult.Status.OK.ordinal();
        assertEquals(ok, call("init", "[]"));
        assertEquals(ok, call("onPay", "[\"order1\", 0.99, \"USD\", \"googleplay\"]"));
        assertEquals(ok, call("onConsume", "[10, \"coins\"]"));
        assertEquals(ok, call("onEvent", "[\"level_up\", {\"level\": \"2\"}]"));
        // The event's arguments carry no number, yet the report shows 0.0 between the name and the
        // parameter map.
        assertEquals(1, reported("onEvent level_up 0.0 {level=2}"));
        // An unknown action is answered with INVALID_ACTION, not ERROR.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), call("none", "[]"));
    }

    @Test
    public void anAccountIsRegisteredOncePerDeviceAndLogsInEachTime() {
        String login = "[{\"accountId\": \"p1\", \"accountName\": \"Player One\"}]";
        assertEquals(PluginResult.Status.OK.ordinal(), call("onLogin", login));
        assertEquals(PluginResult.Status.OK.ordinal(), call("onLogin", login));
        assertEquals(1, reported("onRegister p1 {name=Player One}"));
        assertEquals(2, reported("onLogin p1"));
        call("onLogin", "[{\"accountId\": \"p2\", \"accountName\": \"p2\"}]");
        // Here accountName equals accountId, and the registration is reported with name=null.
        assertEquals(1, reported("onRegister p2 {name=null}"));
    }
}
