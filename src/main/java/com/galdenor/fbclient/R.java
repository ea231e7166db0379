package com.galdenor.fbclient;

public final class R {

    private R() {
        // empty
    }
}
