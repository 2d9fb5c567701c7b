/*
 * Loads the native mz_vvi library when the class initializes and wraps its two native calls with
 * length checks: a 6-byte first argument, plus a 16-byte second one for verification.
 */
package com.galvozo.mz_vvi;

public final class MzVvi {
    static {
        System.loadLibrary("mz_vvi");
    }

    public static byte[] getAccessoryData(byte[] biome) {
        if (biome.length != 6) {
            return null;
        }
        return _getAccessoryData(biome);
    }

    public static boolean verifyAccessoryData(byte[] biome, byte[] data) {
        if (biome.length != 6 || data.length != 16) {
            return false;
        }
        return _verifyAccessoryData(biome, data);
    }

    private static native byte[] _getAccessoryData(byte[] data);

    private static native boolean _verifyAccessoryData(byte[] biome, byte[] data);
}
