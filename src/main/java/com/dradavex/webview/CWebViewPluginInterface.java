/*
 * Bridges the WebView to native code: page JavaScript calls BridgeToGame.call, which forwards to
 * native CallFromJS, and CWebViewPlugin calls the other native methods on load, error and
 * animation end.
 */
package com.dradavex.webview;

import android.webkit.JavascriptInterface;

class CWebViewPluginInterface {

	private long nativeHandle;
	private CWebViewPlugin mPlugin;
	
	public CWebViewPluginInterface(CWebViewPlugin plugin , long nativePtr) {
		mPlugin = plugin;
		nativeHandle = nativePtr;
	}

	@JavascriptInterface
	public void call(String message) {
		CallFromJS(message);
	}

	public native void CallFromJS(String message);
	public native void CallOnLoaded(String message);
	public native void CallOnError(String message);
	public native void CallOnShowAnimComplete();
	public native void CallOnCloseAnimComplete();
}
