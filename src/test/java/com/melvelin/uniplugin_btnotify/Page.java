package com.melvelin.uniplugin_btnotify;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Looper;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** A page's callback: records what the module hands back, as the JS side would receive it. */
public class Page implements UniJSCallback {
    public final List<String> payloads = new CopyOnWriteArrayList<>();

    @Override
    public void invoke(Object data) {
        payloads.add(String.valueOf(data));
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        payloads.add(String.valueOf(data));
    }

    /** The module loaded as the host loads it, on an Activity, after initialize(). */
    public static BluetoothNotifyModule load() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothNotifyModule module = new BluetoothNotifyModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        module.initialize();
        return module;
    }

    /** A phone whose Bluetooth is on and whose user granted what the plug-in asks for. */
    public static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** What the radio reports for an advertisement with these bytes. */
    public static ScanResult advert(String address, byte[] record) {
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, record));
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), scanRecord, -60, 1L);
    }

    /** A USB device whose one interface has a bulk OUT and a bulk IN endpoint of 64 bytes. */
    public static UsbDevice usbDevice(int vid, int pid) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "hid", UsbConstants.USB_CLASS_HID, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vid, pid, 0, 0, 0, "maker", "earbuds dock", "1.0",
                new UsbConfiguration[]{configuration}, "serial", false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
    }

    /** Runs the UI thread until a payload containing text arrives; fails after 5 s. */
    public String await(String text) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String payload : payloads) {
                if (payload.contains(text)) {
                    return payload;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no payload with " + text + " in " + payloads);
    }

    /** Waits up to 5 s until at most atMost live threads bear this name; fails if more stay. */
    public static void awaitThreads(String name, long atMost) {
        long end = System.currentTimeMillis() + 5000;
        while (threads(name) > atMost) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(threads(name) + " threads " + name + " alive, expected at most " + atMost);
            }
            settle();
        }
    }

    public static long threads(String name) {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().equals(name)).count();
    }

    /** Runs the UI thread for a while, for checks that nothing arrives. */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
