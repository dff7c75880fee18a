/*
 * Starts the app's Capacitor bridge activity with crash reporting installed before the bridge is
 * built, then keeps the screen on while the activity is shown.
 */
package com.beltefen.courtboard;

import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

import ru.zenrilio.crash.FleetCrash;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Учёт падений ставится до создания моста
        FleetCrash.install(this, "courtboard", true);
        super.onCreate(savedInstanceState);
        // Держим экран включённым
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
