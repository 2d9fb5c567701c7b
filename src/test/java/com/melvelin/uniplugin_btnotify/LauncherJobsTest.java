/*
 * Covers the module's broadcast-driven jobs: Bluetooth link and bond tracking, A2DP connection
 * after bonding, and USB attach and detach. It also covers the persistent notification, accessory
 * data checks, a platform check and dismiss. Each test loads a fresh module through Page.load,
 * sends system broadcasts or calls module methods, and reads the results from Page callbacks. The
 * A2dpPeer shadow replaces BluetoothA2dp.connect so the test can see which devices the module asks
 * the profile to connect. Its list is static, so all tests share it and it has to be cleared
 * before use.
 */
package com.melvelin.uniplugin_btnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.alibaba.fastjson.JSONObject;
import com.galvozo.devicemanager.bluetooth.BluetoothSppService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LauncherJobsTest.A2dpPeer.class)
public class LauncherJobsTest {
    /** The A2DP service, which records the devices it is asked to connect. */
    @Implements(BluetoothA2dp.class)
    public static class A2dpPeer extends ShadowBluetoothA2dp {
        /**
         * Static so the test can read it without reaching the shadow instance. For the same reason
         * it outlives a single test.
         */
        static final List<BluetoothDevice> connects = new CopyOnWriteArrayList<>();

        @Implementation
        protected boolean connect(BluetoothDevice device) {
            connects.add(device);
            // Reports success so the module sees its connect request as accepted.
            return true;
        }
    }

    private static final String EARBUDS = "AA:BB:CC:DD:EE:01";

    private final Context app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    private Intent deviceIntent(String action, BluetoothDevice device) {
        return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void bluetoothLinksReachThePageAndAreTracked() {
        Page.grantAll();
        BluetoothDevice earbuds = adapter.getRemoteDevice(EARBUDS);
        BluetoothDevice headset = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        // The A2DP proxy the module obtains already lists the headset as connected, so registering
        // the receiver alone must report it.
        shadowOf(a2dp).addDevice(headset, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        BluetoothNotifyModule module = Page.load();
        Page page = new Page();

        module.rigisterBTReceiver(page);
        page.await("\"state\":1,\"info\":\"connected\",\"deviceId\":\"AA:BB:CC:DD:EE:02\"");
        // Loading connected devices again must not repeat the headset; the payload count stays at
        // 1.
        module.loadConnectedDevices();
        Page.settle();
        assertEquals("the proxy's device is reported once", 1, page.payloads.size());

        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, earbuds)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        // A bonded state change is reported as state 2 with info bond.
        assertEquals("{\"code\":0,\"state\":2,\"info\":\"bond\",\"deviceId\":\"" + EARBUDS + "\"}", page.await("bond"));
        app.sendBroadcast(deviceIntent(BluetoothDevice.ACTION_ACL_CONNECTED, earbuds));
        page.await("\"state\":1,\"info\":\"connected\",\"deviceId\":\"" + EARBUDS + "\"");

        Page answer = new Page();
        // Both answers go to the same callback in call order: "1" for the address just seen
        // connecting and "0" for one never seen.
        module.checkDeviceIsConnected(EARBUDS, answer);
        module.checkDeviceIsConnected("AA:BB:CC:DD:EE:03", answer);
        assertEquals(Arrays.asList("1", "0"), answer.payloads);

        app.sendBroadcast(deviceIntent(BluetoothDevice.ACTION_ACL_DISCONNECTED, earbuds));
        page.await("\"state\":0,\"info\":\"disconnected\",\"deviceId\":\"" + EARBUDS + "\"");
        Page after = new Page();
        module.checkDeviceIsConnected(EARBUDS, after);
        // After the ACL disconnect broadcast, the address is no longer tracked.
        assertEquals("0", after.payloads.get(0));
    }

    @Test
    public void createBondBondsANewDeviceThenConnectsItAndRemoveBondUnpairsIt() {
        Page.grantAll();
        BluetoothDevice earbuds = adapter.getRemoteDevice(EARBUDS);
        ShadowBluetoothDevice shadow = shadowOf(earbuds);
        // The shadow's createBond then succeeds and moves the device to BOND_BONDED.
        shadow.setCreatedBond(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(earbuds));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
        BluetoothNotifyModule module = Page.load();
        A2dpPeer.connects.clear();

        module.createBond(EARBUDS);
        assertEquals(BluetoothDevice.BOND_BONDED, earbuds.getBondState());
        // The first call only bonds; no A2DP connect is requested.
        assertTrue(A2dpPeer.connects.isEmpty());
        // Called again on a device that is already bonded, createBond must ask A2DP to connect it.
        // That request may come on a later looper turn, hence settle.
        module.createBond(EARBUDS);
        Page.settle();
        assertEquals(Collections.singletonList(earbuds), A2dpPeer.connects);

        module.removeBondDevice(EARBUDS);
        assertEquals(BluetoothDevice.BOND_NONE, earbuds.getBondState());
    }

    @Test
    public void usbAttachAndDetachReachThePage() {
        BluetoothNotifyModule module = Page.load();
        Page page = new Page();
        UsbDevice usb = Page.usbDevice(0x1234, 0x5678);

        module.rigisterUsbReceiver(page);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usb));
        // vid 0x1234 and pid 0x5678 appear in decimal as 4660 and 22136.
        assertEquals("{\"code\":0,\"state\":1,\"info\":\"connected\",\"vid\":4660,\"pid\":22136}", page.await("connected"));
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usb));
        assertEquals("{\"code\":0,\"state\":0,\"info\":\"disconnected\",\"vid\":4660,\"pid\":22136}", page.await("disconnected"));
    }

    @Test
    public void showPostsTheLauncherNotificationAndHideRemovesIt() {
        BluetoothNotifyModule module = Page.load();
        JSONObject content = new JSONObject();
        content.put("title", "My earbuds");
        content.put("content", "Ready");

        module.show(content, new Page());
        // show posts under id 8002; a custom content view and the ongoing flag are expected.
        Notification posted = shadowOf(notifications()).getNotification(8002);
        assertNotNull(posted);
        assertNotNull(posted.contentView);
        assertTrue((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        module.hide();
        assertNull(shadowOf(notifications()).getNotification(8002));
    }

    @Test
    public void accessoryCheckRefusesWrongLengthAndUnverifiedData() {
        BluetoothNotifyModule module = Page.load();
        Page page = new Page();

        // Hex strings of 2 and 6 bytes, each checked against a 16-byte second value, both answer
        // "0", with one payload per call.
        module.verifyAccessoryData("0011", "00112233445566778899AABBCCDDEEFF", page);
        module.verifyAccessoryData("001122334455", "00112233445566778899AABBCCDDEEFF", page);

        assertEquals(Arrays.asList("0", "0"), page.payloads);
    }

    @Test
    public void isHarmonyOsIsFalseOnAPhoneWithoutBuildEx() {
        // Under Robolectric this check must answer false.
        assertFalse(Page.load().isHarmonyOS());
    }

    @Test
    public void dismissRemovesTheNotificationAndReleasesSppDevices() throws Exception {
        Page.grantAll();
        BluetoothNotifyModule module = Page.load();
        Page state = new Page();
        module.registerSppListener(new Page(), state);
        module.connectSpp(EARBUDS, new Page());
        // The SPP link is confirmed through the state listener before dismiss, so dismiss has a
        // live link and a posted notification to release.
        state.await("\"code\":1");
        module.show(new JSONObject(), new Page());

        module.dismiss();

        assertNull(shadowOf(notifications()).getNotification(8002));
        // The socket handed out for the same address and SPP UUID is the link the module opened;
        // after dismiss it must be closed.
        BluetoothSocket socket = adapter.getRemoteDevice(EARBUDS).createRfcommSocketToServiceRecord(BluetoothSppService.SPP_UUID);
        assertFalse(socket.isConnected());
        state.await("\"code\":0");
        // A module that never ran initialize but has an SDK instance must still get through
        // dismiss; the test fails if that call throws.
        BluetoothNotifyModule uninitialized = new BluetoothNotifyModule();
        uninitialized.mUniSDKInstance = module.mUniSDKInstance;
        uninitialized.dismiss();
    }
}
