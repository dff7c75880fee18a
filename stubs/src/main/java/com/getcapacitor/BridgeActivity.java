/*
 * Stand-in for Capacitor's BridgeActivity, whose library needs AndroidX that no reachable registry
 * serves. It is a plain Activity: the bridge and its WebView are not rebuilt, and MainActivity
 * inherits onCreate from here.
 */
package com.getcapacitor;

import android.app.Activity;

public class BridgeActivity extends Activity {
}
