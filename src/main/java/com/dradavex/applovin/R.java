package com.dradavex.applovin;

public final class R {

	private R()
	{
		// not intended to be instantiated
	}
}
