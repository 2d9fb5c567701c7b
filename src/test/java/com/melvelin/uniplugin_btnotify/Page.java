package com.melvelin.uniplugin_btnotify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;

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
