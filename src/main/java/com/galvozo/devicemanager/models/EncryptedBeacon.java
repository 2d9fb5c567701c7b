/*
 * Beacon variant that keeps the 16 bytes after the common header as an opaque encrypted payload,
 * so the battery fields are never set and isDecrypted stays false. Parceling writes only the raw
 * array, and the creator re-parses it through the constructor.
 */
package com.galvozo.devicemanager.models;

import android.os.Parcel;
import android.os.Parcelable;

public class EncryptedBeacon extends DeviceBeacon {

    public static final int BEACON_DATA_LENGTH = 29;

    private final byte[] encryptedData;
    private boolean isDecrypted = false;

    public EncryptedBeacon(byte[] data) {
        super(data);
        // Encrypted payload
        encryptedData = new byte[16];
        // Reads offsets 10 to 25; with the declared length of 29, three trailing bytes stay unread
        // here.
        byteBuffer.get(encryptedData);
    }

    @Override
    public boolean isDecrypted() {
        return isDecrypted;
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

    public static final Parcelable.Creator<EncryptedBeacon> CREATOR = new Parcelable.Creator<EncryptedBeacon>() {
        @Override
        public EncryptedBeacon createFromParcel(Parcel source) {
            return new EncryptedBeacon(source.createByteArray());
        }

        @Override
        public EncryptedBeacon[] newArray(int size) {
            return new EncryptedBeacon[size];
        }
    };
}
