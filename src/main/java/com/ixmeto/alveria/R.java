package com.ixmeto.alveria;

public final class R {
    private R() {
    }
}
