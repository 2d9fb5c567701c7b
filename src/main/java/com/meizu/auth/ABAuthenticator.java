package com.meizu.auth;

import com.galvozo.mz_vvi.MzVvi;
import com.galvozo.utils.ParserUtils;

import java.security.SecureRandom;

/**
 * Earbud authentication for one classic address: a random for the device, its 16-byte response
 * checked by MzVvi against the address, and the challenge that MzVvi gives for the address.
 */
public class ABAuthenticator {
    private final byte[] biome;
    private final byte[] random = new byte[16];

    public ABAuthenticator(String classicAddress) {
        biome = ParserUtils.toByteArray(classicAddress.replace(":", ""));
        new SecureRandom().nextBytes(random);
    }

    public byte[] getRandom() {
        return random;
    }

    public boolean checkResponse(byte[] response) {
        return MzVvi.verifyAccessoryData(biome, response);
    }

    public byte[] getChallenge() {
        return MzVvi.getAccessoryData(biome);
    }
}
