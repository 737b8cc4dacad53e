/*
 * A Cordova plugin that turns JavaScript bridge calls into TalkingData SDK calls. `execute` picks
 * a private handler by action name, and each handler reports success through the shared
 * `CallbackContext`. Login goes through a per-device record in SharedPreferences, so that
 * registration is reported just once for each account ID. `init`, `onPay` and `onConsume` report
 * success without calling the SDK.
 */
package com.evrivio.talkingdata;

import android.content.Context;
import android.content.SharedPreferences;

import com.tendcloud.tenddata.TalkingDataProfile;
import com.tendcloud.tenddata.TalkingDataSDK;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalkingdataCordova extends CordovaPlugin {

  private static final String TAG = "TalkingdataCordova";

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
  }

  @Override
  public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
    // Each known action returns true after its handler runs, and any other name returns false. A
    // JSONException thrown by a handler's argument reads leaves `execute` before success is
    // reported.
    if (action.equals("init")) {
      Init(args, callbackContext);
      return true;
    } else if (action.equals("onLogin")) {
      onLogin(args, callbackContext);
      return true;
    } else if (action.equals("onPay")) {
      onPay(args, callbackContext);
      return true;
    } else if (action.equals("onConsume")) {
      onConsume(args, callbackContext);
      return true;
    } else if (action.equals("onEvent")) {
      onEvent(args, callbackContext);
      return true;
    }
    return false;
  }

  private void Init(JSONArray args, final CallbackContext callbackContext) throws JSONException {
    callbackContext.success();
  }

  private void onLogin(JSONArray args, final CallbackContext callbackContext) throws JSONException {
    // The first argument must be an object holding both `accountId` and `accountName`; if either
    // is missing, `getString` throws before any SDK call.
    final JSONObject accountInfo = args.getJSONObject(0);
    String accountID = accountInfo.getString("accountId");
    String accountName = accountInfo.getString("accountName");

    TalkingDataProfile profile = TalkingDataProfile.createProfile();
    // The name is set only when it differs from the ID, so an ID "u1" with the name "u1" leaves
    // the profile unnamed.
    if (!accountName.equals(accountID)) {
      profile.setName(accountName);
    }

    // The helper checks the flag and also sets it, so a second login with the same ID skips
    // `onRegister` and only calls `onLogin`.
    if (isAccountFirstAppear(accountID)) {
      TalkingDataSDK.onRegister(accountID, profile, null);
    }
    TalkingDataSDK.onLogin(accountID, profile);
    callbackContext.success();
  }

  // Check if account has been first appear in this device
  private boolean isAccountFirstAppear(String accountID) {
    SharedPreferences prefs = cordova.getContext().getSharedPreferences("lantanix_tdsdk_reported_account_ids", Context.MODE_PRIVATE);
    // Each account ID is its own boolean key, defaulting to false, so true comes back only the
    // first time an ID is seen while the app's stored data lasts.
    boolean isRegistered = prefs.getBoolean(accountID, false);
    if (isRegistered) {
      return false;
    }
    prefs.edit().putBoolean(accountID, true).apply();
    return true;
  }

  private void onConsume(JSONArray args, final CallbackContext callbackContext) throws JSONException {
    Double price = args.getDouble(0);
    String currencyType = args.getString(1);
    callbackContext.success();
  }

  private void onPay(JSONArray args, final CallbackContext callbackContext) throws JSONException {
    String orderID = args.getString(0);
    Double price = args.getDouble(1);
    String currencyType = args.getString(2);
    String paymentType = args.getString(3);
    callbackContext.success();
  }

  private void onEvent(JSONArray args, final CallbackContext callbackContext) throws JSONException {
    String eventId = args.getString(0);
    JSONObject data = args.getJSONObject(1);
    Map<String, Object> parameters = new HashMap<>();
    Iterator<String> it = data.keys();
    while (it.hasNext()) {
      String key = it.next();
      // `getString` turns non-string values into text, so a number 3 becomes "3" and every
      // parameter reaches the SDK as a String.
      String value = data.getString(key);
      parameters.put(key, value);
    }
    TalkingDataSDK.onEvent(cordova.getContext(), eventId, 0, parameters);
    callbackContext.success();
  }
}
