package com.dradavex.bbbsocial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class BBBWebViewActivity extends Activity{
    private static final String APP_TAG = "BBBSocial-WV";
    private static String URL = "";
    private static Context appContext;
	private WebView mWebView_;

    public static void showWebview(final Activity activity, String URL) {
        BBBNotifications.Log_(activity, "showWebview: " +  URL);
    	// The intent has no extras, so the URL reaches the new activity through a static field. A
    	// second call before onCreate replaces it. Only the caller's application context is kept.
    	BBBWebViewActivity.URL = URL;
        BBBWebViewActivity.appContext = activity.getApplicationContext();
        activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Intent intent = new Intent(activity, BBBWebViewActivity.class);
		    	activity.startActivity(intent);  
			}
		});
    }
    
 	@Override
 	public void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
 		BBBNotifications.Log_(this, "onCreate");
 		mWebView_ = new WebView(this);
 		WebSettings webSettings = mWebView_.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Back on the first page pauses the timers of every web view in the process; a web view
        // shown again resumes them.
        mWebView_.resumeTimers();
 		// requestFeature must come before setContentView.
 		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
 		setContentView(mWebView_);
 		mWebView_.loadUrl(URL);
 	}
 
 	@Override
 	public void onBackPressed() {
        BBBNotifications.Log_(this, "onBackPressed");
		if(mWebView_!=null)
		{
			if(mWebView_.canGoBack()) {
				mWebView_.goBack();
			} else {
				// On the first page back tears the view down and closes the activity. The field is
				// nulled, so a repeated back takes the else branch.
				mWebView_.clearHistory();
				mWebView_.clearCache(true);
				mWebView_.loadUrl("about:blank");
				mWebView_.freeMemory();
				mWebView_.pauseTimers();
				mWebView_.removeAllViews();
				mWebView_.destroy();
				mWebView_ = null;
	 			finish();
			}
		}
		else
		{
            BBBNotifications.Log_(this, "No Webview??? Why Are we here?");
			super.onBackPressed();
	 		finish();
		}
		
 	}

 	@Override
 	protected void onDestroy() {
 		// A destroy without back on the first page (rotation, the system) still frees the view.
 		if(mWebView_!=null) {
 			mWebView_.destroy();
 			mWebView_ = null;
 		}
 		super.onDestroy();
 	}

}
