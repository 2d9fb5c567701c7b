package com.galvozo.mz_vvi;

public final class R {
    private R() {
    }
}
