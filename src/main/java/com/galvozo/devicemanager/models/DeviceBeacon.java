/*
 * Parses the common header of a raw beacon byte array in little-endian order: one format byte, a
 * two-byte product ID, a six-byte classic address and a flag byte. The constructor leaves the
 * shared byteBuffer positioned just after these 10 bytes, so each subclass constructor continues
 * reading its own fields from there. The battery and charging fields start at 0 and false and are
 * filled only by subclasses.
 */
package com.galvozo.devicemanager.models;

import android.os.Parcelable;

import com.galvozo.utils.BluetoothUtils;
import com.galvozo.utils.ParserUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class DeviceBeacon implements Parcelable {

    public static final int DEVICE_STATUS_DISCONNECTED = 0b00;
    public static final int DEVICE_STATUS_CONNECTED    = 0b01;

    private static final int POS_NEED_AUTH      = 0;
    private static final int POS_USE_ENCRYPT    = 1;
    private static final int POS_DEVICE_STATUS  = 2;

    private final int formatVersion;
    private final int productId;
    private final String mClassicAddress;
    private final boolean needAuth;
    private final boolean useEncrypt;
    private final int deviceStatus;

    protected boolean mLeftPodCharging;
    protected int mLeftPodBatteryLevel;

    protected boolean mRightPodCharging;
    protected int mRightPodBatteryLevel;

    protected boolean mCaseCharging;
    protected int mCaseBatteryLevel;

    protected final ByteBuffer byteBuffer;

    final byte[] data;

    /**
     * The array must hold at least 10 bytes, or the relative gets throw BufferUnderflowException.
     * For example, leading bytes 0x21, 0x34, 0x12 give format version 1 (low nibble) and product
     * ID 0x1234.
     */
    DeviceBeacon(byte[] data) {
        // Raw beacon data
        if (data == null) {
            throw new IllegalArgumentException("Invalid beacon data");
        }
        this.data = data;
        // Set the little-endian byteOrder in the new ByteBuffer Object
        this.byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Get Format version
        formatVersion = (byteBuffer.get() & 0xFF) & 0x0F;
        // Get Product ID
        productId = (byteBuffer.getShort()) & 0xFFFF;
        // Classic Address
        byte[] addr = new byte[6];
        byteBuffer.get(addr);
        mClassicAddress = BluetoothUtils.getAddressStringFromByte(addr);
        // flag byte
        byte flagByte = byteBuffer.get();
        needAuth = ParserUtils.getBitValue(flagByte, POS_NEED_AUTH) == 1;
        useEncrypt = ParserUtils.getBitValue(flagByte, POS_USE_ENCRYPT) == 1;
        // Bits 2 and 3 of the flag byte form the status, and the mask discards the sign bits an
        // arithmetic shift of a negative byte brings in. For example, flag 0b00000100 gives status
        // 1, which isConnected reports as connected, while statuses 2 and 3 read as not connected.
        deviceStatus = (flagByte >> POS_DEVICE_STATUS) & 0b11;
    }

    public int getFormatVersion() {
        return formatVersion;
    }

    public int getProductId() {
        return productId;
    }

    public boolean isConnected() {
        return deviceStatus == DEVICE_STATUS_CONNECTED;
    }

    public String getClassicAddress() {
        return mClassicAddress;
    }

    public boolean isNeedAuth() {
        return needAuth;
    }

    /**
     * Tells callers whether the battery and charging getters hold parsed values, since otherwise
     * they return the defaults 0 and false.
     */
    public abstract boolean isDecrypted();

    public int getLeftPodBatteryLevel() {
        return mLeftPodBatteryLevel;
    }

    public int getRightPodBatteryLevel() {
        return mRightPodBatteryLevel;
    }

    public int getCaseBatteryLevel() {
        return mCaseBatteryLevel;
    }

    public boolean isLeftPodCharging() {
        return mLeftPodCharging;
    }

    public boolean isRightPodCharging() {
        return mRightPodCharging;
    }

    public boolean isCaseCharging() {
        return mCaseCharging;
    }
}
