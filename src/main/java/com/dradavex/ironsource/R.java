package com.dradavex.ironsource;

public final class R {
    private R() {}
}
