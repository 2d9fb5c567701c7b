/*
 * Starts and stops Bluetooth LE scans through BluetoothLeScannerCompat, optionally filtered to one
 * advertised service UUID. Foreground scans report to a ScanCallback at low latency. Background
 * scans run at low power and deliver results as broadcasts to PodDeviceReceiver through a
 * PendingIntent. Each stop call must be given the same callback, or an equal PendingIntent, as the
 * start it ends.
 */
package com.meizu.bluetooth;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class BleScanManager {
    static final String TAG = "BleScanManager";

    public static void startScan(UUID scanUuid, ScanCallback scanCallback) {
        // Report delay 0 delivers each result at once instead of batching it; with hardware
        // filtering off, the service filter is applied in software.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0L)
                .setUseHardwareFilteringIfSupported(false)
                .build();
        List<ScanFilter> filters = new ArrayList<>();
        // A null UUID leaves the filter list empty, so the scan is not narrowed to any service.
        if (scanUuid != null) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(scanUuid)).build());
        }
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        scanner.startScan(filters, settings, scanCallback);

        Log.i(TAG, "startScan :" + scanUuid);
    }

    public static void stopScan(ScanCallback scanCallback) {
        // The scanner finds the scan to stop by this callback instance, so it must be the same
        // object that was passed to startScan.
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        scanner.stopScan(scanCallback);
        Log.i(TAG, "stopScan ");
    }

    public static void startScanBackground(Context context, UUID scanUuid) {
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .setReportDelay(0L)
                .setUseHardwareFilteringIfSupported(false)
                .build();
        List<ScanFilter> filters = new ArrayList<>();
        if (scanUuid != null) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(scanUuid)).build());
        }
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        Intent intent = new Intent(context, PodDeviceReceiver.class);
        intent.setAction(PodDeviceReceiver.ACTION);
        // FLAG_MUTABLE lets the scanner add the scan-result extras to the intent when it fires.
        scanner.startScan(filters, settings, context, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        Log.i(TAG, "startScanBackground ");
    }

    public static void stopScanBackground(Context context) {
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        Intent intent = new Intent(context, PodDeviceReceiver.class);
        intent.setAction(PodDeviceReceiver.ACTION);
        // Request code 0 and an intent with the same component and action give a PendingIntent
        // equal to the one from startScanBackground, which is how the scanner finds the scan to
        // stop.
        scanner.stopScan(context, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        Log.i(TAG, "stopScanBackground ");
    }
}
