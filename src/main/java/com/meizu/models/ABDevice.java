/*
 * Models one device advertised in a BLE beacon. It holds identity and battery and charging status
 * taken from a DeviceBeacon, can be passed through a Parcel, and runs an authentication handshake
 * over a classic SPP link before it allows data exchange. startAuth creates a HandlerThread and a
 * BluetoothSppService whose messages land in sppCallback. On connect the device either passes at
 * once or sends a random; handleReadData then checks the reply, sends a challenge and reads the
 * result. Callers learn the outcome through ConnectionStateCallback, exchange bytes after passing
 * through send and DataDelegate, and tear down the link and thread with release.
 */
package com.meizu.models;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.galvozo.devicemanager.bluetooth.BluetoothSppService;
import com.galvozo.devicemanager.cmd.CMD;
import com.galvozo.devicemanager.models.Device;
import com.galvozo.devicemanager.models.DeviceBeacon;
import com.meizu.auth.ABAuthenticator;

import java.util.Arrays;
import java.util.UUID;

public class ABDevice implements Device, Parcelable {
    private static final String TAG = ABDevice.class.getSimpleName();
    private static final String SPP_THREAD_NAME = "SPP_THREAD";

    public static final UUID BROADCAST_SERVICE_UUID = UUID.fromString("0000fdb3-0000-1000-8000-00805f9b34fb");
    /**
     * Handshake states: IDLE, then WAIT_RESPONSE after the random is sent, then WAIT_RESULT after
     * the challenge, ending in PASS or NOT_PASS; release or an SPP STATE_NONE returns to IDLE.
     */
    public static final int AUTHENTICATION_STATE_IDLE = 0;
    public static final int AUTHENTICATION_STATE_WAIT_RESPONSE = 1;
    public static final int AUTHENTICATION_STATE_WAIT_RESULT = 2;
    public static final int AUTHENTICATION_STATE_PASS = 3;
    public static final int AUTHENTICATION_STATE_NOT_PASS = 4;
    /**
     * PodDeviceReceiver uses this key to look up manufacturer-specific advertisement data.
     */
    public static final int MANUFACTURER_ID = 939;

    /**
     * The identity fields are fixed at construction; updateDeviceStatus changes only the
     * connection, auth-need, battery and charging fields below.
     */
    private final BluetoothDevice mBleDevice;
    private final int mProductId;
    private final String mClassicAddress;
    private boolean isConnected;
    private boolean needAuth;
    private int mLeftPodBatteryLevel;
    private int mRightPodBatteryLevel;
    private int mCaseBatteryLevel;
    private boolean mLeftPodCharging;
    private boolean mRightPodCharging;
    private boolean mCaseCharging;

    /**
     * Written by release on the caller's thread and by sppCallback and handleReadData on the SPP
     * thread.
     */
    private int authenticationState = AUTHENTICATION_STATE_IDLE;

    private BluetoothDevice mClassicDevice;
    /**
     * Volatile because release nulls it on the caller's thread while the SPP thread reads it in
     * sppSend.
     */
    private volatile BluetoothSppService sppService;
    private Handler sppHandler;
    private ABAuthenticator authenticator;

    private DataDelegate dataDelegate;
    private ConnectionStateCallback connectionStateCallback;

    public void setConnectionStateCallback(ConnectionStateCallback connectionStateCallback) {
        this.connectionStateCallback = connectionStateCallback;
    }

    public void setDataDelegate(DataDelegate dataDelegate) {
        this.dataDelegate = dataDelegate;
    }

    /**
     * Copies the beacon's status, then resolves the classic device from the beacon's classic
     * address; getRemoteDevice throws IllegalArgumentException if that address is not a valid MAC
     * string. The authenticator is keyed by the same address.
     */
    public ABDevice(BluetoothDevice device, DeviceBeacon deviceBeacon) {
        mBleDevice = device;
        mProductId = deviceBeacon.getProductId();
        mClassicAddress = deviceBeacon.getClassicAddress();

        isConnected = deviceBeacon.isConnected();
        needAuth = deviceBeacon.isNeedAuth();
        mLeftPodBatteryLevel = deviceBeacon.getLeftPodBatteryLevel();
        mRightPodBatteryLevel = deviceBeacon.getRightPodBatteryLevel();
        mCaseBatteryLevel = deviceBeacon.getCaseBatteryLevel();
        mLeftPodCharging = deviceBeacon.isLeftPodCharging();
        mRightPodCharging = deviceBeacon.isRightPodCharging();
        mCaseCharging = deviceBeacon.isCaseCharging();

        mClassicDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mClassicAddress);
        authenticator = new ABAuthenticator(mClassicAddress);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, with 1 meaning true. The
     * handshake state, SPP service and callbacks are not carried, so the copy starts IDLE with a
     * new authenticator and no listeners.
     */
    protected ABDevice(Parcel in) {
        mBleDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        mProductId = in.readInt();
        mClassicAddress = in.readString();
        isConnected = in.readInt() == 1;
        needAuth = in.readInt() == 1;
        mLeftPodBatteryLevel = in.readInt();
        mRightPodBatteryLevel = in.readInt();
        mCaseBatteryLevel = in.readInt();
        mLeftPodCharging = in.readInt() == 1;
        mRightPodCharging = in.readInt() == 1;
        mCaseCharging = in.readInt() == 1;

        mClassicDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mClassicAddress);
        authenticator = new ABAuthenticator(mClassicAddress);
    }

    /**
     * Beacons for a different classic address are ignored; the identity fields never change here,
     * and the handshake state is left untouched.
     */
    public void updateDeviceStatus(DeviceBeacon beacon) {
        if (mClassicAddress.equals(beacon.getClassicAddress())) {
            isConnected = beacon.isConnected();
            needAuth = beacon.isNeedAuth();
            mLeftPodBatteryLevel = beacon.getLeftPodBatteryLevel();
            mRightPodBatteryLevel = beacon.getRightPodBatteryLevel();
            mCaseBatteryLevel = beacon.getCaseBatteryLevel();
            mLeftPodCharging = beacon.isLeftPodCharging();
            mRightPodCharging = beacon.isRightPodCharging();
            mCaseCharging = beacon.isCaseCharging();
        }
    }

    public BluetoothDevice getBleDevice() {
        return mBleDevice;
    }

    public BluetoothDevice getClassicDevice() {
        return mClassicDevice;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getBleName() {
        return mBleDevice.getName();
    }

    @Override
    public String getBtName() {
        return mClassicDevice.getName();
    }

    @Override
    public String getBleAddress() {
        return mBleDevice.getAddress();
    }

    public int getProductId() {
        return mProductId;
    }

    @Override
    public String getClassicAddress() {
        return mClassicAddress;
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public int getLeftPodBatteryLevel() {
        return mLeftPodBatteryLevel;
    }

    @Override
    public int getRightPodBatteryLevel() {
        return mRightPodBatteryLevel;
    }

    @Override
    public int getCaseBatteryLevel() {
        return mCaseBatteryLevel;
    }

    @Override
    public boolean isLeftPodCharging() {
        return mLeftPodCharging;
    }

    @Override
    public boolean isRightPodCharging() {
        return mRightPodCharging;
    }

    @Override
    public boolean isCaseCharging() {
        return mCaseCharging;
    }

    /**
     * Delegates to the authenticator, which also supplies the random sent in the auth command when
     * the link connects.
     */
    public byte[] getRandom() {
        return authenticator.getRandom();
    }

    public int getAuthenticationState() {
        return authenticationState;
    }

    /**
     * The field order here is the format the Parcel constructor reads, so any field added or
     * reordered must change in both places together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mBleDevice, flags);
        dest.writeInt(mProductId);
        dest.writeString(mClassicAddress);
        dest.writeInt(isConnected ? 1 : 0);
        dest.writeInt(needAuth ? 1 : 0);
        dest.writeInt(mLeftPodBatteryLevel);
        dest.writeInt(mRightPodBatteryLevel);
        dest.writeInt(mCaseBatteryLevel);
        dest.writeInt(mLeftPodCharging ? 1 : 0);
        dest.writeInt(mRightPodCharging ? 1 : 0);
        dest.writeInt(mCaseCharging ? 1 : 0);
    }

    public static final Parcelable.Creator<ABDevice> CREATOR = new Parcelable.Creator<ABDevice>() {
        @Override
        public ABDevice createFromParcel(Parcel in) {
            return new ABDevice(in);
        }

        @Override
        public ABDevice[] newArray(int size) {
            return new ABDevice[size];
        }
    };

    /**
     * Only starts bonding the classic device; the SPP link and the handshake begin in startAuth.
     */
    @Override
    public void connect() {
        mClassicDevice.createBond();
    }

    /**
     * From IDLE, this starts the SPP thread and service and connects, and the handshake continues
     * in sppCallback. In PASS it reports success again at once on the calling thread.
     * WAIT_RESPONSE, WAIT_RESULT and NOT_PASS do nothing, so a failed device needs release before
     * it can retry.
     */
    @Override
    public void startAuth() {
        if (authenticationState == AUTHENTICATION_STATE_IDLE) {
            startSppThread();
            sppService = new BluetoothSppService(sppHandler);
            sppService.connect(mClassicDevice);
        } else if (authenticationState == AUTHENTICATION_STATE_PASS) {
            if (connectionStateCallback != null) {
                connectionStateCallback.onReceiveAuthResult(this, true);
            }
        }
    }

    /**
     * Returns false unless the SPP link is connected and the handshake has passed; true means the
     * bytes were handed to the service, not that they arrived.
     */
    @Override
    public boolean send(byte[] data) {
        if (sppService != null && sppService.getState() == BluetoothSppService.STATE_CONNECTED && authenticationState ==  AUTHENTICATION_STATE_PASS) {
            sppSend(data);
            return true;
        }
        return false;
    }

    /**
     * Setting IDLE first makes handleReadData drop any reads that arrive late; when there is no
     * service, nothing else happens.
     */
    @Override
    public void release() {
        Log.v(TAG, "release");
        authenticationState = AUTHENTICATION_STATE_IDLE;
        if (sppService != null) {
            this.sppService.stop();
            this.sppService = null;
            // quitSafely still delivers the disconnect that stop has just posted
            sppHandler.getLooper().quitSafely();
        }
    }

    /**
     * Runs on the SPP HandlerThread for every message from the service; returning true marks each
     * message as handled.
     */
    private final Handler.Callback sppCallback = message -> {
        switch (message.what) {
            case BluetoothSppService.MESSAGE_STATE_CHANGE:
                // On connection, the handshake starts by sending the random when needAuth is set;
                // otherwise the device passes at once and success is reported.
                if (message.arg1 == BluetoothSppService.STATE_CONNECTED) {
                    if (needAuth) {
                        authenticationState = AUTHENTICATION_STATE_WAIT_RESPONSE;
                        sppSend(CMD.getAuthRandom(authenticator.getRandom()));
                    } else {
                        authenticationState = AUTHENTICATION_STATE_PASS;
                        if (connectionStateCallback != null) {
                            connectionStateCallback.onReceiveAuthResult(this, true);
                        }
                    }
                } else if (message.arg1 == BluetoothSppService.STATE_NONE) {
                    // The link is lost or stopped: any handshake progress is discarded and the
                    // listener is told of the disconnect.
                    authenticationState = AUTHENTICATION_STATE_IDLE;
                    if (connectionStateCallback != null) {
                        connectionStateCallback.onDisconnected();
                    }
                }
                break;
            case BluetoothSppService.MESSAGE_READ:
                handleReadData((byte[]) message.obj);
                break;
            case BluetoothSppService.MESSAGE_WRITE:
                // Written bytes reach the delegate only after PASS, so the handshake's own random
                // and challenge commands are not reported.
                if (authenticationState == AUTHENTICATION_STATE_PASS && dataDelegate != null) {
                    byte[] data = (byte[]) message.obj;
                    dataDelegate.onWriteData(data);
                }
                break;
        }
        return true;
    };

    /**
     * Routes each inbound frame by handshake state. During the handshake, frames are checked
     * against fixed shapes; after PASS they go to the delegate; in IDLE or NOT_PASS they are
     * dropped.
     */
    private void handleReadData(byte[] data) {
        switch (authenticationState) {
            case AUTHENTICATION_STATE_IDLE:
                break;
            case AUTHENTICATION_STATE_WAIT_RESPONSE:
                // A valid reply is 17 bytes: tag 0x11 followed by 16 response bytes, so
                // copyOfRange(data, 1, 17) yields exactly 16. A 16-byte frame, or one with another
                // tag, falls through to NOT_PASS below.
                if (data.length == 17 && data[0] == 0x11) {
                    byte[] response = Arrays.copyOfRange(data, 1, 17);
                    if (authenticator.checkResponse(response)) {
                        authenticationState = AUTHENTICATION_STATE_WAIT_RESULT;
                        sppSend(CMD.getAuthChallenge(authenticator.getChallenge()));
                        break;
                    } else {
                        Log.v(TAG, "checkResponse: Failed");
                    }
                }
                authenticationState = AUTHENTICATION_STATE_NOT_PASS;
                if (connectionStateCallback != null) {
                    connectionStateCallback.onReceiveAuthResult(this, false);
                }
                break;
            case AUTHENTICATION_STATE_WAIT_RESULT:
                // Only the exact two bytes 0x13 0x00 pass; 0x13 0x01 or a three-byte frame, for
                // example, gives NOT_PASS. Both outcomes are reported to the listener.
                if (data.length == 2 && data[0] == 0x13 && data[1] == 0x00) {
                    authenticationState = AUTHENTICATION_STATE_PASS;
                } else {
                    authenticationState = AUTHENTICATION_STATE_NOT_PASS;
                }

                if (connectionStateCallback != null) {
                    connectionStateCallback.onReceiveAuthResult(this, authenticationState == AUTHENTICATION_STATE_PASS);
                }
                break;
            case AUTHENTICATION_STATE_PASS:
                if (dataDelegate != null) {
                    dataDelegate.onReceiveData(data);
                }
                break;
            case AUTHENTICATION_STATE_NOT_PASS:
                break;
        }
    }

    private void sppSend(byte[] data) {
        // release may have dropped the service while this message waited on the SPP thread
        BluetoothSppService service = sppService;
        if (service != null) {
            service.write(data);
        }
    }

    /**
     * Each call starts a new thread whose looper feeds sppCallback; the handler must exist before
     * BluetoothSppService is built, because the service is given it.
     */
    private void startSppThread() {
        HandlerThread sppThread = new HandlerThread(SPP_THREAD_NAME);
        sppThread.start();
        sppHandler = new Handler(sppThread.getLooper(), sppCallback);

    }

    /**
     * Called from the SPP thread, except that startAuth in PASS calls onReceiveAuthResult on the
     * caller's thread.
     */
    public interface ConnectionStateCallback {
        void onReceiveAuthResult(ABDevice abDevice, boolean result);

        void onDisconnected();
    }

    /**
     * onReceiveData gets frames read after PASS and onWriteData gets frames written after PASS,
     * both on the SPP thread.
     */
    public interface DataDelegate {
        void onReceiveData(byte[] data);

        void onWriteData(byte[] data);
    }
}
