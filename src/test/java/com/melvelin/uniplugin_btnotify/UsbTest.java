/*
 * Tests the module's USB HID path and its two firmware upgrade flows against shadows that act as
 * the device. UsbPeer replaces UsbDeviceConnection: OUT transfers are recorded in out and handed
 * to the device function, and any non-null answer is queued in in. IN transfers wait on that queue
 * up to the caller's timeout. RealSleep makes SystemClock.sleep also let real time pass. The
 * static peer state is reset before each test and the module closes its device after each one,
 * while odtDevice and frame play the framed protocol that Message builds and parses.
 */
package com.melvelin.uniplugin_btnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import com.galvozo.utils.ParserUtils;
import com.pelmeVo.Message;
import com.pelmeVo.Odt_api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbTest.UsbPeer.class, UsbTest.RealSleep.class})
public class UsbTest {
    private static final int VID = 0x1234;
    private static final int PID = 0x5678;

    /** The device's end of the bulk pipes: OUT packets go to the device, its answers come back on IN. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbPeer {
        /**
         * Every OUT packet, trimmed to the transfer length, in send order.
         */
        static final List<byte[]> out = new CopyOnWriteArrayList<>();
        /**
         * Answers waiting for the next IN transfer; tests also add reports here directly.
         */
        static final BlockingQueue<byte[]> in = new LinkedBlockingQueue<>();
        /**
         * The device's reply to each OUT packet, or null for none. It is volatile so that a
         * replacement made by the test is seen by transfers running on other threads.
         */
        static volatile Function<byte[], byte[]> device = packet -> null;

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface usbInterface) {
            return true;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) throws InterruptedException {
            // OUT packets are answered at once and count as fully sent.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                byte[] packet = Arrays.copyOf(buffer, length);
                out.add(packet);
                byte[] answer = device.apply(packet);
                if (answer != null) {
                    in.add(answer);
                }
                return length;
            }
            // An IN read waits on the queue up to the given timeout and returns -1 when nothing
            // came.
            byte[] answer = in.poll(timeout, TimeUnit.MILLISECONDS);
            if (answer == null) {
                return -1;
            }
            // Only as many bytes as both the buffer and the answer hold are copied. A 2-byte
            // answer returns 2, so the page sees 6677 rather than a padded report.
            int n = Math.min(length, answer.length);
            System.arraycopy(answer, 0, buffer, 0, n);
            return n;
        }
    }

    /**
     * The phone's clock, whose sleeps also let real time pass: the plug-in sleeps on entering
     * update state so that a read already waiting on the device ends before the upgrade talks to it.
     */
    @Implements(SystemClock.class)
    public static class RealSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller does not lose the interrupt.
                Thread.currentThread().interrupt();
            }
            // Also advances the paused Robolectric clock, so uptime and scheduled looper tasks see
            // the same sleep.
            ShadowPausedSystemClock.sleep(millis);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private UsbManager usbManager;
    private BluetoothNotifyModule module;
    private final Page messages = new Page();
    private final Page states = new Page();

    @Before
    public void attach() {
        UsbPeer.out.clear();
        UsbPeer.in.clear();
        // Resets the shared static state so that answers from an earlier test cannot leak in.
        UsbPeer.device = packet -> null;
        usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        module = Page.load();
        module.registerUsbListener(messages, states);
    }

    @After
    public void close() {
        // Ends the module's device session so no transfer from this test carries into the next.
        module.closeDevice();
    }

    private void open() {
        // true grants access to this device, so openDevice can open it without a permission
        // request.
        shadowOf(usbManager).addOrUpdateUsbDevice(Page.usbDevice(VID, PID), true);
        Page opened = new Page();
        module.openDevice(VID, PID, opened);
        assertEquals("{\"code\":0,\"msg\":\"打开成功\"}", opened.await("code"));
    }

    /** The device's answer to one framed request: cmd + 0x100, write-flash replies carry status 0. */
    private static byte[] odtDevice(byte[] packet, int answerUpTo) {
        Message request = frame(packet);
        // out already includes the current packet, so answerUpTo N answers the first N packets and
        // ignores later ones; packets that hold no complete frame get no answer.
        if (request == null || UsbPeer.out.size() > answerUpTo) {
            return null;
        }
        Message reply = new Message();
        // Command 0x110 gets the body 9 8 and 0x121 a single status byte 0. Any command from 0x125
        // up gets 0x12345678 in little-endian order, and all others get an empty body.
        byte[] body = request.msg_head.cmd == 0x110 ? new byte[]{9, 8} : request.msg_head.cmd == 0x121 ? new byte[]{0}
                : request.msg_head.cmd >= 0x125 ? new byte[]{0x78, 0x56, 0x34, 0x12} : new byte[0];
        // The reply echoes the request's sequence number and raises the command by 0x100; for
        // example, 0x121 becomes 0x221.
        reply.msg_create((short) (request.msg_head.cmd + 0x100), request.msg_head.seq, (byte) 0, body);
        // Padded with zeros to 512 bytes.
        return Arrays.copyOf(reply.msg_to_array(), 512);
    }

    /** The framed request an OUT packet carries, or null. */
    private static Message frame(byte[] packet) {
        Message request = new Message();
        for (byte b : packet) {
            // Bytes are fed one at a time until the parser reports a complete frame; any bytes
            // after it are ignored.
            if (request.msg_recv_handler(b)) {
                return request;
            }
        }
        return null;
    }

    /** A package of two entries: the 600-byte head at 0x48000000 and a 100-byte file. */
    private File otaPackage(int magic) throws Exception {
        // Little-endian layout: the magic at offset 4 and a second constant at 12. The offsets of
        // two text fields (0x300 and 0x310) sit at 20 and 24, and the entry count 2 at 28. Entries
        // start at 32, each with a name, a load address and a length.
        ByteBuffer pkg = ByteBuffer.allocate(0x1000).order(ByteOrder.LITTLE_ENDIAN);
        pkg.putInt(4, magic).putInt(12, 0x4F414D07).putInt(20, 0x300).putInt(24, 0x310).putInt(28, 2);
        pkg.put(32, "head".getBytes()).putInt(36, 0x48000000).putInt(40, 600);
        pkg.put(48, "app".getBytes()).putInt(52, 0x48000400).putInt(56, 100);
        pkg.put(0x300, "Dec 17 2026".getBytes()).put(0x310, "12:00:00".getBytes());
        File file = folder.newFile();
        Files.write(file.toPath(), pkg.array());
        return file;
    }

    @Test
    public void hidDeviceListHasOnePayloadPerDevice() throws Exception {
        shadowOf(usbManager).addOrUpdateUsbDevice(Page.usbDevice(VID, PID), true);
        Page list = new Page();

        module.getHidDeviceList(list);

        // One attached device gives exactly one payload.
        assertEquals(1, list.payloads.size());
        org.json.JSONObject device = new org.json.JSONObject(list.payloads.get(0));
        assertEquals("earbuds dock", device.getString("pname"));
        assertEquals(VID, device.getInt("vid"));
        assertEquals(PID, device.getInt("pid"));
    }

    @Test
    public void openSendReceiveAndClose() throws Exception {
        open();
        // Opening also reports state code 0 through the registered state listener.
        states.await("\"code\":0");

        module.sendUsbData("0102A0");
        // A send is echoed to the message listener as code 0, with vid and pid in decimal.
        assertEquals("{\"code\":0,\"data\":\"0102A0\",\"vid\":4660,\"pid\":22136}", messages.await("0102A0"));
        assertTrue(Arrays.equals(new byte[]{1, 2, (byte) 0xA0}, UsbPeer.out.get(UsbPeer.out.size() - 1)));

        byte[] report = new byte[64];
        report[0] = 0x55;
        UsbPeer.in.add(report);
        String received = messages.await("\"code\":1");
        // The whole 64-byte report arrives as hex: 55 followed by 63 zero bytes.
        assertTrue(received.contains("\"data\":\"55" + "00".repeat(63) + "\""));
        UsbPeer.in.add(new byte[]{0x66, 0x77});
        assertEquals("{\"code\":1,\"data\":\"6677\",\"vid\":4660,\"pid\":22136}", messages.await("6677"));

        module.closeDevice();
        Page.settle();
        // After close, a queued report must stay unread, leaving the queue at size 1.
        UsbPeer.in.add(report);
        Page.settle();
        assertEquals("nothing reads the device once closed", 1, UsbPeer.in.size());
        int sent = UsbPeer.out.size();
        module.sendUsbData("0102A0");
        assertEquals("nothing is sent once closed", sent, UsbPeer.out.size());
    }

    @Test
    public void reopeningAndClosingEndTheDevicesThreads() {
        long threads = Page.threads("USB_THREAD");
        open();
        // A second open must leave at most one thread more than the baseline.
        open();
        Page.awaitThreads("USB_THREAD", threads + 1);
        module.closeDevice();
        Page.awaitThreads("USB_THREAD", threads);
    }

    @Test
    public void openAsksForPermissionAndARefusalOrNoDeviceAnswers() {
        // false withholds access, so openDevice has to request permission and wait for the
        // permission broadcast.
        shadowOf(usbManager).addOrUpdateUsbDevice(Page.usbDevice(VID, PID), false);
        Page opened = new Page();

        module.openDevice(VID, PID, opened);
        // A refusal broadcast answers code 2.
        app.sendBroadcast(new Intent("com.android.usb.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        assertEquals("{\"code\":2,\"msg\":\"无设备访问权限\"}", opened.await("code"));

        Page none = new Page();
        // No device has this vid and pid, so the answer is code 1.
        module.openDevice(0x9999, 1, none);
        assertEquals("{\"code\":1,\"msg\":\"打开失败\"}", none.await("code"));
    }

    @Test
    public void otaWritesTheFirstFileInFlashBlocksAndReboots() throws Exception {
        open();
        // Integer.MAX_VALUE lets the device answer every packet.
        UsbPeer.device = packet -> odtDevice(packet, Integer.MAX_VALUE);
        Page ota = new Page();

        module.usbDeviceOtaStart(otaPackage(0x40565053).getPath(), ota);

        ota.await("\"code\":0");
        // The expected steps fit 256-byte blocks of the 600-byte head: 256/600 truncates to 42,
        // 512/600 to 85, and the last 88 bytes reach 100.
        assertEquals(Arrays.asList("{\"code\":1,\"progress\":42}", "{\"code\":1,\"progress\":85}",
                "{\"code\":1,\"progress\":100}", "{\"code\":0,\"progress\":-1}"), ota.payloads);
        ByteArrayOutputStream flashed = new ByteArrayOutputStream();
        int reboots = 0;
        // Rebuilds what was flashed from the bodies of every 0x121 request and counts the 0x124
        // requests.
        for (byte[] packet : UsbPeer.out) {
            Message request = frame(packet);
            if (request != null && request.msg_head.cmd == 0x121) {
                flashed.write(request.msg_body.content);
            }
            if (request != null && request.msg_head.cmd == 0x124) {
                reboots++;
            }
        }
        // Only the first entry's 600 bytes are flashed; the 100-byte second entry is not.
        assertEquals(600, flashed.size());
        // The package holds 0x07 at offset 12, the low byte of the little-endian int written
        // there, so the flashed copy must show it changed to 0x41.
        assertEquals("the flag's low byte is set", 0x41, flashed.toByteArray()[12]);
        assertEquals(1, reboots);
    }

    @Test
    public void otaFailsOnABadPackageOrASilentDevice() throws Exception {
        open();
        UsbPeer.device = packet -> odtDevice(packet, Integer.MAX_VALUE);
        Page bad = new Page();
        // A wrong magic at offset 4 must make the first answer a failure with code -1.
        module.usbDeviceOtaStart(otaPackage(0x12345678).getPath(), bad);
        assertEquals("{\"code\":-1,\"progress\":-1}", bad.await("code"));

        // out already counts the packets of the bad run. Adding 3 lets the device answer only the
        // next three packets and then fall silent, and the upgrade must end with code -1.
        int answered = UsbPeer.out.size() + 3;
        UsbPeer.device = packet -> odtDevice(packet, answered);
        Page silent = new Page();
        module.usbDeviceOtaStart(otaPackage(0x40565053).getPath(), silent);
        assertEquals("{\"code\":-1,\"progress\":-1}", silent.await("progress\":-1"));
    }

    @Test
    public void otaFailsWhenTheDeviceIsClosedAsItStarts() throws Exception {
        open();
        Page ota = new Page();

        module.usbDeviceOtaStart(otaPackage(0x40565053).getPath(), ota);
        // No device function is set and the device is closed right after the start, so the upgrade
        // must fail with code -1.
        module.closeDevice();

        assertEquals("{\"code\":-1,\"progress\":-1}", ota.await("progress\":-1"));
    }

    @Test
    public void flashIdStatusAndRamDataReachTheCaller() {
        UsbDevice usb = Page.usbDevice(VID, PID);
        shadowOf(usbManager).addOrUpdateUsbDevice(usb, true);
        UsbPeer.device = packet -> odtDevice(packet, Integer.MAX_VALUE);
        Odt_api api = new Odt_api();
        // Drives Odt_api directly on an opened connection, bypassing the module.
        api.odt_init(usb, usbManager.openDevice(usb));
        int[] value = new int[1];
        byte[] ram = new byte[4];

        assertEquals(0, api.odt_cmd_read_flash_id(value));
        // The reply body 78 56 34 12 is read little-endian as 0x12345678.
        assertEquals(0x12345678, value[0]);
        value[0] = 0;
        assertEquals(0, api.odt_cmd_read_flash_sr(value));
        assertEquals(0x12345678, value[0]);
        assertEquals(0, api.odt_cmd_read_ram_data(ram));
        assertTrue(Arrays.equals(new byte[]{0x78, 0x56, 0x34, 0x12}, ram));
    }

    @Test
    public void vidAndPidAndUpdateStateComeFromTheDevice() {
        open();
        byte[] info = new byte[64];
        info[0] = 0x4B;
        info[4] = 0x34;
        info[5] = 0x12;
        byte[] chip = {0x4B, (byte) 0x80, 0x0E, 0, (byte) 0x80, 0x40, 0x00, 0x49};
        // Only packets starting 4B 80 are answered. A third byte of 0x0D gets the 64-byte info
        // block, and any other value gets the 8-byte chip answer.
        UsbPeer.device = packet -> packet[0] == 0x4B && packet[1] == (byte) 0x80
                ? (packet[2] == 0x0D ? info : chip) : null;

        Page ids = new Page();
        module.getUsbDeviceOtaVidAndPid(ids);
        // The payload is the info block as hex.
        assertEquals(ParserUtils.bytesToHex(info, false), ids.await("4B"));

        Page listed = new Page();
        module.usbDeviceToUpdateState(listed);
        assertEquals("0", listed.await("0"));

        // Changing the last chip byte turns the update-state answer from "0" to "-1".
        chip[7] = 0x12;
        Page other = new Page();
        module.usbDeviceToUpdateState(other);
        assertEquals("-1", other.await("-1"));
    }
}
