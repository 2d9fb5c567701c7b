/*
 * Robolectric test of the background BLE scan. Starting it registers one PendingIntent scan, a
 * matching advert posts notification 1 only the first time, and stopping removes the scan.
 */
package com.meizu.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.melvelin.uniplugin_btnotify.Page;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundScanTest {
    // manufacturer ABDevice.MANUFACTURER_ID (939 = 0x03AB), no advertise flags
    private static final byte[] BEACON = {6, (byte) 0xFF, (byte) 0xAB, 3, 1, 2, 3};

    private final Context app = RuntimeEnvironment.getApplication();

    /** The radio reports a result to the PendingIntent the background scan registered. */
    private void report(PendingIntent radioIntent) throws Exception {
        // Builds the batch the radio would deliver: callback type 1 and one scan result carrying
        // BEACON for a single address.
        Intent results = new Intent()
                .putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, 1)
                .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
                        new ArrayList<>(Collections.singletonList(Page.advert("AA:BB:CC:DD:EE:10", BEACON))));
        radioIntent.send(app, 0, results);
        // The broadcast is handled on the main looper, so idling it lets the receiver finish
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void beaconPostsThePopupNotificationOnceAndStopEndsTheScan() throws Exception {
        Page.grantAll();
        ShadowBluetoothLeScanner radio = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The second argument is null, and the scan still starts, as the next assert shows.
        BleScanManager.startScanBackground(app, null);
        assertEquals(1, radio.getActiveScans().size());
        PendingIntent radioIntent = radio.getActiveScans().get(0).pendingIntent();
        assertNotNull(radioIntent);
        // FLAG_NO_CREATE only looks up the PendingIntent that startScanBackground made for
        // PodDeviceReceiver; it creates none.
        PendingIntent ours = PendingIntent.getBroadcast(app, 0, new Intent(app, PodDeviceReceiver.class)
                .setAction(PodDeviceReceiver.ACTION), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertTrue("Android 12 wants the mutability stated", (shadowOf(ours).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);

        report(radioIntent);
        // The first result posts the popup under id 1.
        assertNotNull(shadowOf(notifications).getNotification(1));
        notifications.cancel(1);
        // After the cancel, the same device reported again posts nothing, so the popup appears
        // once.
        report(radioIntent);
        assertNull(shadowOf(notifications).getNotification(1));

        BleScanManager.stopScanBackground(app);
        // stopScanBackground unregisters the scan from the radio.
        assertTrue(radio.getActiveScans().isEmpty());
    }
}
