/*
 * Drives the module's BLE link against Robolectric's simulated Bluetooth stack, with the test
 * acting as the device. connect() registers message and state listeners and starts a connection.
 * It then gives the newest GATT client for the address a primary service with a write and a notify
 * characteristic, and raises the connection. The tests send hex strings, push notifications
 * through the module's GATT callback, disconnect, and run a firmware upgrade from a temporary
 * file. Every answer is read from a Page callback whose await loops the main looper, so
 * asynchronous replies arrive before the assertions run.
 */
package com.melvelin.uniplugin_btnotify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;

import com.jieli.ble.BleManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JLBleTest {
    private static final String EARBUDS = "AA:BB:CC:DD:EE:41";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BluetoothNotifyModule module;
    private final Page messages = new Page();
    private final Page states = new Page();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notification;

    /** The module connected to a JieLi device that offers the write and notification characteristics. */
    private void connect() {
        Page.grantAll();
        module = Page.load();
        module.registerJLListener(messages, states);
        Page connected = new Page();
        module.connectJLBle(EARBUDS, connected);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(EARBUDS);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The module's connect call created a GATT client for this address; the last one in the
        // shadow's list is that client, and every later simulated event is raised on it.
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(BleManager.BLE_UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleManager.BLE_UUID_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notification = new BluetoothGattCharacteristic(BleManager.BLE_UUID_NOTIFICATION,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The standard Client Characteristic Configuration descriptor, the one a client writes to
        // turn notifications on.
        notification.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notification);
        shadowOf(gatt).addDiscoverableService(service);

        // The service is added before the connection is raised, so it is already discoverable when
        // the connection event arrives.
        shadowOf(gatt).notifyConnection(EARBUDS);
        String up = "{\"code\":1,\"device\":\"" + EARBUDS + "\"}";
        // Both the per-call callback and the registered state listener must carry code 1 with the
        // device address.
        assertEquals(up, connected.await("code"));
        assertEquals(up, states.await("code"));
    }

    private void notifyValue(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        // Calls the module's own GATT callback directly, as the stack does when a notified value
        // arrives. The value is set first because this callback form carries it in the
        // characteristic.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    @Test
    public void connectSendNotifyAndDisconnect() {
        connect();

        Page written = new Page();
        module.sendJLBleData(EARBUDS, "0A0B", written);
        assertEquals("{\"code\":0,\"device\":\"" + EARBUDS + "\",\"data\":\"0A0B\"}", written.await("data"));
        assertArrayEquals(new byte[]{0x0A, 0x0B}, shadowOf(gatt).getLatestWrittenBytes());
        // From here on, the shadow refuses every characteristic write, so the next send must
        // answer code -1 with its data echoed.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        Page refused = new Page();
        module.sendJLBleData(EARBUDS, "0D", refused);
        assertEquals("{\"code\":-1,\"device\":\"" + EARBUDS + "\",\"data\":\"0D\"}", refused.await("data"));

        // A change on the write characteristic must not reach the message listener; only the
        // notify characteristic's 01 02 does, as the size check confirms.
        notifyValue(gatt.getService(BleManager.BLE_UUID_SERVICE).getCharacteristic(BleManager.BLE_UUID_WRITE), new byte[]{0x77});
        notifyValue(notification, new byte[]{0x01, 0x02});
        assertEquals("{\"code\":1,\"device\":\"" + EARBUDS + "\",\"data\":\"0102\"}", messages.await("0102"));
        assertEquals("the write characteristic is ignored", 1, messages.payloads.size());

        module.disconnectJLBle(EARBUDS);
        assertEquals("{\"code\":0,\"device\":\"" + EARBUDS + "\"}", states.await("\"code\":0"));
        Page late = new Page();
        module.sendJLBleData(EARBUDS, "0C", late);
        // settle gives any stray answer time to arrive; a send after disconnect must produce none.
        Page.settle();
        assertTrue(late.payloads.isEmpty());
    }

    @Test
    public void failedConnectGivesCodeZero() {
        Page.grantAll();
        module = Page.load();
        Page connected = new Page();
        module.connectJLBle("AA:BB:CC:DD:EE:42", connected);

        // A disconnected state with a non-zero status right after the attempt must make the
        // connect callback answer code 0.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:42"))
                .simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);

        assertEquals("{\"code\":0,\"device\":\"AA:BB:CC:DD:EE:42\"}", connected.await("code"));
    }

    @Test
    public void otaSendsTheFirmwareAndReportsProgress() throws Exception {
        connect();
        byte[] firmware = new byte[50];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) i;
        }
        File file = folder.newFile("firmware.ufw");
        Files.write(file.toPath(), firmware);
        Page ota = new Page();

        module.jLDeviceStartOta(EARBUDS, file.getPath(), ota);

        ota.await("\"progress\":-1");
        // The expected steps fit 20-byte writes: 20/50 gives 40, 40/50 gives 80, and the last 10
        // bytes reach 100. A final code 0 with progress -1 ends the run.
        assertEquals(Arrays.asList("{\"code\":1,\"progress\":40}", "{\"code\":1,\"progress\":80}",
                "{\"code\":1,\"progress\":100}", "{\"code\":0,\"progress\":-1}"), ota.payloads);
        // The final write must be bytes 40 to 49, the tail of the image.
        assertArrayEquals(Arrays.copyOfRange(firmware, 40, 50), shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void otaWithoutTheFirmwareFileFails() {
        connect();
        Page ota = new Page();

        // The path lies in the temporary folder, but no file is created there, so the upgrade must
        // answer code -1 with progress -1.
        module.jLDeviceStartOta(EARBUDS, new File(folder.getRoot(), "missing.ufw").getPath(), ota);

        assertEquals("{\"code\":-1,\"progress\":-1}", ota.await("progress"));
    }
}
