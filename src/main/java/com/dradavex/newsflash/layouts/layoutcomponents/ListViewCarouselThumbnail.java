/*
 * Binds one ad thumbnail in a selectable carousel list. The constructor decodes the ad's main
 * image file and pulls an optional "timer" object out of the ad's extra JSON. Each later getTag
 * call pushes that cached state into a view holder. When a timer is present, a Handler-driven
 * runnable rewrites the countdown text once a second until the end time (shifted by the app's
 * offset time) passes, then marks the item expired and dims it. A click hands the ad and its index
 * to the carousel and marks the item selected, but only while it is unselected and not expired.
 */
package com.dradavex.newsflash.layouts.layoutcomponents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dradavex.newsflash.NativeAd;
import com.dradavex.newsflash.NewsFlash;
import com.dradavex.newsflash.R;
import com.dradavex.newsflash.layouts.FullScreenSelectCarousel;
import com.dradavex.newsflash.layouts.LayoutUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ListViewCarouselThumbnail implements ListViewItem {
	
	/**
	 * View holder for the inflated thumbnail layout; it also keeps the handler running this view's
	 * countdown so a later bind can cancel it.
	 */
	private class ListViewCarouselThumbnailTag {
		public View clickableView;
		public ImageView mainImg;
		public AutoResizeTextView timerText;
		/**
		 * Null until populateTag sees a timer; getTag clears its pending callbacks before the
		 * holder is reused.
		 */
		public Handler timerHandler;
		public View timerView;
		public View selectedOverlay; 
		
		public ListViewCarouselThumbnailTag(View v) {
			clickableView = v.findViewById(R.id.selectablecarousel_clickableView);
			mainImg = (ImageView)v.findViewById(R.id.selectablecarousel_mainImg);
			timerText = (AutoResizeTextView)v.findViewById(R.id.selectablecarousel_timerText);
			timerView = v.findViewById(R.id.selectablecarousel_timerTextBg);
			selectedOverlay = v.findViewById(R.id.selectablecarousel_selected);
		}
	}
	
	private static String LOG_TAG = "ListViewCarouselThumbnail";
	
	private FullScreenSelectCarousel carousel;
	private NativeAd ad;
	private View view;
	
	private boolean isSelected;
	private int index;
	
	private Drawable mainImage;
	private JSONObject timerObj;
	/**
	 * Starts true, but it only counts when timerObj is non-null, because isSelectable and the
	 * dimming check test timerObj first.
	 */
	private boolean timerExpired;
	
	public ListViewCarouselThumbnail(FullScreenSelectCarousel carousel, int index, NativeAd ad) {
		this.carousel = carousel;
		this.ad = ad;		
		this.index = index;
		isSelected = false;
		timerExpired = true;
		refreshTagValues();
	}
	
	/**
	 * When no image was decoded, the ImageView background is left as it was.
	 */
	private ListViewCarouselThumbnailTag populateTag(ListViewCarouselThumbnailTag h) {
		NewsFlash.log(Log.INFO, LOG_TAG, "populateTag: " + h);
		if (mainImage != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				h.mainImg.setBackground(mainImage);
			} else {
				h.mainImg.setBackgroundDrawable(mainImage);
			}
		} 
		
		if(this.timerObj != null) {
			h.timerHandler = new Handler();
			try{
				if (this.timerObj.has("end_time_ms")) {
					// Remaining = end + offset - now; e.g. end 10000, offset 500, now 9000 gives
					// 1500 ms, so the item is not expired.
					long remaining_time = this.timerObj.getLong("end_time_ms") + NewsFlash.getInstance().getOffsetTime() - System.currentTimeMillis();
					this.timerExpired = (remaining_time < 0);
					h.timerText.setMaxLines(1);
					if (this.timerObj.has("text")) {
						JSONObject timerTextObj = this.timerObj.getJSONObject("text");
						// Overwrites the nested "text" value with a space, so styling is applied
						// without a label until the first tick writes the countdown.
						timerTextObj.put("text", " ");
						LayoutUtils.getInstance().setFieldTextWithAttributes(h.timerText, timerTextObj);
					}
					h.timerView.setVisibility(View.VISIBLE);
					// Post on the tag's handler so a recycled view can cancel the countdown
					final Handler handler = h.timerHandler;
					handler.postDelayed(new Runnable() {
						  @Override
						  public void run() {	
							  try {
								long remaining_time = ListViewCarouselThumbnail.this.timerObj.getLong("end_time_ms") + NewsFlash.getInstance().getOffsetTime() - System.currentTimeMillis();
								String timerText = LayoutUtils.getInstance().formatGeneralTime(remaining_time);
								// Reschedules only while time remains; at zero or below the chain
								// stops for good.
								if(remaining_time > 0){
									LayoutUtils.getInstance().setFieldText(h.timerText, timerText);
								    handler.postDelayed(this, 1000);
								} else {
									NewsFlash.log(Log.INFO, LOG_TAG, "Thumbnail Ad Expired");
									ListViewCarouselThumbnail.this.timerExpired = true;
									if (ListViewCarouselThumbnail.this.timerObj.has("end_text")) {
										LayoutUtils.getInstance().setFieldText(h.timerText, ListViewCarouselThumbnail.this.timerObj.getString("end_text"));
									} else {
										LayoutUtils.getInstance().setFieldText(h.timerText, timerText);
									}
								}
							  } catch (JSONException e2) {
								  NewsFlash.log(Log.VERBOSE, LOG_TAG, "Exception caught in timer update: " + e2.getMessage());
								  h.timerView.setVisibility(View.GONE);
							  }
						  }
					}, 0);					
				} 			
			} catch(JSONException e1) {
				// A failure here happens before the runnable is posted, so the timer view's
				// visibility is left unchanged.
				NewsFlash.log(Log.VERBOSE, LOG_TAG, "Exception caught parsing timer data");
			}
		} else {
			h.timerView.setVisibility(View.INVISIBLE);
		}
		
		if (this.isSelected == true) {
			h.selectedOverlay.setVisibility(View.VISIBLE);
			h.selectedOverlay.setAlpha(0.75f);
		} else {
			h.selectedOverlay.setVisibility(View.GONE);
			h.selectedOverlay.setAlpha(0);
		}
		
		// Dims to 25% only when a timer exists and has expired.
		if(this.timerObj != null && this.timerExpired) {
			h.clickableView.setAlpha(0.25f);
		} else {
			h.clickableView.setAlpha(1);
		}
		
		return h;
	}

	/**
	 * Called once, from the constructor; the bitmap is decoded synchronously from the file path.
	 */
	private void refreshTagValues() {
		if (!ad.getMainImgUri().isEmpty()) {
            Bitmap mainImage = BitmapFactory.decodeFile(ad.getMainImgUri());
            if (mainImage != null) {
            	this.mainImage = new BitmapDrawable(NewsFlash.getInstance().getActivity().getResources(), mainImage);
            }
		}
		if (!ad.getExtraData().isEmpty()) {
			JSONObject extras;
			try {
				extras = new JSONObject(ad.getExtraData());
				// The timer is kept only when an offset time exists, because every remaining-time
				// calculation adds that offset.
				if ( extras.has("timer") && NewsFlash.getInstance().getOffsetTime() != null ) {
					this.timerObj = extras.getJSONObject("timer");
				}
			} catch (JSONException e) {
				NewsFlash.log(Log.INFO, LOG_TAG, "JSONException caught when trying to find timer object for id: " + ad.getUniqueId());				
			}
		}
	}
	
	@Override
	public Object getTag(View v) {
		ListViewCarouselThumbnailTag tag;
		if (this.view == null && v == null) {
			return null;
		} else if (v != null) {
			this.view = v;
		}
		if (this.view.getTag() == null) {
			tag = new ListViewCarouselThumbnailTag(this.view);
		} else {
			tag = (ListViewCarouselThumbnailTag) this.view.getTag();
			if (tag.timerHandler != null) {
					tag.timerHandler.removeCallbacksAndMessages(null);
			}
		}
		return populateTag(tag);
	}

	@Override
	public View inflateView(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) NewsFlash.getInstance().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The reference is kept so that getTag(null) can rebind this view later.
		this.view = inflater.inflate(R.layout.selectablecarousel_thumbnail, null);
		return this.view;
	}
	
	/**
	 * True only when the item is unselected and either has no timer or its timer has not expired.
	 */
	public boolean isSelectable() {
		if (!isSelected && (timerObj == null || !this.timerExpired)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Shows this ad in the carousel; the selected overlay appears only at the next getTag, since
	 * setSelected does not touch views.
	 */
	public void onThumbClick() {
		if ( !isSelected && isSelectable()) {
			carousel.populateView(this.ad, this.index);
			setSelected(true);
		}
	}
	
	/**
	 * Only records the flag; the views reflect it at the next bind.
	 */
	public void setSelected(boolean selected) {
		this.isSelected = selected;
	}
}
