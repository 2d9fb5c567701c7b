/*
 * Single shared holder of GATT links, keyed by device address. createConnect opens a link and
 * records its BleDevice. The shared gattCallback then discovers services, enables notifications,
 * flips the BleDevice's connected flag, and on disconnect drops and closes the link.
 * writeDataByBle holds writeLock and waits on a latch that onCharacteristicWrite releases, so one
 * write at a time goes through it; writeDataByBleAsync queues writes on a single worker.
 * Notifications go to every registered BleEventCallback.
 */
package com.jieli.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.jieli.ble.interfaces.BleEventCallback;
import com.jieli.ble.interfaces.IBleOp;
import com.jieli.ble.interfaces.OnWriteDataCallback;
import com.jieli.ble.model.BleDevice;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Holds the GATT links to JieLi devices: connects them, turns on notifications of
 * BLE_UUID_NOTIFICATION, and writes one characteristic at a time, each write waiting for the
 * device's acknowledgement.
 */
public class BleManager implements IBleOp {
    private static final String TAG = "BleManager";

    public static final UUID BLE_UUID_SERVICE = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
    public static final UUID BLE_UUID_WRITE = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
    public static final UUID BLE_UUID_NOTIFICATION = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it asks the device to send notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** ATT payload of one write at the default MTU of 23. */
    private static final int DEFAULT_BLE_MTU = 20;
    /**
     * How long writeDataByBle waits for onCharacteristicWrite before giving up with false.
     */
    private static final long WRITE_TIMEOUT_MS = 3000;

    /**
     * volatile, so the double-checked getInstance never hands out a half-built object.
     */
    private static volatile BleManager instance;

    /**
     * Copy-on-write, so onCharacteristicChanged can iterate while another thread registers a
     * callback.
     */
    private final List<BleEventCallback> eventCallbacks = new CopyOnWriteArrayList<>();
    private final Map<String, BluetoothGatt> gatts = new ConcurrentHashMap<>();
    private final Map<String, BleDevice> devices = new ConcurrentHashMap<>();
    /**
     * A single thread, so async writes run in submission order, one after the other.
     */
    private final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();
    private final Object writeLock = new Object();
    /**
     * Latch of the write now waiting; onCharacteristicWrite counts it down.
     */
    private volatile CountDownLatch writeDone;
    /**
     * Set by onCharacteristicWrite before the count-down and read by the waiting writer after
     * await.
     */
    private volatile boolean writeAcknowledged;
    private volatile String connectedAddress;

    public static BleManager getInstance() {
        if (instance == null) {
            synchronized (BleManager.class) {
                if (instance == null) {
                    instance = new BleManager();
                }
            }
        }
        return instance;
    }

    public void registerBleEventCallback(BleEventCallback callback) {
        // Null and an already registered callback are ignored, so each callback gets each
        // notification once.
        if (callback != null && !eventCallbacks.contains(callback)) {
            eventCallbacks.add(callback);
        }
    }

    /** Opens a GATT link to device for bleDevice; false when none could be opened. */
    public boolean createConnect(BleDevice bleDevice, BluetoothDevice device) {
        String address = device.getAddress();
        // A previous link to the same address is closed before a new one replaces it.
        BluetoothGatt old = gatts.remove(address);
        if (old != null) {
            old.close();
        }
        // Stored before connectGatt, since gattCallback looks the BleDevice up by address when
        // connection events arrive.
        devices.put(address, bleDevice);
        BluetoothGatt gatt;
        try {
            gatt = device.connectGatt(bleDevice.getContext(), false, gattCallback);
        } catch (SecurityException e) {
            Log.w(TAG, "connectGatt: " + e);
            gatt = null;
        }
        // Both a thrown SecurityException and a null gatt undo the devices entry and report false.
        if (gatt == null) {
            devices.remove(address);
            return false;
        }
        gatts.put(address, gatt);
        return true;
    }

    public void disconnectBleDevice(BluetoothDevice device) {
        BluetoothGatt gatt = gatts.get(device.getAddress());
        if (gatt != null) {
            // Only asks to disconnect; the maps are cleaned and the gatt is closed when
            // onConnectionStateChange reports STATE_DISCONNECTED.
            gatt.disconnect();
        }
    }

    /** Chooses the device that getConnectedBtDevice gives, the target of an upgrade. */
    public void setConnectedBtDevice(String address) {
        connectedAddress = address;
    }

    /** The device setConnectedBtDevice chose, while its link is up; else null. */
    public BluetoothDevice getConnectedBtDevice() {
        String address = connectedAddress;
        BleDevice bleDevice = address == null ? null : devices.get(address);
        BluetoothGatt gatt = address == null ? null : gatts.get(address);
        // All three must hold: a device was chosen, its BleDevice is flagged connected, and its
        // gatt is still held.
        return bleDevice != null && bleDevice.isConnected() && gatt != null ? gatt.getDevice() : null;
    }

    public BluetoothGatt getBluetoothGatt(BluetoothDevice device) {
        return gatts.get(device.getAddress());
    }

    /** Writes on a worker thread, one write at a time, and reports the result to callback. */
    public void writeDataByBleAsync(BluetoothDevice device, UUID serviceUuid, UUID characterUuid, byte[] data, OnWriteDataCallback callback) {
        writeExecutor.execute(() -> {
            BluetoothGatt gatt = gatts.get(device.getAddress());
            // A device with no held gatt skips the write, but the callback still hears false.
            boolean ok = gatt != null && writeDataByBle(gatt, serviceUuid, characterUuid, data);
            if (callback != null) {
                callback.onBleResult(device, serviceUuid, characterUuid, ok, data);
            }
        });
    }

    @Override
    public int getBleMtu() {
        return DEFAULT_BLE_MTU;
    }

    @Override
    public boolean writeDataByBle(BluetoothGatt bleGatt, UUID serviceUUID, UUID uuid, byte[] value) {
        BluetoothGattService service = bleGatt.getService(serviceUUID);
        // A missing service or characteristic fails at once, before the lock is taken.
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(uuid);
        if (characteristic == null) {
            return false;
        }
        // The lock keeps one write in flight, so the latch and flag belong to this write alone.
        // Other callers, OTAManager's direct writes included, wait here for up to
        // WRITE_TIMEOUT_MS.
        synchronized (writeLock) {
            CountDownLatch latch = new CountDownLatch(1);
            // Published before writeCharacteristic, so the callback for this write finds this
            // latch.
            writeDone = latch;
            writeAcknowledged = false;
            characteristic.setValue(value);
            try {
                if (!bleGatt.writeCharacteristic(characteristic)) {
                    return false;
                }
                // True only if the callback came within 3000 ms and reported GATT_SUCCESS; a
                // timeout or a failure status both give false.
                return latch.await(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS) && writeAcknowledged;
            } catch (InterruptedException | SecurityException e) {
                Log.w(TAG, "write: " + e);
                return false;
            }
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            BleDevice bleDevice = devices.get(address);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Service discovery starts at once; onServicesDiscovered then turns notifications
                // on.
                gatt.discoverServices();
                if (bleDevice != null) {
                    bleDevice.setConnected(true);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The two-argument remove drops the entry only while it still holds this gatt, so
                // a newer link that createConnect stored for the address stays.
                gatts.remove(address, gatt);
                devices.remove(address);
                gatt.close();
                if (bleDevice != null) {
                    bleDevice.setConnected(false);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(BLE_UUID_SERVICE);
            BluetoothGattCharacteristic notification = service == null ? null : service.getCharacteristic(BLE_UUID_NOTIFICATION);
            if (notification == null) {
                return;
            }
            // Enabling locally only routes notifications to onCharacteristicChanged; the
            // descriptor write asks the device itself to send them. If there is no descriptor,
            // nothing is written.
            gatt.setCharacteristicNotification(notification, true);
            BluetoothGattDescriptor descriptor = notification.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Stored before the count-down, so the waiting writer sees this write's status once
            // await returns.
            writeAcknowledged = status == BluetoothGatt.GATT_SUCCESS;
            CountDownLatch latch = writeDone;
            if (latch != null) {
                latch.countDown();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            UUID serviceUuid = characteristic.getService() == null ? null : characteristic.getService().getUuid();
            for (BleEventCallback callback : eventCallbacks) {
                callback.onBleDataNotification(gatt.getDevice(), serviceUuid, characteristic.getUuid(), characteristic.getValue());
            }
        }
    };
}
