package com.dradavex.bbbsocial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class BBBWebViewActivity extends Activity{
    private static final String APP_TAG = "BBBSocial-WV";
    private static String URL = "";
    private static Activity act;
	private WebView mWebView_;

    public static void showWebview(final Activity activity, String URL) {
        BBBNotifications.Log_(activity, "showWebview: " +  URL);
    	// The intent has no extras, so the URL and caller reach the new activity through these
    	// static fields. A second call before onCreate replaces the URL.
    	BBBWebViewActivity.URL = URL;
        BBBWebViewActivity.act = activity;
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
 		BBBNotifications.Log_(act, "onCreate");
 		mWebView_ = new WebView(this);
 		WebSettings webSettings = mWebView_.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
 		// requestFeature must come before setContentView.
 		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
 		setContentView(mWebView_);
 		mWebView_.loadUrl(URL);
 	}
 
 	@Override
 	public void onBackPressed() {
        BBBNotifications.Log_(act, "onBackPressed");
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
            BBBNotifications.Log_(act, "No Webview??? Why Are we here?");
			super.onBackPressed();
	 		finish();
		}
		
 	}

}
