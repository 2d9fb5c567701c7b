/*
 * Static builders for the JSON objects that the plugin sends to JavaScript callbacks. makeResult
 * turns a BLE scan result into a device description. It returns null when the advertisement has no
 * manufacturer-specific (type 0xFF) section, so callers can drop those devices. The other builders
 * wrap a status code with device, data, USB identity or OTA progress fields, and each returns null
 * if org.json rejects a value. formatHex produces the uppercase hex text used for the payload
 * fields.
 */
package com.melvelin.uniplugin_btnotify;

import android.hardware.usb.UsbDevice;
import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseArray;

import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helper {

    private static final String TAG = "Helper";

    public static JSONObject makeResult(ScanResult scanResult) {
        final ScanRecord record = scanResult.getScanRecord();

        if (record == null || record.getBytes() == null) {
            Log.i(TAG, "makeResult record.getBytes() == null");
            return null;
        }

        try {
            // The raw advertising payload is a chain of length-type-data structures that is walked
            // by hand.
            final byte[] scanRecord = record.getBytes();
            // 查找类型为 0xFF 的广播段（厂商自定义数据）
            byte[] manufacturerData = null;
            int index = 0;
            while (index < scanRecord.length) {
                // The length byte counts the type byte plus the data, so one is subtracted to get
                // the data size. For example, bytes 03 FF 12 34 give len 2, match type 0xFF and
                // copy 12 34.
                int len = (scanRecord[index++] & 0xFF) - 1;
                if ((scanRecord[index++] & 0xFF) == 0xFF) {
                    manufacturerData = new byte[len];
                    System.arraycopy(scanRecord, index, manufacturerData, 0, len);
                    break;
                }

                // Skips the data of a non-matching structure so that index lands on the next
                // length byte.
                index += len;
            }
            if (manufacturerData == null) {
                return null;
            }
            final JSONObject result = new JSONObject();
            result.put("code", 0);
            result.put("name", scanResult.getDevice().getName());
            result.put("RSSI", scanResult.getRssi());
            result.put("isConnectable", scanResult.isConnectable() ? 1 : 0);
            result.put("deviceId", scanResult.getDevice().getAddress());

            // The array is put into result while still empty; org.json keeps the reference, so the
            // UUIDs added below still appear in the output.
            final JSONArray advertisServiceUUIDs = new JSONArray();
            result.put("advertisServiceUUIDs", advertisServiceUUIDs);

            result.put("advertisData", manufacturerData != null ? formatHex(manufacturerData) : "");

            final List<ParcelUuid> serviceUuids = record.getServiceUuids();
            if (serviceUuids != null) {
                for (final ParcelUuid uuid : serviceUuids) {
                    advertisServiceUUIDs.put(uuid.toString());
                }
            }

            final JSONObject advertisDataAll = new JSONObject();

            // Maps each manufacturer ID, written as a decimal string, to its hex data. For
            // example, ID 0x0059 becomes key "89".
            final SparseArray<byte[]> manufacturerSpecificData = record.getManufacturerSpecificData();
            for (int i = 0; i < manufacturerSpecificData.size(); i++) {
                final int key = manufacturerSpecificData.keyAt(i);
                final byte[] value = record.getManufacturerSpecificData(key);
                advertisDataAll.put(String.valueOf(key), manufacturerData != null ? formatHex(value) : "");
            }

            result.put("advertisDataAll", advertisDataAll);

            return result;

        } catch (Exception e) {
            return null;
        }
    }

    public static JSONObject makeFailedCode(int code) {
        final JSONObject result = new JSONObject();
        try {
            result.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    /**
     * Each byte becomes two uppercase hex digits, and negative bytes print as their unsigned
     * value. For example, {0x0A, (byte)0xFF} gives "0AFF"; an empty array gives "".
     */
    public static String formatHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }

        return sb.toString();
    }

    public static JSONObject makeSppConnectionResult(int code, String device) {
        final JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            result.put("device", device);

        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }

        return result;
    }

    public static JSONObject makeSppData(int code, String device, String hex) {
        final JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            result.put("device", device);
            result.put("data", hex);

        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }

        return result;
    }

    /**
     * Describes an attached USB device by its system device name, product name and numeric vendor
     * and product IDs.
     */
    public static JSONObject makeUsbDeviceData(UsbDevice usbDevice) {

        final JSONObject result = new JSONObject();
        try {
            result.put("name", usbDevice.getDeviceName());
            result.put("pname", usbDevice.getProductName());
            result.put("vid", usbDevice.getVendorId());
            result.put("pid", usbDevice.getProductId());
        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }
        return result;
    }

    /**
     * The second argument is stored under the key "msg".
     */
    public static JSONObject makeUsbConnectionResult(int code, String usbDevice) {
        final JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            result.put("msg", usbDevice);

        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }

        return result;
    }

    public static JSONObject makeUsbData(int code, String data,int vid,int pid) {
        final JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            result.put("data", data);
            result.put("vid", vid);
            result.put("pid", pid);

        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }

        return result;
    }

    /**
     * Wraps an OTA status code with an integer progress value under the key "progress".
     */
    public static JSONObject makeUsbOtaData(int code, int data) {
        final JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            result.put("progress", data);

        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }

        return result;
    }
}
