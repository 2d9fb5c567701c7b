package com.galvozo.devicemanager.cmd;

/**
 * Authentication frames sent over SPP: a command byte, then its payload. The device answers the
 * random with 0x11 and 16 bytes, and the challenge with 0x13 and a status byte.
 */
public class CMD {
    public static final byte AUTH_RANDOM = 0x10;
    public static final byte AUTH_CHALLENGE = 0x12;

    public static byte[] getAuthRandom(byte[] random) {
        return frame(AUTH_RANDOM, random);
    }

    public static byte[] getAuthChallenge(byte[] challenge) {
        return frame(AUTH_CHALLENGE, challenge);
    }

    private static byte[] frame(byte cmd, byte[] payload) {
        byte[] frame = new byte[payload.length + 1];
        frame[0] = cmd;
        System.arraycopy(payload, 0, frame, 1, payload.length);
        return frame;
    }
}
