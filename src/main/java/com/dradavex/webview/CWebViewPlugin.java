/*
 * Hosts a WebView over the activity for native code. Init builds it on the UI thread inside a
 * full-screen FrameLayout added on top of the content, and CWebViewPluginInterface carries page
 * loads, errors, custom-scheme URLs and animation ends back to native. Public methods may be
 * called from any thread; each posts its work with runOnUiThread and does nothing while mWebView
 * is null. Init must come before any other call, as it sets activity, and Destroy removes the view
 * and keyboard listener, after which Init can build a new one. A global layout listener tracks
 * whether the soft keyboard is open.
 */
package com.dradavex.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class CWebViewPlugin {
	
	/**
	 * Created in Init together with the WebView and exposed to page JavaScript; also the channel
	 * for all native callbacks.
	 */
	private CWebViewPluginInterface mWebViewPlugin;
	private WebView mWebView;
	private Activity activity;
	private FrameLayout layout = null;
	private boolean canGoBack;
	private boolean canGoForward;
	private boolean isKeyboardVisible = false;
	/**
	 * Prefixes matched by StartsWithCustomURIScheme; AddScheme keeps them free of duplicates.
	 */
	private ArrayList<String> customURISchemes = new ArrayList<String>();
	/**
	 * Shared by SlideIn, SlideOut and Animate; set just before each Animate call.
	 */
	private Animation mAnimation = null;
	private ViewTreeObserver.OnGlobalLayoutListener mKeyboardListener = null;

	public Activity GetActivity() {
		return activity;
	}
	
	public boolean IsInitialized() {
		return (mWebView != null);
	}

	public void Init(Activity activity, long nativePtr, boolean transparent) {
		this.activity = activity;
		Log.d("Webview", "Init Webview");

		// Captured for CWebViewPluginInterface, since inside the Runnable this refers to the
		// Runnable.
		final CWebViewPlugin self = this;
		
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// A repeated Init leaves the existing WebView, layout and interface untouched.
				if (mWebView != null) {
					Log.d("Webview", "webview isn't null");
					return;
				}
				
				Log.d("Webview", "Create Webview");
				final WebView webView = new WebView(CWebViewPlugin.this.activity);
				// Starts hidden; SetVisibility or SlideIn shows it.
				webView.setVisibility(View.GONE);
		
				
				webView.setFocusable(true);
				webView.setFocusableInTouchMode(true);

				webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				webView.setWebChromeClient(new WebChromeClient());
				
				// Assigned before the client and JavaScript interface are attached, as both use
				// it.
				mWebViewPlugin = new CWebViewPluginInterface(self, nativePtr);
				
				webView.setWebViewClient(new WebViewClient() {

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						Log.d("Webview", "onReceivedError ------------- " + description);
						// Swaps the error page for a blank one, then reports code, description and
						// failing URL to native as one tab-separated string.
						webView.loadUrl("about:blank");

						canGoBack = webView.canGoBack();
						canGoForward = webView.canGoForward();
						mWebViewPlugin.CallOnError(errorCode + "\t" + description + "\t"	+ failingUrl);
					}

					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						canGoBack = webView.canGoBack();
						canGoForward = webView.canGoForward();
						Log.d("Webview", "onPageStarted");
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						canGoBack = webView.canGoBack();
						canGoForward = webView.canGoForward();
						Log.d("Webview", "onPageFinished");
						mWebViewPlugin.CallOnLoaded(url);

					}

					@Override
					public void onLoadResource(WebView view, String url) {
						canGoBack = webView.canGoBack();
						canGoForward = webView.canGoForward();
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						canGoBack = webView.canGoBack();
						canGoForward = webView.canGoForward();
						
						// Returning false lets the WebView load these itself; every other outcome
						// below returns true, so the WebView does not load the URL.
						if (url.startsWith("http://") || url.startsWith("https://") ||
							url.startsWith("file://") || url.startsWith("javascript:")) {
							
							return false;
						}
						
						// Plain prefix match: with scheme game: added, game:quit goes to native as
						// the whole URL string.
						if (StartsWithCustomURIScheme(url)) {
							mWebViewPlugin.CallFromJS(url);
						
							return true;
						}

						// Otherwise allow the OS to handle it
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						// Any other scheme, such as mailto:, goes to the system as an ACTION_VIEW
						// intent.
						try {
							view.getContext().startActivity(intent);
						} catch (ActivityNotFoundException e) {
							// No installed app handles the scheme, so the page stays
						}
						return true;
					}
				});


				// Page scripts reach native code as BridgeToGame.call(message).
				webView.addJavascriptInterface(mWebViewPlugin, "BridgeToGame");
				
				WebSettings settings = webView.getSettings();
				settings.setSupportZoom(false);
				settings.setJavaScriptEnabled(true);		
				
				// A local page may read its own local files, but not other origins
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					settings.setAllowUniversalAccessFromFileURLs(false);
					settings.setAllowFileAccessFromFileURLs(true);
				}
				
				// Enable Database
				settings.setDatabaseEnabled(true);
				settings.setDomStorageEnabled(true);
				
				// Private app directory for WebView database storage.
				String databasePath = webView.getContext().getDir("databases", Context.MODE_PRIVATE).getPath();
				settings.setDatabasePath(databasePath);
				

				if (transparent)
					webView.setBackgroundColor(Color.TRANSPARENT);
				
				if (layout == null) {
					layout = new FrameLayout(CWebViewPlugin.this.activity);
					
					CWebViewPlugin.this.activity.addContentView(layout, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT));
					
					layout.setFocusable(true);
					layout.setFocusableInTouchMode(true);
				}
				
				// Fills the layout; SetMargins later replaces these parameters to inset the page.
				layout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY));

				// Published last, so other UI-thread calls see the WebView only once it is fully
				// set up.
				mWebView = webView;				
			}
		});
		
        // Setup a listener to figure out if the keyboard is visible or not
        final View activityRootView = activity.getWindow().getDecorView().getRootView();
        // Runs on the calling thread, not in the Runnable, and drops any listener from an earlier
        // Init so listeners do not stack.
        if (mKeyboardListener != null)
        	activityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardListener);
        mKeyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		     @Override
		     public void onGlobalLayout() {
		          Rect r = new Rect();
		          activityRootView.getWindowVisibleDisplayFrame(r);
		          
		          Display display = activity.getWindowManager().getDefaultDisplay(); 
		          Point size = new Point();
		          display.getSize(size);
		          int screenHeight = size.y;
		          
		          // Root height minus visible frame height is the covered part, and more than a
		          // third of the screen counts as keyboard. E.g. on a 1920 screen the threshold is
		          // 640: a visible frame from 0 to 1100 in a 1920 root gives 820, so visible; a
		          // frame of 1850 gives 70, so hidden.
		          int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
		          if (heightDiff > screenHeight / 3 ) {
		              isKeyboardVisible = true;
		          } else {
		        	  isKeyboardVisible = false;
		          }
		     }
		};
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardListener);
		
	}
	
	public void Destroy() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Removed before the null check, so it is unhooked even when no WebView exists.
				if (mKeyboardListener != null) {
					activity.getWindow().getDecorView().getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardListener);
					mKeyboardListener = null;
				}

				if (mWebView == null) {
					Log.d("Webview", "Destroy null webview");
					return;
				}
				Log.d("Webview", "Destroy start");
				
				mWebView.stopLoading();
				
				// Detaches the whole layout from the activity, then the WebView from the layout,
				// before destroy; with layout null the next Init adds a fresh one.
				ViewGroup parent = (ViewGroup)layout.getParent();
				parent.removeView(layout);
                layout.removeView(mWebView);

                layout = null;

				mWebView.destroy();
				
				mWebView = null;
						
				Log.d("Webview", "Destroy end");
			}
		});
	}

	public void AddScheme(String scheme) {
		if (!customURISchemes.contains(scheme))
			customURISchemes.add(scheme);
	}

	
	/**
	 * True when url begins with any registered scheme, checked in insertion order.
	 */
	private boolean StartsWithCustomURIScheme(String url) {
		for (String scheme : this.customURISchemes) { 
		    if(url.startsWith(scheme)) {  // url starts directly with the scheme defined
		        return true;
		    }
		}
		
		return false;
	}

	
	public void LoadURL(final String url) {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView == null) {
					Log.d("Webview", "LoadURL webview is null");
					return;
				}
	
				Log.d("Webview", "LoadURL");
				mWebView.loadUrl(url);
			}
		});
	}

	public void LoadHTML(final String html, final String baseURL) {
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView == null) return;
				
				// baseURL is the address that relative links in html resolve against; no history
				// URL is passed.
				mWebView.loadDataWithBaseURL(baseURL, html, "text/html", "UTF8", null);
			}
		});
	}

	public void EvaluateJS(final String js) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView == null) return;
				// Runs the script through a javascript: URL; its result is not returned.
				mWebView.loadUrl("javascript:" + js);
			}
		});
	}

	public void GoBack() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView == null) return;
				mWebView.goBack();
			}
		});
	}

	public void GoForward() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView == null) return;
				mWebView.goForward();
			}
		});
	}
	
	public void SetMargins(int left, int top, int right, int bottom) {
		
		// Built on the caller's thread and applied on the UI thread; margins are in pixels, so
		// SetMargins(0, 100, 0, 0) leaves the top 100 pixels of the game uncovered.
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY);
		params.setMargins(left, top, right, bottom);
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView == null) return;
				mWebView.setLayoutParams(params);
			}
		});
	}
	
	public void SetVisibility(final boolean aVisibility) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SetVisible(aVisibility);
			}
		});
	}	
	
	/**
	 * Must run on the UI thread; used by SetVisibility, SlideIn and the slide-out end handler.
	 * Showing also moves focus to the layout and page so it gets key input.
	 */
	private void SetVisible(boolean aVisibility) {
		if (mWebView == null) 
			return;
		
		Log.d("Webview", "SetVisibility " + aVisibility);
		if (aVisibility == true) {
			mWebView.setVisibility(View.VISIBLE);		
			layout.requestFocus();
			mWebView.requestFocus();				
		} else {

			mWebView.setVisibility(View.GONE);

		}
	}	
	
	private boolean IsVisible() {
		// Any state other than VISIBLE, INVISIBLE included, counts as hidden; callers must check
		// mWebView for null first.
		if (mWebView.getVisibility() == View.VISIBLE)
			return true;
		else if (mWebView.getVisibility() == View.GONE)
			return false;
		else return false;
		
	}
	
	/**
	 * Last value computed by the keyboard listener; false until its first layout pass.
	 */
	public boolean IsKeyboardVisible() {
		return isKeyboardVisible;
	}

	public void SlideIn() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView == null) return;
				mAnimation = AnimationUtils.loadAnimation(activity.getBaseContext(), R.anim.slide_up);
				
				Log.d("Webview", "Animate In ------------- ");
				
				mAnimation.setAnimationListener(new Animation.AnimationListener() {				 
				    @Override
				    public void onAnimationStart(Animation animation) {
				    	 Log.d("Webview", "onAnimationStart ------------- ");
				    }				 
				    @Override
				    public void onAnimationRepeat(Animation animation) {
				    }				 
				    @Override
				    public void onAnimationEnd(Animation animation) {
				    	Log.d("Webview", "onAnimationEnd ------------- ");
				    	
				    	mWebViewPlugin.CallOnShowAnimComplete();
				    }
				});
				
		        // The animation starts first, then the view turns visible and takes focus in the
		        // same UI-thread run; native hears CallOnShowAnimComplete when it ends.
		        Animate();
		        
		        SetVisible(true);
			}
		});
	}

	public void SlideOut() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView == null) return;
				// A hidden view skips the animation and reports close complete at once, so native
				// always gets CallOnCloseAnimComplete.
				if (IsVisible()) {
					mAnimation = AnimationUtils.loadAnimation(activity.getBaseContext(), R.anim.slide_down);
					
					Log.d("Webview", "Animate Out------------- ");
					mAnimation.setAnimationListener(new Animation.AnimationListener() {                  
					    @Override
					    public void onAnimationStart(Animation animation) {
					    	 Log.d("Webview", "onAnimationStart ------------- ");
					    }                 
					    @Override
					    public void onAnimationRepeat(Animation animation) {
					    }                 
					    @Override
					    public void onAnimationEnd(Animation animation) {
					    	Log.d("Webview", "onAnimationEnd ------------- ");
					    	// Hidden only after the slide finishes, so the page stays on screen
					    	// while it moves.
					    	SetVisible(false);
					    	mWebViewPlugin.CallOnCloseAnimComplete();
					    }
					});
	
			        Animate();
				} else {
					Log.d("Webview", "Not Visible skip close anim ------------- ");
					mWebViewPlugin.CallOnCloseAnimComplete();
				}
			}
		});		
	}

	private void Animate() {
		// Clears any running animation before starting mAnimation, so a new slide replaces one
		// still in progress.
		mWebView.clearAnimation();
		mWebView.startAnimation(mAnimation);
	}
}
