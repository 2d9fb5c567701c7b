/*
 * Tests the module's serial-port Bluetooth link on Robolectric's RFCOMM socket shadow. peer
 * returns the socket the shadow hands out for an address and the SPP UUID, and the tests use it as
 * the module's link. Its output sink shows what the module wrote, and its input feeder supplies
 * what the module reads. The tests cover connect, send, receive, repeated connect, disconnect,
 * callbacks dropped on disconnect, and sends to an unknown address. SPP_THREAD counts are checked
 * so that a disconnect leaves no extra reader thread.
 */
package com.melvelin.uniplugin_btnotify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.galvozo.devicemanager.bluetooth.BluetoothSppService;

import java.io.DataInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SppTest {
    private static final String EARBUDS = "AA:BB:CC:DD:EE:21";

    /** The peer's end of the RFCOMM link. */
    static BluetoothSocket peer(String address) throws Exception {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(BluetoothSppService.SPP_UUID);
    }

    @Test
    public void connectSendReceiveAndDisconnect() throws Exception {
        Page.grantAll();
        BluetoothNotifyModule module = Page.load();
        Page messages = new Page();
        Page states = new Page();
        Page connected = new Page();
        module.registerSppListener(messages, states);
        // Baseline count of reader threads, so the end of the test can check that disconnect
        // returned to it.
        long threads = Page.threads("SPP_THREAD");

        module.connectSpp(EARBUDS, connected);
        String up = "{\"code\":1,\"device\":\"" + EARBUDS + "\"}";
        assertEquals(up, connected.await("code"));
        assertEquals(up, states.await("code"));
        ShadowBluetoothSocket link = shadowOf(peer(EARBUDS));

        Page written = new Page();
        module.sendSppData(EARBUDS, "A1B2C3", written);
        byte[] onLink = new byte[3];
        // readFully blocks until all three bytes written for A1B2C3 are on the link.
        new DataInputStream(link.getOutputStreamSink()).readFully(onLink);
        assertArrayEquals(new byte[]{(byte) 0xA1, (byte) 0xB2, (byte) 0xC3}, onLink);
        assertEquals("{\"code\":0,\"device\":\"" + EARBUDS + "\",\"data\":\"A1B2C3\"}", written.await("data"));

        link.getInputStreamFeeder().write(new byte[]{0x01, (byte) 0xFE});
        link.getInputStreamFeeder().flush();
        assertEquals("{\"code\":1,\"device\":\"" + EARBUDS + "\",\"data\":\"01FE\"}", messages.await("01FE"));

        Page again = new Page();
        // Connecting an address that is already connected answers code 1 again.
        module.connectSpp(EARBUDS, again);
        assertEquals(up, again.await("code"));

        module.disconnectSpp(EARBUDS);
        assertFalse(peer(EARBUDS).isConnected());
        states.await("\"code\":0");
        Page.awaitThreads("SPP_THREAD", threads);
    }

    @Test
    public void disconnectDropsEveryUnconfirmedSend() throws Exception {
        Page.grantAll();
        BluetoothNotifyModule module = Page.load();
        Page states = new Page();
        module.registerSppListener(new Page(), states);
        // Closing the socket first makes the module's connect fail, which is reported as state
        // code 0.
        peer(EARBUDS).close();
        module.connectSpp(EARBUDS, new Page());
        states.await("\"code\":0");
        Page stale = new Page();
        module.sendSppData(EARBUDS, "A1", stale);
        // Two sends made without a live link get no answer before the disconnect.
        module.sendSppData(EARBUDS, "A1", stale);
        module.disconnectSpp(EARBUDS);

        // Clears the shadow's closed socket so the next connect gets a working one.
        ShadowBluetoothDevice.reset();
        module.connectSpp(EARBUDS, new Page());
        states.await("\"code\":1");
        Page written = new Page();
        module.sendSppData(EARBUDS, "A1", written);

        assertEquals("{\"code\":0,\"device\":\"" + EARBUDS + "\",\"data\":\"A1\"}", written.await("data"));
        // The stale callbacks stay silent even after a new link succeeds, so disconnect dropped
        // them rather than deferring them.
        assertTrue(stale.payloads.isEmpty());
    }

    @Test
    public void sendToAnAddressNeverConnectedDoesNothing() throws Exception {
        Page.grantAll();
        BluetoothNotifyModule module = Page.load();
        Page written = new Page();

        module.sendSppData("AA:BB:CC:DD:EE:29", "A1B2", written);
        Page.settle();

        assertTrue(written.payloads.isEmpty());
        // Nothing reached the link for that address either.
        assertEquals(0, shadowOf(peer("AA:BB:CC:DD:EE:29")).getOutputStreamSink().available());
    }
}
