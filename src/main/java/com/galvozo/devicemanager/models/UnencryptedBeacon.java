/*
 * Beacon variant that reads three plain battery bytes right after the 10-byte common header,
 * giving a 13-byte beacon, one byte each for left pod, right pod and case, so isDecrypted always
 * returns true. Parceling stores the raw array, and the creator re-parses it, so every derived
 * field is rebuilt from data.
 */
package com.galvozo.devicemanager.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.galvozo.utils.ParserUtils;

public class UnencryptedBeacon extends DeviceBeacon {

    public static final int BEACON_DATA_LENGTH = 13;

    private static final int POS_CHARGING_STATUS = 7; //for battery bytes

    public UnencryptedBeacon(byte[] data) {
        super(data);
        // Left Pod Battery
        byte batteryByte = byteBuffer.get();
        mLeftPodCharging = ParserUtils.getBitValue(batteryByte, POS_CHARGING_STATUS) == 1;
        // Bit 7 is the charging flag and the low seven bits are the level; for example, byte 0xE4
        // gives charging true and level 0x64 = 100, and the mask also drops the sign extension of
        // negative bytes.
        mLeftPodBatteryLevel = batteryByte & 0b1111111;
        // Right Pod Battery
        batteryByte = byteBuffer.get();
        mRightPodCharging = ParserUtils.getBitValue(batteryByte, POS_CHARGING_STATUS) == 1;
        mRightPodBatteryLevel = batteryByte & 0b1111111;
        // Case Battery
        batteryByte = byteBuffer.get();
        mCaseCharging = ParserUtils.getBitValue(batteryByte, POS_CHARGING_STATUS) == 1;
        mCaseBatteryLevel = batteryByte & 0b1111111;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public  void writeToParcel(Parcel dest, int flags) {
        // Write the beacon data to the receiving parcel.
        dest.writeByteArray(data);
    }

    @Override
    public boolean isDecrypted() {
        return true;
    }

    public static final Parcelable.Creator<UnencryptedBeacon> CREATOR = new Parcelable.Creator<UnencryptedBeacon>() {
        @Override
        public UnencryptedBeacon createFromParcel(Parcel source) {
            return new UnencryptedBeacon(source.createByteArray());
        }

        @Override
        public UnencryptedBeacon[] newArray(int size) {
            return new UnencryptedBeacon[size];
        }
    };
}
