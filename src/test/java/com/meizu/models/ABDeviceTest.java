/*
 * Robolectric tests of ABDevice over a simulated SPP socket and of the two beacon classes. Each
 * test builds a device from an unencrypted beacon whose flags byte it chooses. It collects auth
 * results, received data and disconnects in a queue from whatever thread delivers them, and drives
 * the classic link through the shadow socket's pipes. The tests cover the no-auth path, the auth
 * exchange with a refused response, parcelling, and beacon field parsing.
 */
package com.meizu.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;

import com.galvozo.devicemanager.bluetooth.BluetoothSppService;
import com.galvozo.devicemanager.models.DeviceBeacon;
import com.galvozo.devicemanager.models.EncryptedBeacon;
import com.galvozo.devicemanager.models.UnencryptedBeacon;
import com.melvelin.uniplugin_btnotify.Page;

import java.io.DataInputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class ABDeviceTest {
    /**
     * Matches the six address bytes inside beacon, so the classic device ABDevice links to has
     * this address.
     */
    private static final String CLASSIC = "AA:BB:CC:DD:EE:31";

    /** Version 2, product 0x1234, classic address, flags, then left 0xE4, right 0x32, case 0x80. */
    private static byte[] beacon(int flags) {
        return new byte[]{0x12, 0x34, 0x12, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, 0x31,
                (byte) flags, (byte) 0xE4, 0x32, (byte) 0x80};
    }

    /**
     * Callbacks arrive on other threads; the queue hands them to the test thread in order.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    /**
     * The thread that delivered the auth result, kept to check that release ends it.
     */
    private volatile Thread callbackThread;

    private ABDevice device(int flags) {
        Page.grantAll();
        BluetoothDevice ble = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");
        // The BLE address differs from CLASSIC; the SPP link goes to the classic address carried
        // in the beacon.
        ABDevice device = new ABDevice(ble, new UnencryptedBeacon(beacon(flags)));
        device.setConnectionStateCallback(new ABDevice.ConnectionStateCallback() {
            @Override
            public void onReceiveAuthResult(ABDevice abDevice, boolean result) {
                callbackThread = Thread.currentThread();
                events.add(result);
            }

            @Override
            public void onDisconnected() {
                events.add("disconnected");
            }
        });
        device.setDataDelegate(new ABDevice.DataDelegate() {
            @Override
            public void onReceiveData(byte[] data) {
                events.add(data);
            }

            @Override
            public void onWriteData(byte[] data) {
            }
        });
        return device;
    }

    private Object next() throws InterruptedException {
        // Waits up to five seconds, so a missing callback fails the test instead of hanging it.
        Object event = events.poll(5, TimeUnit.SECONDS);
        if (event == null) {
            throw new AssertionError("no event");
        }
        return event;
    }

    private static ShadowBluetoothSocket link() throws Exception {
        // The tests read what the device wrote and feed its input through a socket for CLASSIC and
        // the SPP UUID, so they rely on it sharing the pipes of the link ABDevice opened.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(CLASSIC)
                .createRfcommSocketToServiceRecord(BluetoothSppService.SPP_UUID));
    }

    @Test
    public void withoutAuthTheLinkOpensAndCarriesData() throws Exception {
        // Flags 0b0100 leave authentication off, so startAuth reports true without any frame
        // exchange.
        ABDevice device = device(0b0100);

        device.startAuth();
        assertEquals(true, next());
        assertTrue(device.send(new byte[]{0x05, 0x06}));
        byte[] sent = new byte[2];
        // The sent bytes reach the link unchanged, with no command byte added.
        new DataInputStream(link().getOutputStreamSink()).readFully(sent);
        assertArrayEquals(new byte[]{0x05, 0x06}, sent);
        link().getInputStreamFeeder().write(new byte[]{0x07});
        assertArrayEquals(new byte[]{0x07}, (byte[]) next());

        device.release();
        // After release, send refuses and the socket is closed.
        assertFalse(device.send(new byte[]{1}));
        assertFalse(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(CLASSIC)
                .createRfcommSocketToServiceRecord(BluetoothSppService.SPP_UUID).isConnected());
        // join lets the thread finish before isAlive is checked.
        callbackThread.join(5000);
        assertFalse("release ends the device's SPP thread", callbackThread.isAlive());
    }

    @Test
    public void aParcelledDeviceKeepsItsStateAndAuthenticates() throws Exception {
        Parcel parcel = Parcel.obtain();
        // Flags 0b0101 turn authentication on, as the beacon test also asserts.
        device(0b0101).writeToParcel(parcel, 0);
        // Rewinds so that createFromParcel reads from the start.
        parcel.setDataPosition(0);
        ABDevice copy = ABDevice.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(CLASSIC, copy.getClassicDevice().getAddress());
        assertEquals(100, copy.getLeftPodBatteryLevel());
        assertEquals(50, copy.getRightPodBatteryLevel());
        assertTrue(copy.isLeftPodCharging());
        assertTrue(copy.isCaseCharging());
        copy.startAuth();
        byte[] frame = new byte[17];
        // 17 bytes: AUTH_RANDOM followed by the 16-byte random.
        new DataInputStream(link().getOutputStreamSink()).readFully(frame);
        assertEquals("the auth flag survives, so the random is sent", 0x10, frame[0]);
        assertArrayEquals(copy.getRandom(), java.util.Arrays.copyOfRange(frame, 1, 17));
        copy.release();
    }

    @Test
    public void withAuthTheRandomIsSentAndTheRefusingCheckFails() throws Exception {
        ABDevice device = device(0b0001);

        device.startAuth();
        byte[] frame = new byte[17];
        new DataInputStream(link().getOutputStreamSink()).readFully(frame);
        assertEquals(0x10, frame[0]);
        assertArrayEquals(device.getRandom(), java.util.Arrays.copyOfRange(frame, 1, 17));
        // A 0x11 reply whose 16 response bytes the check refuses; the device reports false and
        // stays NOT_PASS.
        byte[] reply = new byte[17];
        reply[0] = 0x11;
        link().getInputStreamFeeder().write(reply);

        assertEquals(false, next());
        assertEquals(ABDevice.AUTHENTICATION_STATE_NOT_PASS, device.getAuthenticationState());
        // A device that failed authentication refuses to send.
        assertFalse(device.send(new byte[]{1}));
    }

    @Test
    public void beaconsParseTheirFieldsAndSurviveAParcel() {
        UnencryptedBeacon plain = new UnencryptedBeacon(beacon(0b0101));
        assertEquals(2, plain.getFormatVersion());
        assertEquals(0x1234, plain.getProductId());
        // The classic address comes back in colon form, built from the beacon's six bytes.
        assertEquals(CLASSIC, plain.getClassicAddress());
        assertTrue(plain.isNeedAuth());
        assertTrue(plain.isConnected());
        assertTrue(plain.isLeftPodCharging());
        assertEquals(100, plain.getLeftPodBatteryLevel());
        assertFalse(plain.isRightPodCharging());
        assertEquals(50, plain.getRightPodBatteryLevel());
        assertTrue(plain.isCaseCharging());
        assertEquals(0, plain.getCaseBatteryLevel());

        byte[] encryptedData = new byte[EncryptedBeacon.BEACON_DATA_LENGTH];
        // Only the first ten bytes, version through flags, are filled; the rest of the
        // BEACON_DATA_LENGTH buffer is left as allocated.
        System.arraycopy(beacon(0b1000), 0, encryptedData, 0, 10);
        EncryptedBeacon encrypted = new EncryptedBeacon(encryptedData);
        assertFalse(encrypted.isNeedAuth());
        assertFalse("status 2 is not connected", encrypted.isConnected());
        // A freshly built encrypted beacon is not yet decrypted.
        assertFalse(encrypted.isDecrypted());

        for (DeviceBeacon beacon : new DeviceBeacon[]{plain, encrypted}) {
            Parcel parcel = Parcel.obtain();
            beacon.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            // Each beacon is read back with the CREATOR of its own class.
            DeviceBeacon copy = beacon instanceof UnencryptedBeacon
                    ? UnencryptedBeacon.CREATOR.createFromParcel(parcel)
                    : EncryptedBeacon.CREATOR.createFromParcel(parcel);
            assertEquals(beacon.getClassicAddress(), copy.getClassicAddress());
            assertEquals(beacon.getProductId(), copy.getProductId());
            assertEquals(beacon.getRightPodBatteryLevel(), copy.getRightPodBatteryLevel());
            assertEquals(beacon.isNeedAuth(), copy.isNeedAuth());
            parcel.recycle();
        }
    }
}
