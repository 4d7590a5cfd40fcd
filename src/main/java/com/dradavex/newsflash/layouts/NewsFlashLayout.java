/*
 * Native-ad overlay layouts are built on this base class. The base show does nothing; the
 * protected helpers here are the steps a subclass's show can use. Those steps are
 * checkForDefaultShowErrors, prepareView to inflate the layout onto the window's root view, the
 * setters that fill images, texts, buttons and click handlers, and reportImpression. Views are
 * looked up through the activity by id. On failure many helpers report onShowFailed to the
 * delegate, detach the overlay and restore orientation through destroyView, and tell
 * DisplayManager the display ended, some of them only when their dismiss flag is set. Looping
 * arrow animations are driven by handlers kept per view id in animationMap.
 */
package com.dradavex.newsflash.layouts;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.Spanned;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dradavex.newsflash.DisplayManager;
import com.dradavex.newsflash.NativeAd;
import com.dradavex.newsflash.NewsFlash;
import com.dradavex.newsflash.NewsFlashDelegate;
import com.dradavex.newsflash.NewsFlashUtils;
import com.dradavex.newsflash.R;
import com.dradavex.newsflash.layouts.layoutcomponents.AutoResizeTextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The id fields start at -1 and stay unused until a subclass assigns them; of them, this class
 * itself reads only layout, layoutID and background.
 */
public class NewsFlashLayout {

    protected Activity activity = null;
    protected String placement = "";
    protected String layoutName = "";
    /**
     * Read by impression, click and failure reports; reportImpression dereferences it, so it must
     * be set before that call whenever reporting is on.
     */
    protected NativeAd currentAd = null;
    protected NewsFlashDelegate delegate = null;
    protected String LOG_TAG = "NewsFlashLayout";
    /**
     * When false, reportImpression sends neither the impression nor onShowSucceeded;
     * setReportImpression switches it.
     */
    protected boolean reportImpression = true;
    /**
     * A non-base layout gets its background view made fully transparent in prepareView.
     */
    protected boolean isBaseView = true;
    /**
     * Maps a view id to the handler whose delayed runnable drives that view's left-right loop;
     * addAnimation swaps entries so one loop is kept per id.
     */
    protected Map<Integer, Handler> animationMap = new HashMap<>();

    //Layout resource and root view ids
    protected int layout = -1;
    /**
     * Root view id of the inflated layout; the public closeView finds and removes the overlay by
     * it.
     */
    protected int layoutID = -1;
    protected int background = -1;

    //Graphics and texts View ids
    protected int closeButton = -1;
    protected int mainImg = -1;
    protected int textPanel = -1;
    protected int iconImg = -1;
    protected int descriptionText = -1;
    protected int timerText = -1;
    protected int titleBar = -1;
    protected int titleImg = -1;
    protected int titleText = -1;

    //Calltoaction and actions View ids
    protected int actionBtn1 = -1;
    protected int actionBtn2 = -1;
    protected int actionBtn3 = -1;
    protected int actionBtnImg1 = -1;
    protected int actionBtnImg2 = -1;
    protected int actionBtnImg3 = -1;
    protected int actionBtnText1 = -1;
    protected int actionBtnText2 = -1;
    protected int actionBtnText3 = -1;
    protected int actionBtnIcon1 = -1;
    protected int actionBtnIcon2 = -1;
    protected int actionBtnIcon3 = -1;

    //PageCounter View ids
    protected int pageCounter = -1;
    protected int pageCounterBg = -1;
    protected int pageCounterText = -1;

    //Paging and sticker View ids
    protected int nextBtn = -1;
    protected int prevBtn = -1;
    protected int saleSticker = -1;
    protected int saleStickerImg = -1;
    protected int saleStickerText = -1;

    /**
     * Window root that adView is attached to; both are set in prepareView and used by destroyView
     * to detach the overlay.
     */
    protected ViewGroup myLayout = null;
    protected View adView = null;

    /**
     * setLayoutName() runs before delegate and isBaseView are assigned, so an override must not
     * rely on them; in Java a subclass override called here also runs before that subclass's own
     * field initializers.
     */
    public NewsFlashLayout(Activity activity, String placement, NewsFlashDelegate delegate, boolean isBaseView) {
        this.activity = activity;
        this.placement = placement;
        this.setLayoutName();
        this.delegate = delegate;
        this.isBaseView = isBaseView;
    }

    public View getView() {
        return this.adView;
    }

    /**
     * No-op here; a subclass can override it to set layoutName, which getReportParams adds to
     * every report.
     */
    public void setLayoutName () {}

    public void setLayoutName (String name) {
        this.layoutName = name;
    }

    public void setReportImpression (boolean report) {
        this.reportImpression = report;
    }

    public NativeAd getCurrentAd () {
        return this.currentAd;
    }

    /**
     * Shows the ad with an empty config map.
     */
    public void show(NativeAd ad) {
        this.show(ad, new HashMap<>());
    }

    /**
     * Does nothing in this class; setClickPopulateView calls show(ad) on a layout to swap the
     * displayed content.
     */
    public void show(NativeAd ad, Map<String, String> configMap) {}

    /**
     * After the private closeView, DisplayManager.onDismiss(true) is called here whatever dim is;
     * with dim true the private closeView has also called it.
     */
    public void closeView(boolean dim) {
        this.closeView(this.layoutID, DisplayManager.getOriginalOrientation(), dim);
        DisplayManager.getInstance().onDismiss(true);
    }

    /**
     * Inflates without attaching to root, so the caller adds the view itself. Returns null when
     * the activity is null or inflation throws InflateException; both cases fall through to the
     * report below, which sends onShowFailed and ends the display, so callers only need to undo
     * their own setup.
     */
    protected View inflateView(int layout, ViewGroup root) {
        try {
            if (this.activity != null) {
                return this.activity.getLayoutInflater().inflate(layout, root, false);
            }
        } catch (InflateException ex) {
            NewsFlash.log(1, LOG_TAG, "Error in inflateView: " + ex.getMessage());
        }

        this.delegate.onShowFailed("NETWORK_EXCEPTION", this.getReportParams(this.currentAd, "failed when inflating layout"));
        DisplayManager.getInstance().onDismiss(true);
        return null;
    }

    /**
     * Removes the view with the given id from its parent if it exists; a missing view is skipped
     * silently. Orientation is restored, onDismissed reported and DisplayManager told only when
     * dim is true, so with dim false the overlay is removed with no dismissal report.
     */
    private void closeView(int layoutID, int originalOrientation, boolean dim) {
        View v = this.activity.findViewById(layoutID);
        if (v != null) {
            ViewGroup vg = (ViewGroup) v.getParent();
            if (vg != null) {
                vg.removeView(v);
            }
            NewsFlash.log(4, LOG_TAG, "on click set orientation: " + originalOrientation);
        }

        if (dim) {
            this.activity.setRequestedOrientation(originalOrientation);
            delegate.onDismissed("NATIVEAD_DISMISS", getReportParams(this.currentAd, null));
            DisplayManager.getInstance().onDismiss(true);
        }
    }

    /**
     * Locks orientation before attaching; each failure path calls destroyView, which sets the
     * original orientation back. Returns false when inflation or any step here fails, and by then
     * the failure has already been reported.
     */
    protected boolean prepareView() {
        boolean toReturn = true;

        NewsFlashUtils.lockOrientation(this.activity);

        try {
            // The decor view's root serves as parent, so the ad is drawn over the activity's
            // content.
            this.myLayout = (ViewGroup) this.activity.getWindow().getDecorView().getRootView();
            // inflateView does not attach the view (attachToRoot is false), so it is added to the
            // window's root here. It is added only when both the root and the inflated view exist.
            // A null view means inflateView has already reported the failure and dismissed.
            this.adView = this.inflateView(this.layout, this.myLayout);
            if (this.adView == null) {
                this.destroyView();
                return false;
            }
            if (this.myLayout != null && this.adView != null) {
                this.myLayout.addView(this.adView);
            }

            // Non-base layouts start with the background view at alpha 0; setAlpha needs that view
            // to be a RelativeLayout.
            if (!this.isBaseView) {
                this.setAlpha(this.background, 0f);
            }
        } catch (Exception e) {
            toReturn = false;
            NewsFlash.log(1, LOG_TAG, "Show Native Ad Exception: " + e.getMessage());
            this.delegate.onShowFailed("NETWORK_EXCEPTION", this.getReportParams(this.currentAd, "Error Preparing View"));
            this.destroyView();
            DisplayManager.getInstance().onDismiss(true);
        }

        return toReturn;
    }

    /**
     * Sends the impression to NewsFlash and onShowSucceeded to the delegate; with the flag off
     * neither happens, and with it on currentAd must not be null.
     */
    protected void reportImpression() {
        if (this.reportImpression) {
            NewsFlash.getInstance().reportNativeAdImpression(this.currentAd.getUniqueId(), this.currentAd.getPlacementName());
            delegate.onShowSucceeded("NETWORK_SHOW", getReportParams(this.currentAd, null));
        }
    }

    /**
     * Detaches adView only when both it and the root exist, then restores the original orientation
     * from DisplayManager, undoing the lock taken in prepareView; it needs a non-null activity.
     */
    protected void destroyView () {
        if (this.adView != null && this.myLayout != null) {
            this.myLayout.removeView(this.adView);
        }

        this.activity.setRequestedOrientation(DisplayManager.getOriginalOrientation());
    }

    /**
     * Returns true when showing must stop. Checks run in order and stop at the first hit: with no
     * delegate nothing can be reported, so it only logs; otherwise an unconfigured NewsFlash or a
     * null activity sends onShowFailed. Any hit calls onDismiss(false), unlike the true passed
     * once a view was prepared.
     */
    protected boolean checkForDefaultShowErrors () {
        boolean toReturn = false;
        if (this.delegate == null) {
            toReturn = true;
            NewsFlash.log(1, LOG_TAG, "Error in show. NewsFlashDelegate not set");
        } else if (!NewsFlash.getInstance().isConfigured()) {
            toReturn = true;
            NewsFlash.log(1, LOG_TAG, "Error: checkForDefaultShowErrors: NewsFlash is not configured");
            this.delegate.onShowFailed("NETWORK_NOT_READY", getReportParams(null, "checkForDefaultShowErrors: NewsFlash is not configured"));
        } else if (this.activity == null) {
            toReturn = true;
            NewsFlash.log(1, LOG_TAG, "Error in checkForDefaultShowErrors. Call Activity was null");
            this.delegate.onShowFailed("NETWORK_SHOW_FAILED", getReportParams(null, "checkForDefaultShowErrors Call Activty is null"));
        }

        if (toReturn) {
            DisplayManager.getInstance().onDismiss(false);
        }

        return toReturn;
    }

    /**
     * Changes the tag used by every later log call of this instance.
     */
    protected void setLogTag(String tag) {
        this.LOG_TAG = tag;
    }

    /**
     * Missing ids are ignored; the rotation is in degrees.
     */
    protected void rotateView(int id, float rotation) {
        View v = this.activity.findViewById(id);
        if (v != null) {
            v.setRotation(rotation);
        }

    }

    /**
     * Replaces any existing click listener on the view. A click reports the click with
     * actionAdIndex to NewsFlash when currentAd is set, notifies the delegate, and closes the
     * overlay given by closeLayout only when dim is true. If the view is not found, the call on
     * the null view throws inside the try, and the catch closes closeLayout as a dismissal and
     * returns false.
     */
    protected boolean setActionNativeAdClick(int actionViewId, int closeLayout, boolean dim, int actionAdIndex) {
        boolean toReturn = true;

        try {
            View v = this.activity.findViewById(actionViewId);
            if (v.hasOnClickListeners()) {
                v.setOnClickListener(null);
            }

            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (NewsFlashLayout.this.currentAd != null) {
                        NewsFlash.getInstance().reportNativeAdClick(NewsFlashLayout.this.currentAd.getUniqueId(), NewsFlashLayout.this.currentAd.getPlacementName(), actionAdIndex);
                    } else {
                        NewsFlash.log(2, NewsFlashLayout.this.LOG_TAG, "Can't report click in setActionNativeAdClick: Native ad is null");
                    }

                    // The delegate hears of the click even when the ad is null; getReportParams
                    // then leaves out the id.
                    NewsFlashLayout.this.delegate.onAdClicked("NATIVEAD_CLICK", NewsFlashLayout.this.getReportParams(NewsFlashLayout.this.currentAd, null));
                    if (dim) {
                        NewsFlashLayout.this.closeView(closeLayout, DisplayManager.getOriginalOrientation(), true);
                    }
                }
            });

            v.setClickable(true);
        } catch (Exception exc) {
            toReturn = false;
            NewsFlash.log(1, this.LOG_TAG, "Error trying to perform action click: " + exc.getMessage());
            this.closeView(closeLayout, DisplayManager.getOriginalOrientation(), true);
        }

        return toReturn;
    }

    /**
     * Returns false without reporting anything when the button is missing, leaving the caller to
     * decide. The listener closes closeLayout, which may differ from the button id, and dim
     * decides whether that close restores orientation and reports the dismissal. The view must be
     * a Button, since the cast is outside any try.
     */
    protected boolean setCloseButtonClick(int closeLayoutID, int closeLayout, boolean dim) {
        boolean toReturn = true;
        Button closeButton = (Button) this.activity.findViewById(closeLayoutID);
        if (closeButton == null) {
            toReturn = false;
        } else {
            if (closeButton.hasOnClickListeners()) {
                closeButton.setOnClickListener(null);
            }

            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    NewsFlashLayout.this.closeView(closeLayout, DisplayManager.getOriginalOrientation(), dim);
                }
            });
        }

        return toReturn;
    }

    /**
     * Hides and disables the button, then restores both after delay milliseconds. new Handler()
     * binds to the calling thread's Looper, so this must run on a thread that has one, normally
     * the UI thread.
     */
    protected void delayCloseButtonActivation(int idLayoutToDim, long delay) {
        final Button closeButton = (Button) this.activity.findViewById(idLayoutToDim);
        if (closeButton != null) {
            closeButton.setClickable(false);
            closeButton.setVisibility(View.INVISIBLE);
            Handler refresh = new Handler();
            refresh.postDelayed(new Runnable() {
                public void run() {
                    closeButton.setClickable(true);
                    closeButton.setVisibility(View.VISIBLE);
                }
            }, delay);
        }

    }

    /**
     * Looks up a drawable named after the game; for example game name "demo" gives
     * "demo_newsflash_close". getIdentifier returns 0 when no such resource exists, and then the
     * library's own cross_promo_newsflash_close drawable is used instead.
     */
    protected Drawable getDefaultCloseGraphic() {
        String graphic = NewsFlash.getInstance().getGameName() + "_newsflash_close";
        NewsFlash.log(4, LOG_TAG, "getDefaultCloseGraphic: " + graphic);
        int resourceId = this.activity.getApplicationContext().getResources().getIdentifier(graphic, "drawable", this.activity.getApplicationContext().getPackageName());
        Drawable drawingResource = null;
        if (resourceId != 0) {
            drawingResource = ContextCompat.getDrawable(NewsFlash.getInstance().getActivity().getApplicationContext(), resourceId);
        } else {
            NewsFlash.log(2, LOG_TAG, "Warning: no specific close button for this game, attempting default");
            drawingResource = ContextCompat.getDrawable(NewsFlash.getInstance().getActivity().getApplicationContext(), R.drawable.cross_promo_newsflash_close);
        }

        return drawingResource;
    }

    /**
     * Tries the image file at path first; a null or empty path, an undecodable file or any
     * exception, such as from a missing button, falls back to getDefaultCloseGraphic. Only if that
     * fails too are onShowFailed and DisplayManager told, and destroyView is not called here.
     */
    protected boolean setCloseButtonImg(int closeButtonId, String path) {
        boolean toReturn = true;

        try {
            Button closeButton = (Button) this.activity.findViewById(closeButtonId);
            if (path == null || path.isEmpty()) {
                toReturn = false;
            } else {
                Bitmap closeBitmap = BitmapFactory.decodeFile(path);
                if (closeBitmap == null) {
                    toReturn = false;
                } else {
                    BitmapDrawable drawing = new BitmapDrawable(this.activity.getResources(), closeBitmap);
                    // Before API 16 (Jelly Bean) only setBackgroundDrawable exists, so the version
                    // decides which call sets the background.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        closeButton.setBackground(drawing);
                    } else {
                        closeButton.setBackgroundDrawable(drawing);
                    }
                }
            }
        } catch (Exception e) {
            toReturn = false;
            NewsFlash.log(2, LOG_TAG, "setCloseButtonImg: no img defined: " + e.getMessage());
        }

        if (!toReturn) {
            NewsFlash.log(2, LOG_TAG, "setCloseButtonImg: attempting to use default");

            try {
                Button closeButton = (Button) this.activity.findViewById(closeButtonId);
                Drawable drawingResource = this.getDefaultCloseGraphic();
                // A null default leaves toReturn false, which leads to the failure report below.
                if (drawingResource != null) {
                    toReturn = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        closeButton.setBackground(drawingResource);
                    } else {
                        closeButton.setBackgroundDrawable(drawingResource);
                    }
                }
            } catch (Exception exc) {
                toReturn = false;
                NewsFlash.log(1, LOG_TAG, "setCloseButtonImg: no default close img found! " + exc.toString());
            }
        }

        if (!toReturn) {
            this.delegate.onShowFailed("NETWORK_EXCEPTION", this.getReportParams(this.currentAd, "Close button was null"));
            DisplayManager.getInstance().onDismiss(true);
        }

        return toReturn;
    }

    /**
     * Uses the same naming rule as the close graphic, so game "demo" and imgName "tutorial_arrow"
     * give "demo_newsflash_tutorial_arrow". There is no bundled fallback, so it returns null when
     * no such drawable exists.
     */
    protected Drawable getDefaultGraphic(String imgName) {
        String graphic = NewsFlash.getInstance().getGameName() + "_newsflash_" + imgName;
        NewsFlash.log(4, LOG_TAG, "getDefaultGraphic: " + graphic);
        int resourceId = this.activity.getApplicationContext().getResources().getIdentifier(graphic, "drawable", this.activity.getApplicationContext().getPackageName());
        Drawable drawingResource = null;
        if (resourceId != 0) {
            drawingResource = ContextCompat.getDrawable(NewsFlash.getInstance().getActivity().getApplicationContext(), resourceId);
        }

        return drawingResource;
    }

    /**
     * dismiss decides what a failure does: with true, a missing drawable or an exception reports
     * onShowFailed, removes the overlay and ends the display; with false it only returns false. A
     * missing button counts as a failure only when a drawable was found, since only then is the
     * button touched.
     */
    protected boolean setDefaultButtonImg(int imgButtonID, String imgName, boolean dismiss) {
        boolean toReturn = true;
        Button imgButton = (Button) this.activity.findViewById(imgButtonID);

        try {
            Drawable drawingResource = this.getDefaultGraphic(imgName);
            if (drawingResource == null) {
                toReturn = false;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                imgButton.setBackground(drawingResource);
            } else {
                imgButton.setBackgroundDrawable(drawingResource);
            }
        } catch (Exception e) {
            toReturn = false;
            NewsFlash.log(2, LOG_TAG, "setButtonImg: no img defined");
        }

        if (!toReturn && dismiss) {
            this.delegate.onShowFailed("NETWORK_EXCEPTION", getReportParams(this.currentAd, "Error setting Button Image from Default graphics"));
            this.destroyView();
            DisplayManager.getInstance().onDismiss(true);
        }

        return toReturn;
    }

    /**
     * Puts a default drawable in the ImageView's background, not its image; a missing view or
     * drawable returns false, under the same dismiss rule as setDefaultButtonImg.
     */
    protected boolean setDefaultImageBackground(int imgViewID, String imgName, boolean dismiss) {
        boolean toReturn = true;

        try {
            ImageView imageView = (ImageView) this.activity.findViewById(imgViewID);
            if (imageView == null) {
                toReturn = false;
            } else {
                Drawable drawingResource = this.getDefaultGraphic(imgName);
                if (drawingResource == null) {
                    toReturn = false;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    imageView.setBackground(drawingResource);
                } else {
                    imageView.setBackgroundDrawable(drawingResource);
                }
            }
        } catch (Exception e) {
            toReturn = false;
            NewsFlash.log(1, LOG_TAG, "Show Native Ad Exception: " + e.getMessage());
        }

        if (!toReturn && dismiss) {
            this.delegate.onShowFailed("NETWORK_EXCEPTION", getReportParams(this.currentAd, "Error setting Image Background from default graphics"));
            this.destroyView();
            DisplayManager.getInstance().onDismiss(true);
        }

        return toReturn;
    }

    /**
     * Same steps as setDefaultImageBackground with its own failure message; the icon also goes
     * into the background.
     */
    protected boolean setDefaultIcon(int iconImageID, String iconName, boolean dismiss) {
        boolean toReturn = true;

        try {
            ImageView iconImg = (ImageView) this.activity.findViewById(iconImageID);
            if (iconImg == null) {
                toReturn = false;
            } else {
                Drawable drawingResource = this.getDefaultGraphic(iconName);
                if (drawingResource == null) {
                    toReturn = false;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    iconImg.setBackground(drawingResource);
                } else {
                    iconImg.setBackgroundDrawable(drawingResource);
                }
            }
        } catch (Exception e) {
            toReturn = false;
            NewsFlash.log(1, LOG_TAG, "Show Native Ad Exception: " + e.getMessage());
        }

        if (!toReturn && dismiss) {
            this.delegate.onShowFailed("NETWORK_EXCEPTION", getReportParams(this.currentAd, "Error setting Icon from Default graphics"));
            this.destroyView();
            DisplayManager.getInstance().onDismiss(true);
        }

        return toReturn;
    }

    /**
     * Builds the JSON passed with each delegate callback. id is added only with an ad and
     * exception only with a cause, while layout is always present; a null ad with cause "x" gives
     * {"exception":"x","layout":layoutName}. The id is stored as a string.
     */
    protected JSONObject getReportParams(NativeAd ad, String cause) {
        JSONObject reportParams = new JSONObject();

        try {
            if (ad != null) {
                reportParams.put("id", String.valueOf(ad.getUniqueId()));
            }

            if (cause != null) {
                reportParams.put("exception", cause);
            }

            reportParams.put("layout", this.layoutName);
        } catch (JSONException e) {
            NewsFlash.log(2, LOG_TAG, "getReportParams Error - " + e.toString());
        }

        return reportParams;
    }

    /**
     * Decodes the file at path and sets it as the view's background; a missing view, a file that
     * does not decode (decodeFile returns null) or any exception gives false, then the dismiss
     * rule applies.
     */
    protected boolean setImageBackground(int imgViewId, String path, boolean dismiss) {
        boolean toReturn = true;

        try {
            ImageView mainImageView = (ImageView) this.activity.findViewById(imgViewId);
            if (mainImageView == null) {
                toReturn = false;
            } else {
                Bitmap mainImg = BitmapFactory.decodeFile(path);
                if (mainImg == null) {
                    toReturn = false;
                } else {
                    BitmapDrawable mainDrawing = new BitmapDrawable(this.activity.getResources(), mainImg);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mainImageView.setBackground(mainDrawing);
                    } else {
                        mainImageView.setBackgroundDrawable(mainDrawing);
                    }
                }
            }
        } catch (Exception e) {
            toReturn = false;
            NewsFlash.log(1, LOG_TAG, "Show Native Ad Exception: " + e.getMessage());
        }

        if (!toReturn && dismiss) {
            this.delegate.onShowFailed("NETWORK_EXCEPTION", getReportParams(this.currentAd, "Error setting Image background from path"));
            this.destroyView();
            DisplayManager.getInstance().onDismiss(true);
        }

        return toReturn;
    }

    /**
     * Same steps and result as setImageBackground, including setting the background rather than
     * the image drawable; only the failure message differs.
     */
    protected boolean setImageView(int imgViewId, String path, boolean dismiss) {
        boolean toReturn = true;

        try {
            ImageView imageView = (ImageView) this.activity.findViewById(imgViewId);
            if (imageView == null) {
                toReturn = false;
            } else {
                Bitmap mainImg = BitmapFactory.decodeFile(path);
                if (mainImg == null) {
                    toReturn = false;
                } else {
                    BitmapDrawable mainDrawing = new BitmapDrawable(this.activity.getResources(), mainImg);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        imageView.setBackground(mainDrawing);
                    } else {
                        imageView.setBackgroundDrawable(mainDrawing);
                    }
                }
            }
        } catch (Exception e) {
            toReturn = false;
            NewsFlash.log(1, LOG_TAG, "Show Native Ad Exception: " + e.getMessage());
        }

        if (!toReturn && dismiss) {
            this.delegate.onShowFailed("NETWORK_EXCEPTION", getReportParams(this.currentAd, "Error setting Image view from path"));
            this.destroyView();
            DisplayManager.getInstance().onDismiss(true);
        }

        return toReturn;
    }

    /**
     * A null or empty path fails before decoding. The button is cast outside the try, so a view of
     * another type throws ClassCastException to the caller, while a missing button fails inside
     * the try once a bitmap exists.
     */
    protected boolean setButtonImg(int imgButtonID, String path, boolean dismiss) {
        boolean toReturn = true;
        Button imgButton = (Button) this.activity.findViewById(imgButtonID);

        try {
            if (path == null || path.isEmpty()) {
                toReturn = false;
            } else {
                Bitmap btnImg = BitmapFactory.decodeFile(path);
                if (btnImg == null) {
                    toReturn = false;
                } else {
                    BitmapDrawable btnDrawing = new BitmapDrawable(this.activity.getResources(), btnImg);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        imgButton.setBackground(btnDrawing);
                    } else {
                        imgButton.setBackgroundDrawable(btnDrawing);
                    }
                }
            }
        } catch (Exception e) {
            toReturn = false;
            NewsFlash.log(2, LOG_TAG, "setButtonImg: no img defined");
        }

        if (!toReturn && dismiss) {
            this.delegate.onShowFailed("NETWORK_EXCEPTION", getReportParams(this.currentAd, "Error setting Button Image from path"));
            this.destroyView();
            DisplayManager.getInstance().onDismiss(true);
        }

        return toReturn;
    }

    /**
     * Converts the HTML via LayoutUtils and fails, keeping the old text, when the result is null
     * or has no characters; on success the HTML is converted again for setText. A failure here
     * reports nothing to the delegate.
     */
    protected boolean setButtonText(int buttonId, String text) {
        boolean toReturn = true;
        Button btn = (Button) this.activity.findViewById(buttonId);
        if (btn == null) {
            toReturn = false;
        } else {
            Spanned span = LayoutUtils.getSpanFromHTML(text);
            if (span == null || span.toString().isEmpty()) {
                toReturn = false;
            }

            if (toReturn) {
                btn.setText(LayoutUtils.getSpanFromHTML(text));
            }
        }

        return toReturn;
    }

    /*
    Clicking the view shows the given ad in the given layout
     */
    protected boolean setClickPopulateView(int viewId, final NewsFlashLayout displayer, final NativeAd ad) {
        boolean toReturn = true;
        // A null ad, a null displayer or a missing view reports onShowFailed, removes the overlay
        // and ends the display, with no dismiss flag to turn that off.
        if (ad == null || displayer == null) {
            toReturn = false;
        } else {
            View v = this.activity.findViewById(viewId);
            if (v == null) {
                toReturn = false;
            } else {
                if (v.hasOnClickListeners()) {
                    v.setOnClickListener(null);
                }

                // On click, show(ad) runs on the given displayer, which can be this layout or
                // another one.
                v.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        displayer.show(ad);
                    }
                });
            }
        }

        if (!toReturn) {
            NewsFlash.log(1, LOG_TAG, "setClickPopulateView failed");
            this.delegate.onShowFailed("NETWORK_EXCEPTION", getReportParams(ad, "Failed to setClickPopulateView"));
            this.destroyView();
            DisplayManager.getInstance().onDismiss(true);
        }

        return toReturn;
    }

    /**
     * The cast to TextView happens here, so another view type throws ClassCastException before
     * LayoutUtils is reached; a missing id is passed on as null.
     */
    protected boolean setFieldText(int textfieldId, String text) {
        TextView field = (TextView) this.activity.findViewById(textfieldId);
        return LayoutUtils.getInstance().setFieldText(field, text);
    }

    /**
     * The id must name an AutoResizeTextView; LayoutUtils applies the attributes.
     */
    protected boolean setFieldTextWithAttributes(int textfieldId, final JSONObject attributes) {
        AutoResizeTextView textField = (AutoResizeTextView) this.activity.findViewById(textfieldId);
        return LayoutUtils.getInstance().setFieldTextWithAttributes(textField, attributes);
    }

    protected void setMaxTextLines(int textfieldId, int lines) {
        TextView field = (TextView) this.activity.findViewById(textfieldId);
        LayoutUtils.getInstance().setMaxTextLines(field, lines);
    }

    /**
     * Makes handler the one driving the view's loop. The view's running animation is cleared, and
     * a handler already stored for the id gets removeMessages(0); runnables posted with
     * postDelayed carry message code 0, so the old loop's pending step is dropped and only the new
     * handler continues.
     */
    protected void addAnimation(int id, Handler handler) {
        View v = this.activity.findViewById(id);
        if (v != null) {
            v.clearAnimation();
        }

        if (this.animationMap == null) {
            this.animationMap = new HashMap<>();
        }

        if (this.animationMap.containsKey(id) && this.animationMap.get(id) != null) {
            Handler oldHandler = this.animationMap.remove(id);
            oldHandler.removeMessages(0);
        }

        this.animationMap.put(id, handler);
    }

    /**
     * Slides the view horizontally by a quarter of its parent's width for 1000 ms, then schedules
     * itself again with count's sign flipped, repeating while the view can be found. With count 1
     * and a parent 800 px wide, the first pass moves from offset 200 back to 0 and the next (count
     * -1) from 0 to 200; the int division makes 802 px also give 200. A parent not yet laid out
     * has width 0, so those passes do not move.
     */
    protected void animateLeftAndRight(final int animViewId, final int count) {
        View animView = this.activity.findViewById(animViewId);
        if (animView != null) {
            View parent = (View) animView.getParent();
            if (parent != null) {
                TranslateAnimation anim;
                if (count < 0) {
                    anim = new TranslateAnimation(0f, parent.getWidth() / 4, 0f, 0f);
                } else {
                    anim = new TranslateAnimation(parent.getWidth() / 4, 0f, 0f, 0f);
                }

                anim.setDuration(1000);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        NewsFlashLayout.this.animateLeftAndRight(animViewId, count * -1);
                    }
                }, 1000);
                // addAnimation clears the view's animation, so it must run before startAnimation
                // or the new slide would be cancelled at once.
                this.addAnimation(animViewId, handler);
                animView.startAnimation(anim);
            }
        }
    }

    /**
     * The view must be a RelativeLayout; another type throws ClassCastException here. Alpha 0f
     * makes it fully transparent.
     */
    protected void setAlpha(int viewId, float alpha) {
        RelativeLayout layout = (RelativeLayout) this.activity.findViewById(viewId);
        if (layout != null) {
            layout.setAlpha(alpha);
        }

    }

    /**
     * The color string goes through LayoutUtils.getHexColorFromString before Color.parseColor; a
     * string parseColor rejects throws IllegalArgumentException, which is logged and leaves the
     * background unchanged.
     */
    protected void setBackgroundColor(int viewId, String color) {
        try {
            View v = this.activity.findViewById(viewId);
            if (v != null) {
                v.setBackgroundColor(Color.parseColor(LayoutUtils.getHexColorFromString(color)));
            }
        } catch (IllegalArgumentException exc) {
            NewsFlash.log(2, this.LOG_TAG, "setBackgroundColor Exception: " + exc.getMessage());
        }

    }

    /**
     * Tints the existing background by multiplying with the color, so the view needs a background
     * drawable, as a null from getBackground is not caught here. Bad color strings are logged as
     * in setBackgroundColor.
     */
    protected void setColorFilter(int viewId, String color) {
        try {
            View v = this.activity.findViewById(viewId);
            if (v != null) {
                v.getBackground().setColorFilter(Color.parseColor(LayoutUtils.getHexColorFromString(color)), PorterDuff.Mode.MULTIPLY);
            }
        } catch (IllegalArgumentException exc) {
            NewsFlash.log(2, this.LOG_TAG, "setColorFilter Exception: " + exc.getMessage());
        }

    }

    /**
     * Takes View.VISIBLE, INVISIBLE or GONE; a missing id is ignored.
     */
    protected void setViewVisibility(int viewId, int visibility) {
        View v = this.activity.findViewById(viewId);
        if (v != null) {
            v.setVisibility(visibility);
        }

    }

    /**
     * urlKey and checksumKey name the template entries LayoutUtils reads; the view must be a
     * TextView.
     */
    protected void setTextFont(int viewId, JSONObject template, String urlKey, String checksumKey) {
        TextView tv = (TextView) this.activity.findViewById(viewId);
        LayoutUtils.getInstance().setTextFont(tv, template, urlKey, checksumKey);
    }

    protected void setTextColor(int viewId, String color) {
        TextView tv = (TextView) this.activity.findViewById(viewId);
        LayoutUtils.getInstance().setTextColor(tv, color);
    }

    /**
     * Needs an AutoResizeTextView; colorKey and widthKey name the template entries used for the
     * stroke.
     */
    protected void setTextStroke(int viewId, JSONObject template, String colorKey, String widthKey) {
        AutoResizeTextView tv = (AutoResizeTextView) this.activity.findViewById(viewId);
        LayoutUtils.getInstance().setTextStroke(tv, template, colorKey, widthKey);
    }

    /**
     * Picks the arrow image in order: the asset path DisplayManager finds in connectionConfig for
     * prefId and key, then the game's default tutorial_arrow drawable; when neither works the view
     * is set to GONE. Whichever image is set starts the left-right loop with count 1. Nothing here
     * dismisses the overlay, since each call passes dismiss false.
     */
    protected void setUpActionArrow(int id, JSONObject connectionConfig, String key, String prefId) {
        String assetPath;
        if (connectionConfig != null && prefId != null && !prefId.isEmpty()) {
            assetPath = DisplayManager.getInstance().retriveAssetPath(connectionConfig, prefId, key);
            // A config with no asset for this key skips the file attempt and goes straight to the
            // default graphic.
            if (assetPath == null || assetPath.isEmpty()) {
                if (!this.setDefaultImageBackground(id, "tutorial_arrow", false)) {
                    this.setViewVisibility(id, View.GONE);
                } else {
                    this.animateLeftAndRight(id, 1);
                }

                return;
            }

            if (this.setImageView(id, assetPath, false)) {
                this.animateLeftAndRight(id, 1);
            } else if (this.setDefaultImageBackground(id, "tutorial_arrow", false)) {
                this.animateLeftAndRight(id, 1);
            } else {
                this.setViewVisibility(id, View.GONE);
            }
        } else {
            // Without a config or prefId only the default graphic is tried.
            if (!this.setDefaultImageBackground(id, "tutorial_arrow", false)) {
                this.setViewVisibility(id, View.GONE);
            } else {
                this.animateLeftAndRight(id, 1);
            }
        }

    }
}
