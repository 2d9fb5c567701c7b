package com.galvozo.utils;

public class BluetoothUtils {

    /** Six bytes as the "AA:BB:CC:DD:EE:FF" form that BluetoothAdapter.getRemoteDevice takes. */
    public static String getAddressStringFromByte(byte[] address) {
        StringBuilder sb = new StringBuilder();
        for (byte b : address) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
