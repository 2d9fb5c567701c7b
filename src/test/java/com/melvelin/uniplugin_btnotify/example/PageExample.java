/*
 * Builds a Robolectric Activity and grants it location and Bluetooth permissions. Turns on GPS and
 * the default Bluetooth adapter. Wraps the Activity in a UniSDKInstance, sets that on the module
 * and calls initialize before the page-facing methods. The main looper is idled at the end so work
 * posted to the UI thread gets to run.
 */
package com.melvelin.uniplugin_btnotify.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.melvelin.uniplugin_btnotify.BluetoothNotifyModule;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the host's part: an Activity as the page's context, the SDK instance around it and the
 * module, then the calls a page makes first. Every payload the module hands back is printed.
 * Run: mvn -B test -Dtest=PageExample
 */
@RunWith(RobolectricTestRunner.class)
public class PageExample {

    /**
     * Both callback methods print the same line, so a one-time answer looks like a repeated one.
     * The name prefix shows which call answered.
     */
    static UniJSCallback printer(String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(name + " <- " + data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println(name + " <- " + data);
            }
        };
    }

    @Test
    public void page() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Granted on the shadow Application before the module is built, so a permission check
        // through this context reports them as granted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        BluetoothNotifyModule module = new BluetoothNotifyModule();
        // Set before initialize() and before any page call, the same order the host keeps.
        module.mUniSDKInstance = new UniSDKInstance(activity);
        module.initialize();

        System.out.println("isHarmonyOS <- " + module.isHarmonyOS());
        module.rigisterBTReceiver(printer("rigisterBTReceiver"));
        module.scan("", printer("scan"));
        module.checkDeviceIsConnected("00:11:22:33:44:55", printer("checkDeviceIsConnected"));
        module.verifyAccessoryData("001122334455", "00112233445566778899AABBCCDDEEFF", printer("verifyAccessoryData"));
        module.getHidDeviceList(printer("getHidDeviceList"));
        module.stop();
        // runOnUiThread only posts to a main-looper Handler, and Robolectric holds posted work
        // until the looper is idled. Without this line, answers sent that way would never print.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
