package com.dradavex.tapjoy;

public final class R {
	private R() {
	}
}
