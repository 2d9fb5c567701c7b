/*
 * Tests the module's BLE scan against Robolectric's LE scanner shadow. It covers results,
 * filtering by service UUID, failures, a restart after a refused registration, and the runtime
 * permission flow. Tests switch location on or off, grant or withhold permissions, then drive the
 * registered ScanCallback directly with built advertisements or failure codes. radioCallback
 * asserts exactly one registered callback, so each use also proves that no second scan was
 * registered. stop runs after every test so no scan stays registered.
 */
package com.melvelin.uniplugin_btnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private static final String FDB3 = "0000fdb3-0000-1000-8000-00805f9b34fb";
    // flags, service UUID 0xFDB3, manufacturer 0x03AB with data 01 02 03
    private static final byte[] EARBUDS = {2, 1, 6, 3, 3, (byte) 0xB3, (byte) 0xFD, 6, (byte) 0xFF, (byte) 0xAB, 3, 1, 2, 3};
    // manufacturer 0x004C with data AA, no service UUID
    private static final byte[] OTHER = {4, (byte) 0xFF, 0x4C, 0, (byte) 0xAA};

    private BluetoothNotifyModule module;

    /**
     * GPS and network are switched together, so location is either fully on or fully off.
     */
    private void locationOn(boolean on) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    private ShadowBluetoothLeScanner radio() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    private ScanCallback radioCallback() {
        // Exactly one scan must be registered; a duplicate registration fails here.
        assertEquals(1, radio().getScanCallbacks().size());
        return radio().getScanCallbacks().iterator().next();
    }

    @After
    public void stopScan() {
        if (module != null) {
            module.stop();
        }
    }

    @Test
    public void scanWithLocationOffAnswersMinusTwo() {
        locationOn(false);
        module = Page.load();
        Page page = new Page();

        // A null filter is passed; with location off the module must answer code -2.
        module.scan(null, page);

        assertEquals("{\"code\":-2}", page.await("code"));
    }

    @Test
    public void advertisementReachesThePageAndStopEndsTheScan() throws Exception {
        Page.grantAll();
        locationOn(true);
        module = Page.load();
        Page page = new Page();

        module.scan(FDB3, page);
        // OTHER carries no 0xFDB3 service UUID, so the filter must drop it and only EARBUDS
        // produces a payload.
        radioCallback().onScanResult(1, Page.advert("11:22:33:44:55:66", OTHER));
        radioCallback().onScanResult(1, Page.advert("AA:BB:CC:DD:EE:FF", EARBUDS));

        JSONObject result = new JSONObject(page.await("AA:BB:CC:DD:EE:FF"));
        assertEquals(0, result.getInt("code"));
        // -60 is the RSSI that Page.advert builds every result with.
        assertEquals(-60, result.getInt("RSSI"));
        // advertisData is the manufacturer field as recorded: the id 0x03AB in little-endian order
        // (AB 03), followed by its data 01 02 03.
        assertEquals("AB03010203", result.getString("advertisData"));
        // advertisDataAll keys each manufacturer by its id in decimal; 0x03AB is 939.
        assertEquals("010203", result.getJSONObject("advertisDataAll").getString("939"));
        assertEquals(FDB3, result.getJSONArray("advertisServiceUUIDs").getString(0));
        assertEquals(1, page.payloads.size());

        module.stop();
        assertTrue(radio().getScanCallbacks().isEmpty());
    }

    @Test
    public void scanFailureOtherThanRegistrationReachesThePage() {
        Page.grantAll();
        locationOn(true);
        module = Page.load();
        Page page = new Page();

        module.scan(null, page);
        // A failure other than a refused registration is passed on as the failure constant itself;
        // SCAN_FAILED_INTERNAL_ERROR is 3.
        radioCallback().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);

        assertEquals("{\"code\":3}", page.await("code"));
    }

    @Test
    public void aScanRefusedRegistrationRestartsOnceBluetoothIsBackOn() {
        Page.grantAll();
        locationOn(true);
        module = Page.load();
        Page page = new Page();
        module.rigisterBTReceiver(page);
        module.scan(null, page);
        ScanCallback failed = radioCallback();

        // A refused registration must make the module turn Bluetooth off, as the state check after
        // the looper runs shows.
        failed.onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BluetoothAdapter.STATE_OFF, BluetoothAdapter.getDefaultAdapter().getState());
        // Lets any delayed work due within three seconds run before the adapter is announced as on
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();

        // A different ScanCallback instance means a fresh scan was started after Bluetooth came
        // back.
        assertNotSame("a new scan runs", failed, radioCallback());
    }

    @Test
    public void missingPermissionIsRequestedThenDenialOrGrantAnswers() {
        // Bluetooth is on but no permission is granted, so scan must ask for permissions instead
        // of scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        locationOn(true);
        module = Page.load();
        Page page = new Page();

        module.scan(null, page);

        assertTrue(radio().getScanCallbacks().isEmpty());
        String[] asked = shadowOf((android.app.Activity) module.mUniSDKInstance.getContext())
                .getLastRequestedPermission().requestedPermissions;
        // Four permissions are requested. The result below denies the third, and the answer names
        // BLUETOOTH_SCAN, so that is the third one asked for.
        assertEquals(4, asked.length);

        int[] denied = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
        module.onRequestPermissionsResult(101, asked, denied);
        assertEquals("{\"code\":-1,\"permissions\":[\"" + Manifest.permission.BLUETOOTH_SCAN + "\"]}", page.await("code"));

        Page.grantAll();
        // A zero-filled array marks every result as PERMISSION_GRANTED, which is 0; with the
        // permissions now granted, the scan must start.
        module.onRequestPermissionsResult(101, asked, new int[4]);
        Page.settle();
        assertFalse(radio().getScanCallbacks().isEmpty());
    }
}
