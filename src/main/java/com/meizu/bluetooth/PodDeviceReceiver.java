/*
 * Receives the broadcasts that background LE scans send and examines the first scan result in
 * each. A result matches when its advertisement has no flags field and carries
 * manufacturer-specific data under ABDevice.MANUFACTURER_ID. Matches are counted in a static
 * counter, and a popup-window notification is shown only on the first match since the class was
 * loaded. popupWindow builds an overlay with yes and no buttons: yes requests a scan stop and no
 * removes the overlay.
 */
package com.meizu.bluetooth;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.meizu.models.ABDevice;
import com.meizu.notification.NotificationHelper;
import com.melvelin.uniplugin_btnotify.Helper;
import com.melvelin.uniplugin_btnotify.R;

import java.util.ArrayList;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class PodDeviceReceiver extends BroadcastReceiver {
    /**
     * BleScanManager sets this action on the scan PendingIntent; the start and stop intents match
     * only if both use this same string.
     */
    public static final String ACTION = "com.galvozo.android.ACTION_FOUND";
    private static final String TAG = PodDeviceReceiver.class.getSimpleName();
    /**
     * Static, so it counts matches across all receiver instances for the life of the process; the
     * code only ever increments it.
     */
    private static int matchCount = 0; //打开悬浮窗

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only broadcasts that carry a result list are handled; any other broadcast is ignored.
        if (intent.hasExtra(BluetoothLeScannerCompat.EXTRA_LIST_SCAN_RESULT)) {
            final int callbackType = intent.getIntExtra(BluetoothLeScannerCompat.EXTRA_CALLBACK_TYPE, -1);
            final ArrayList<ScanResult> scanResults = intent.getParcelableArrayListExtra(BluetoothLeScannerCompat.EXTRA_LIST_SCAN_RESULT);
            onScanResult(context, callbackType, scanResults.get(0));
        }
    }

    private void onScanResult(Context context, int callbackType, ScanResult result) {
        final ScanRecord scanRecord = result.getScanRecord();
        // getAdvertiseFlags returns -1 when the advertisement has no flags field, so only packets
        // without flags are examined.
        if (scanRecord != null && scanRecord.getAdvertiseFlags() == -1) {
            byte[] manufacturerData = scanRecord.getManufacturerSpecificData(ABDevice.MANUFACTURER_ID);
            if (manufacturerData != null) {
                Log.v(TAG, Helper.formatHex(manufacturerData));
                //匹配成功
                matchCount++;
                // Comparing with 1 shows the notification only on the first match; later matches
                // just raise the count.
                if (matchCount == 1) {
                    NotificationHelper.showPopupWindowNotification(context);
                }
            }
        }
    }

    private void popupWindow(Context context) {
        final WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // TYPE_APPLICATION_OVERLAY is required for overlays from Android O on; older releases use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // The overlay never takes focus and passes touches outside it to the windows below, so the
        // rest of the screen stays usable while it is shown.
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        mLayoutParams.format = PixelFormat.TRANSLUCENT;
        mLayoutParams.gravity = Gravity.TOP;

        final WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.popup_window_earbuds, null);
        Button yesButton = view.findViewById(R.id.yes_button);
        // Yes asks the scanner to stop a scan registered under a PendingIntent for this receiver
        // and leaves the overlay in place; only No removes it.
        yesButton.setOnClickListener(btn -> {
            Log.d(TAG, "YES BUTTON CLICKED");
            Toast.makeText(context, "YES BUTTON CLICKED", Toast.LENGTH_SHORT).show();

            //stop scan
            BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            Intent intent = new Intent(context, PodDeviceReceiver.class);
            intent.setAction(PodDeviceReceiver.ACTION);
            scanner.stopScan(context, PendingIntent.getBroadcast(context, 888, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        });
        Button noButton = view.findViewById(R.id.no_button);
        noButton.setOnClickListener(btn -> {
            Log.d(TAG, "NO BUTTON CLICKED");
            mWindowManager.removeView(view);
        });
        // The view is added only after both listeners are set; the No listener keeps view and
        // mWindowManager through its lambda so it can remove the view later.
        mWindowManager.addView(view, mLayoutParams);
    }
}
