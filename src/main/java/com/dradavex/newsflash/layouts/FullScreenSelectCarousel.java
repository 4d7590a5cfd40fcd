/*
 * Shows a full-screen native ad with a main image, an optional title and description, up to three
 * action buttons, a countdown timer and a horizontal strip of thumbnails for later ads of the same
 * placement. show resolves every view id by name from layoutName and prepares the view. It then
 * applies the close button, backdrop and carousel options, builds one thumbnail item per ad in the
 * minIndex to maxIndex range, and hands off to populateView. populateView redraws the content for
 * one ad, and tapping a selectable thumbnail calls it again through onItemSelected. seenAdsIds is
 * shared by show, populateView and getReportParams, so an ad's impression is reported only once
 * and reports list every ad seen.
 */
package com.dradavex.newsflash.layouts;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import com.dradavex.newsflash.DisplayManager;
import com.dradavex.newsflash.NativeAd;
import com.dradavex.newsflash.NativeAdManager;
import com.dradavex.newsflash.NativeAdPlacement;
import com.dradavex.newsflash.NewsFlash;
import com.dradavex.newsflash.NewsFlashDelegate;
import com.dradavex.newsflash.layouts.layoutcomponents.HorizontalListView;
import com.dradavex.newsflash.layouts.layoutcomponents.ListViewAdapter;
import com.dradavex.newsflash.layouts.layoutcomponents.ListViewCarouselThumbnail;
import com.dradavex.newsflash.layouts.layoutcomponents.ListViewItem;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends FullScreenLayout, whose inherited fields, such as the view ids, currentAd, activity and
 * delegate, are filled in and used throughout this class.
 */
public class FullScreenSelectCarousel extends FullScreenLayout
{
	/**
	 * Every ad of the placement, taken from NativeAdPlacement only when the carousel is active;
	 * onItemSelected and the thumbnail loop read it only in that case.
	 */
	private List<NativeAd> ads;
	/**
	 * Position in ads of the ad on screen, -1 until found. show sets it from ads.indexOf, and
	 * populateView updates it on each thumbnail tap.
	 */
	private int currentIndex = -1;
	/**
	 * First ads index in the thumbnail strip. It is the ad that opened the layout, so list
	 * position p maps to ads index minIndex + p.
	 */
	private int minIndex = -1;
	/**
	 * Last ads index in the strip, inclusive and capped at ads.size() - 1.
	 */
	private int maxIndex = -1;
	/**
	 * Becomes true only when extra data enables it; it is turned off again if the current ad is
	 * not found in the placement list. It decides whether thumbnails are built.
	 */
	private boolean carousel = false;
	private HorizontalListView listView = null;  // A list view that will be populated using the adapter
	private ListViewAdapter listViewAdapter = null;  // The adapter will create new rows and populate the horizontal list view
	private List<ListViewItem> listViewItems = new LinkedList<ListViewItem>();  // A list of items. These items have the information to create a new row in the horizontal listview
	/**
	 * Unique ids of ads already displayed, in first-seen order and without duplicates. It guards
	 * impression reporting and fills the ids array of report params.
	 */
	private List<Integer> seenAdsIds = new LinkedList<Integer>();
	/**
	 * Reference to this instance for use inside the anonymous classes below, where this would mean
	 * the inner object.
	 */
	private FullScreenSelectCarousel self = this;
	/**
	 * Resource id of the description background image, resolved by name in show and 0 until then.
	 */
	private int descriptionBackgroundImg = 0;
	/**
	 * Resource id of the HorizontalListView holding the thumbnails, resolved in show.
	 */
	private int scrollableThumbList = 0;
	
	public FullScreenSelectCarousel(Activity activity, String placementName, NewsFlashDelegate delegate, boolean isBaseView)
    {
		super(activity, placementName, delegate, isBaseView);
		this.setLogTag("FullScreenSelectCarousel");
    }
	
	/**
	 * Thumbnails that are not selectable are ignored. The list position indexes the item list; the
	 * strip starts at the ad list's minIndex.
	 */
	private void onItemSelected(int index)
	{
		// The cast holds because show puts only ListViewCarouselThumbnail items into
		// listViewItems.
		if(((ListViewCarouselThumbnail) listViewItems.get(index)).isSelectable())
		{
			// Example: with minIndex 2, tapping list position 1 shows ads index 3 and marks that
			// thumbnail as selected.
			this.populateView(ads.get(minIndex + index), minIndex + index);
		}
	}
	 
	@Override
	protected JSONObject getReportParams(NativeAd nativeAd, String eventType) 
	{
		// Starts from the base params and adds an ids array with the unique id of each ad seen so
		// far, in the order first shown. For example, after ad 12 and then ad 7 it holds [12, 7].
		JSONObject params = super.getReportParams(nativeAd, eventType);
		JSONArray ids;
			
		try 
		{
			if (seenAdsIds != null)
			{
				ids = new JSONArray();
				Iterator<Integer> it = seenAdsIds.iterator();
				
				while (it.hasNext()) 
				{
					ids.put(it.next().intValue());
				};
				
				params.put("ids", ids);
			};
		} 
		catch (JSONException e)
		{
			// A JSON failure is only logged, and the params are returned without the ids array.
			NewsFlash.log(2, LOG_TAG, "getReportParams Error - " + e.toString() );
		};
		
		return params;
	};
	
    /**
     * Redraws the layout for one ad. It updates the thumbnail highlights, reports a first
     * impression, then sets the main image, title, description, buttons and timer from the ad's
     * extra data. success tracks whether the text panel can be shown: a failed title or
     * description makes it false, which skips later text sections and hides textPanel. Any
     * exception that is not caught inside reports a show failure and closes the view. It touches
     * views, so it runs on the UI thread after show has resolved the ids and created listView.
     */
    public void populateView(final NativeAd nativeAd, final int index)
	{
		NewsFlash.log(4, LOG_TAG, "populateView");
		try
		{
			// The timer runnable below reads currentAd to notice that another ad has replaced this
			// one.
			this.currentAd = nativeAd;
			this.currentIndex = index;
			
			// Highlight active ad
			for(int i=0; i<listViewItems.size(); i++)
			{
				// Thumbnail i stands for ads index minIndex + i, so only the current ad's
				// thumbnail is selected. With the carousel off the item list is empty and the loop
				// does nothing.
				if(i + minIndex == currentIndex)
				{
					((ListViewCarouselThumbnail) listViewItems.get(i)).setSelected(true);
				}
				else
				{
					((ListViewCarouselThumbnail) listViewItems.get(i)).setSelected(false);
				}
			}
			// The adapter is set again so the rows are rebuilt with the new selection. The scroll
			// position is saved before and restored after, so the strip keeps the same part in
			// view.
			int prevPos = listView.getCurrentScrollPosition();
			listView.setAdapter(listViewAdapter);
			listView.scrollTo(prevPos);
			listViewAdapter.notifyDataSetChanged();
			
			// An impression is reported here only the first time an ad id appears. show has
			// already added the opening ad's id and reports that ad itself through
			// reportImpression, so it is not counted twice.
			if(!seenAdsIds.contains(nativeAd.getUniqueId()))
			{
				seenAdsIds.add(nativeAd.getUniqueId());
				
				NewsFlash.getInstance().reportNativeAdImpression(currentAd.getUniqueId(), currentAd.getPlacementName());
			};
			
			// Each button id is passed to addAnimation with a null handler before the buttons are
			// configured again. setupButton may then start a new pulse for any of them.
			addAnimation(actionBtn1, null);
			addAnimation(actionBtn2, null);
			addAnimation(actionBtn3, null);
			
			// The main image is required: if it cannot be set, the whole view is destroyed and
			// nothing else is drawn.
			boolean success = setImageBackground(mainImg, nativeAd.getMainImgUri(), true);
			if( !success )
			{
				destroyView();
				return;
			}
			
         // This parse sits outside the per-section try blocks, so malformed extra data falls to
         // the outer catch and fails the show.
         JSONObject extraData = new JSONObject(nativeAd.getExtraData());
         
         /******* TITLE *******/
         boolean titleSet = extraData.has("title");
         
         if( titleSet )
         {
         	setViewVisibility(titleBar, View.VISIBLE);
         	
         	try
         	{
         		JSONObject title = extraData.getJSONObject("title");
         		
         		if(title.has("text"))
         		{
         			JSONObject titleAttributes = title.getJSONObject("text");
         			setMaxTextLines(titleText, 2);
	         		// titleSet now reflects the text result. If the title has neither text nor
	         		// asset, it stays true from extraData.has and the bar is shown empty.
	         		titleSet = setFieldTextWithAttributes(titleText, titleAttributes);
         		}
         		
         		if( title.has("asset") )
         		{
         			JSONObject asset = title.getJSONObject("asset");
	         		String url = DisplayManager.getInstance().retriveAssetPath(asset, "asset_checksum", "asset_url");
	         		if(url != null)
	         		{
	          			// The image call comes first, so it runs even when the text already
	          			// failed, and the AND means either failure clears titleSet. A missing url
	          			// also clears it.
	          			titleSet = setImageBackground(titleImg, url, false) && titleSet;
	          		}
	         		else
    				{
	         			titleSet = false;
         			};
         			
	         		if(asset.has("asset_color"))
                  	{
                  		// The color filter is applied whenever asset_color exists, even if the
                  		// image itself failed.
                  		setColorFilter(titleImg, asset.getString("asset_color"));
                  	};
         		};
         	} catch (JSONException e) // Quietly fail the title
         	{
          		NewsFlash.log(2, LOG_TAG, "Exception caught when setting up title: " + e.getMessage());
         		titleSet = false;
         	};
         };
         
         if( !titleSet )
         {
        	 setViewVisibility(titleBar, View.GONE);
		 	// A missing or failed title makes success false. That skips the description and timer
		 	// setup and later hides textPanel.
		 	success = false;
		 };
		 
         /******* DESCRIPTION *******/
      	 boolean descriptionSet = extraData.has("description");
       
		 // The description is only set up while everything before it has succeeded. Otherwise
		 // descriptionSet is still true from extraData.has and is reset below only if an exception
		 // occurs.
		 if( descriptionSet && success == true )
		 {
			// Set up description
			 setViewVisibility(descriptionText, View.VISIBLE);
			 try
	         {
	         	JSONObject description = extraData.getJSONObject("description");
	         	
	         	if(description.has("text"))
	         	{
	         		JSONObject descriptionAttributes = description.getJSONObject("text");
	         		// Descriptions may wrap to 20 lines, against 2 for the title.
	         		setMaxTextLines(descriptionText, 20);
	         		descriptionSet = setFieldTextWithAttributes(descriptionText, descriptionAttributes);
	         	}
	         	
	          	if( description.has("asset") )
	         	{
	          		JSONObject descriptionAsset = description.getJSONObject("asset");
	          		String url = DisplayManager.getInstance().retriveAssetPath(descriptionAsset, "asset_checksum", "asset_url");
	          		if(url != null)
		          	{
	          			// As with the title, the image is tried first and its result is combined
	          			// with the text result.
	          			descriptionSet = setImageBackground(descriptionBackgroundImg, url, false) && descriptionSet;
	          		} 
	          		else
        			{
	          			descriptionSet = false;
          			};
          			
	          		if(descriptionAsset.has("asset_color"))
                  	{
                  		setColorFilter(descriptionBackgroundImg, descriptionAsset.getString("asset_color"));
                  	};
	         	}
	         } catch (JSONException e) // Quietly fail the description
	         {
	         	NewsFlash.log(2, LOG_TAG, "Exception caught when setting up description: " + e.getMessage());
	         	descriptionSet = false;
	         };
	    };
		 
	    // Hide the description if it couldn't be set
	    if( !descriptionSet )
	    {
	    	setViewVisibility(descriptionText, View.GONE);
	    	// The text panel is also hidden when the description is absent or was skipped.
	    	success = false;
		};

		/******* ACTION BUTTONS *******/

	    boolean buttonsSet = extraData.has("action_buttons");

		// Buttons fill the slots from the right. One entry uses slot 3, two use slots 2 and 3, and
		// three or more use all slots with the first three entries, ignoring the rest. Each
		// entry's array index is passed on as buttonIndex.
		if( buttonsSet )
	    {
	    	try
	         {
	    		JSONArray buttons = extraData.getJSONArray("action_buttons");
	    		NewsFlash.log(4, LOG_TAG, "Found " + buttons.length() + " action buttons");
	    		// An empty array is treated like no buttons, and all three slots are hidden below.
	    		if (buttons.length() == 0)
	    		{
	    			buttonsSet = false;
		    	} 
	    		else 
	    		{
		    		if(buttons.length() == 1 )
		    		{
		    			setViewVisibility(actionBtn1, View.GONE);
		    			setViewVisibility(actionBtn2, View.GONE);
		    			setViewVisibility(actionBtn3, View.VISIBLE);
		         			
		         		// A button whose setup fails is hidden on its own, and the other slots
		         		// stay visible.
		         		if (!setupButton(buttons.getJSONObject(0), 0, actionBtn3, actionBtnText3, actionBtnIcon3, actionBtnImg3))
	         			{
	         				setViewVisibility(actionBtn3, View.GONE);
						}
		         	} 
		    		else if(buttons.length() == 2 )
		         	{
	         			setViewVisibility(actionBtn1, View.GONE);
	         			setViewVisibility(actionBtn2, View.VISIBLE);
	         			setViewVisibility(actionBtn3, View.VISIBLE);
	         			
		         			if (!setupButton(buttons.getJSONObject(0), 0, actionBtn2, actionBtnText2, actionBtnIcon2, actionBtnImg2) )
		         			{
		         				setViewVisibility(actionBtn2, View.GONE);
							};
		
		         			if (!setupButton(buttons.getJSONObject(1), 1, actionBtn3, actionBtnText3, actionBtnIcon3, actionBtnImg3) )
		         			{
		         				setViewVisibility(actionBtn3, View.GONE);
		         			};
		         	} 
		    		else 
	    			{
	         			setViewVisibility(actionBtn1, View.VISIBLE);
	         			setViewVisibility(actionBtn2, View.VISIBLE);
	         			setViewVisibility(actionBtn3, View.VISIBLE);
	         			
		         		if (!setupButton(buttons.getJSONObject(0), 0, actionBtn1, actionBtnText1, actionBtnIcon1, actionBtnImg1) )
		         		{
		         			setViewVisibility(actionBtn1, View.GONE);
		         		};
		
		         		if (!setupButton(buttons.getJSONObject(1), 1, actionBtn2, actionBtnText2, actionBtnIcon2, actionBtnImg2) )
		         		{
		         			setViewVisibility(actionBtn2, View.GONE);
		         		};
		
		         		if (!setupButton(buttons.getJSONObject(2), 2, actionBtn3, actionBtnText3, actionBtnIcon3, actionBtnImg3) )
		         		{
		         			setViewVisibility(actionBtn3, View.GONE);
		         		};
		         	};
	    		};
	         } 
	    	 catch (JSONException e)
	         {
	    		NewsFlash.log(2, LOG_TAG, "Exception caught when setting up action buttons: " + e.getMessage());
	    		// A malformed array hides all three slots, including any already shown.
	    		buttonsSet = false;
	         };
		};
		// Quietly fail action buttons
		if( !buttonsSet ){
			NewsFlash.log(4, LOG_TAG, "No action buttons");
			setViewVisibility(actionBtn1, View.GONE);
			setViewVisibility(actionBtn2, View.GONE);
			setViewVisibility(actionBtn3, View.GONE);
		 };

		/******* TIMER *******/
		boolean timerSet = extraData.has("timer") && NewsFlash.getInstance().getOffsetTime() != null;

	    // The timer needs a timer entry and a non-null offset time from NewsFlash. It is also
	    // skipped when the title or description failed.
	    if( timerSet && success == true )
	    {
	    	setViewVisibility(timerText, View.VISIBLE);
	    	
	    	try
	        {
		        JSONObject timer = extraData.getJSONObject("timer");
		        
		        if (timer.has("end_time_ms"))
		        {	
		        	// The end time is shifted by the offset before it is compared with the device
		        	// clock. For example, end_time_ms 100000 with offset 2000 and a clock of 99000
		        	// leaves 3000 ms. An end already in the past hides all buttons at once.
		        	long endTime = timer.getLong("end_time_ms") + NewsFlash.getInstance().getOffsetTime();
		        	
		        	if ( endTime - System.currentTimeMillis() < 0)
	        		{
		        		setViewVisibility(actionBtn1, View.GONE);
		        		setViewVisibility(actionBtn2, View.GONE);
		        		setViewVisibility(actionBtn3, View.GONE);
	        		};
		        		
		        	setMaxTextLines(timerText, 2);
		        	if (timer.has("text"))
    				{
		        		JSONObject timerAttributes = timer.getJSONObject("text");
		        		// The text is replaced with a space so the style attributes apply now,
		        		// while the countdown itself comes from the runnable. This also changes
		        		// the timer object held in extraData.
		        		timerAttributes.put("text", " ");
		        		setFieldTextWithAttributes(timerText, timerAttributes);
		        	};
		        	
	        		// A Handler created without a looper binds to the current thread's looper,
	        		// which here is the UI thread. The runnable is posted with no delay and
	        		// reposts itself every 500 ms until the end time passes.
	        		final Handler handler = new Handler();
	        		handler.postDelayed(new Runnable() 
	        		{
	        			// Captures the ad id when the runnable is created, so a later populateView
	        			// for another ad ends this loop.
	        			int adId = currentAd.getUniqueId();
	        			
	        			@Override
	        			public void run() {
	        				try
	        				{
	        					if (currentAd.getUniqueId() != adId  || activity.findViewById(timerText) == null ) // Stop redrawing if timer is not visible anymore or is on another ad
	        					{
	        						return;
	        					};
	        					
	        					JSONObject timer = extraData.getJSONObject("timer");
	        					long endTime = timer.getLong("end_time_ms") + NewsFlash.getInstance().getOffsetTime();
	        					// A negative difference means the end has passed. That last tick
	        					// still writes the formatted text before the end handling below.
	        					long difference = endTime - System.currentTimeMillis();
								String actualString = LayoutUtils.getInstance().formatTime(difference);
								
		    	        		// Add prefix if defined
		    	        		if (timer.has("prefix"))
		    	        		{
		    	        			String prefix = timer.getString("prefix");
		    	        			
		    	        			// Only add prefix if it's defined
		    	        			if ( (prefix != null) && !(prefix.isEmpty()) )
		    	        			{
		    	        				// Prefix and suffix are joined with single spaces. For
		    	        				// example, prefix "Ends in" and suffix "left" give "Ends
		    	        				// in", the formatted time, then "left".
		    	        				actualString = prefix + " " + actualString;
		    	        			};
		    	        		};
		    	        		
		    	        		// Add suffix if defined
		    	        		if (timer.has("suffix"))
		    	        		{
		    	        			String suffix = timer.getString("suffix");
		    	        			
		    	        			// Only add suffix if it's defined
		    	        			if ( (suffix != null) && !(suffix.isEmpty()) )
		    	        			{
		    	        				actualString = actualString + " " + suffix;
		    	        			};
		    	        		};
		    	        		
								self.setFieldText(timerText, actualString);
								
			    				// Rescheduling stops once difference is zero or less. Then the
			    				// buttons are hidden, and end_text, when present, replaces the
			    				// countdown.
			    				if (difference > 0)
			    				{
			    					handler.postDelayed(this, 500);
			    				} 
			    				else 
			    				{
			    					NewsFlash.log(4, LOG_TAG, "Ad Expired");
			    	        		setViewVisibility(actionBtn1, View.GONE);
			    	        		setViewVisibility(actionBtn2, View.GONE);
			    	        		setViewVisibility(actionBtn3, View.GONE);
			    	        		if (timer.has("end_text"))
				        			{
			    	        			setFieldText(timerText, timer.getString("end_text"));
				        			};
			    				};
	        				} 
	        				catch (JSONException e) 
	        				{
	        					NewsFlash.log(2, LOG_TAG, "Exception caught in timer update: " + e.getMessage());
	        		           	
	        		         	// Quietly fail the timer if it fails mid flight
	        		        	setViewVisibility(timerText, View.GONE);
	        				};
	        			};
	        		}, 0);
		        } else
		        {
		         	timerSet = false;
		        };
		    }catch (JSONException e)
		    {
		       	NewsFlash.log(2, LOG_TAG, "Exception caught when setting up timer: " + e.getMessage());
		       	
		     	// Quietly fail the timer
		    	timerSet = false;
		    };
		 };

		if( !timerSet )
		{
			setViewVisibility(timerText, View.GONE);
			
			// Logs only when a timer is configured and lacks an offset; a timer skipped because of
			// an earlier failure is not logged.
			if (extraData.has("timer") && NewsFlash.getInstance().getOffsetTime() == null)
			{
				NewsFlash.log(2, LOG_TAG, "Timer defined, but Newsflash doesn't have an offset");
			};
		};
		
		/**** Text Panel ****/
		if (!success)
		{
			// INVISIBLE keeps the panel's space in the layout, unlike the GONE used for single
			// fields.
			setViewVisibility(textPanel, View.INVISIBLE);
		} else
		{
			setViewVisibility(textPanel, View.VISIBLE);
		};

		}
		catch (Exception e)
		{
			NewsFlash.log(2, LOG_TAG, "Exception caught trying to update carousel: " + e.getMessage());
	
			JSONObject errorDetail = new JSONObject();
			
			try
			{
				errorDetail.put("reason", e.getMessage());
		
			} catch (JSONException e1)
			{
				NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason");
			}
			// Errors during the redraw report NETWORK_EXCEPTION with the exception message as
			// reason, then close the layout.
			delegate.onShowFailed("NETWORK_EXCEPTION", errorDetail);
			closeView(true);
		};
	};
	
	/**
	 * Pulses a view by scaling it to 1.125 and back, 450 ms each way, then pauses so each cycle
	 * lasts 2500 ms. The first pulse starts after 2000 ms. Each scheduled handler is passed to
	 * addAnimation together with the view id.
	 */
	protected void pulseAnimation(final int viewId){
		final View v = activity.findViewById(viewId);
		
		if(v != null)
		{
			// Outward Animation
			final ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(v, PropertyValuesHolder.ofFloat("scaleX", 1.125f), PropertyValuesHolder.ofFloat("scaleY", 1.125f));
			scaleDown.setDuration(450);
			// One repeat in REVERSE mode makes the animator grow and then shrink, 900 ms in total,
			// before onAnimationEnd fires.
			scaleDown.setRepeatCount(1);
			scaleDown.setRepeatMode(ValueAnimator.REVERSE);
			// Setup repeat
			scaleDown.addListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					// Hold for a bit before repeating
					Handler handler = new Handler();
					// The pause is 2500 - 450 * 2 = 1600 ms, so pulses begin every 2500 ms. A
					// pulse restarts only while the view can still be found in the activity and is
					// visible, which ends the loop once the view is removed or hidden.
					handler.postDelayed(new Runnable(){
						@Override
						public void run() {
							v.clearAnimation();
							if(activity.findViewById(viewId) != null && v.getVisibility() == View.VISIBLE)
							{
								scaleDown.start();
							};
						};
					}, 2500 - scaleDown.getDuration() * 2);
					addAnimation(viewId, handler);
				};
			});
			
			// Delay initial animation to avoid loading lag
			Handler handler = new Handler();
			// The first pulse waits 2000 ms after setup.
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run() {
					v.clearAnimation();
					scaleDown.start();
				};
			}, 2000);
			addAnimation(viewId, handler);
		};
	};

	 @Override
	public void setLayoutName()
	{
		// Prefix that show uses to look up every layout and view id, for example
		// fullscreenselectcarousel_native.
		layoutName = "fullscreenselectcarousel";
	};
	
    /**
     * Fills one button slot from a JSON entry and returns false when the button cannot be used, so
     * the caller hides that slot. A button needs text and a click_url, plus a background asset
     * when the slot has a background view. The icon, animation, text color and font are optional.
     */
    protected boolean setupButton(JSONObject buttonObj, int buttonIndex, int buttonId, int textField, int iconLayoutID, int btnImg)
    {
        if (buttonObj == null)
        {
        	return false;
        };
        
        boolean success = true;
        
        try
        {
            // getIdentifier returns 0 when no resource matches, so a positive id means the layout
            // has a background image for this slot. Here the asset object is required: if it is
            // absent, getJSONObject throws and the catch returns false.
            if (btnImg > 0)         // If the button has a background image view
            {
            	NewsFlash.log(4, LOG_TAG, "setupButton: Setting up button background");
            	JSONObject assetObj = buttonObj.getJSONObject("asset");
 
            	String url = DisplayManager.getInstance().retriveAssetPath(assetObj, "asset_checksum", "asset_url");
            	// A null url or a failed image rejects the button.
            	if(url == null || !setImageBackground(btnImg, url, true))
            	{
            		return false;
        		};
        		
                if (assetObj.has("asset_color"))
            	{
            		setColorFilter(btnImg, assetObj.getString("asset_color"));
            	};
            };
        
            setMaxTextLines(textField, 2);
            
            JSONObject buttonText = null;
            
            boolean textSet = false;
            // Check if it's a product button
            if (buttonObj.has("button_type") && buttonObj.getString("button_type").equals("product") )
            {
            	// Product buttons show the localized price from the delegate instead of their
            	// configured text. If the delegate returns null, the configured text attributes
            	// are used as they are.
            	NewsFlash.log(4, LOG_TAG, "setupButton: Setting up product button");
            	if (buttonObj.has("product_info"))
				{
            		JSONObject product_info = buttonObj.getJSONObject("product_info");
					if (product_info.has("product_id"))
					{
						// Get the localized product price from the delegate
						String price =  this.delegate.getLocalizedPrice(product_info.getString("product_id"));
						
						// Set button text (or create it)
						JSONObject overrideAttributes = new JSONObject();
            			if (buttonObj.has("text"))
            			{
            				// The copy is made through toString, so putting the price does not
            				// change the ad's own text object.
            				overrideAttributes = new JSONObject(buttonObj.getJSONObject("text").toString());
            			};
            			
            			// If price = null, default to button text defined on the button, otherwise use the localized price
            			if (price != null)
            			{
            				overrideAttributes.put("text", price);
            			};
            			
						// If the product text cannot be set, textSet stays false and the regular
						// text path below is tried.
						textSet = setFieldTextWithAttributes(textField, overrideAttributes);
					};
                };
            };
            
            if (buttonObj.has("text"))
            {
            	buttonText = buttonObj.getJSONObject("text");
            };
            
            //Regular button
         	if (textSet == false && buttonText!= null && buttonText.has("text"))
            {
            	NewsFlash.log(4, LOG_TAG, "setupButton: Setting up regular button text: " + buttonObj.getString("text"));
            	// Regular text is used only when product text was not set and the text object has
            	// a text field.
            	textSet = setFieldTextWithAttributes(textField, buttonText);
            };
            
            NewsFlash.log(4, LOG_TAG, "setupButton: Text was set? " + textSet);
    		if (textSet == false)
    		{
    			// We can't continue if there's no text
    			return false;
    		};
            
    		//Setup the icon of the button.
    		if (textSet == true)
    		{
    			NewsFlash.log(4, LOG_TAG, "setupButton: Setting up button icon");
    			//Show the icon for the button
            	setViewVisibility(iconLayoutID, View.VISIBLE);
            	
            	JSONObject icon = null;
            	if (buttonObj.has("icon"))
            	{
    				icon = buttonObj.getJSONObject("icon");
    			};
    			//Set the icon for the button, hide it if it can't be set
            	String url = DisplayManager.getInstance().retriveAssetPath(icon, "icon_checksum", "icon_url");
            	// When the icon cannot be loaded, only the icon is hidden, and the button still
            	// counts as set up.
            	if (url != null && this.setImageBackground(iconLayoutID, url, false))
    			{            				
            		if (icon!=null && icon.has("icon_color"))		
            		{
                		this.setColorFilter(iconLayoutID, icon.getString("icon_color"));
        			};
            	} else
            	{
            		setViewVisibility(iconLayoutID, View.GONE);
    			};
    		};
    		
            //Make sure there is a click url.
            if (buttonObj.has("click_url") == false )
            {
            	// click_url is checked only after the text and icon were applied; a button without
            	// it is rejected.
            	NewsFlash.log(2, LOG_TAG, "setupButton: No Click URL defined for button index: " + buttonIndex);
                return false;
         	};
            // The click handler is registered on the background image view, together with the
            // entry's index.
            setActionNativeAdClick(btnImg, this.layoutID, true, buttonIndex);
            
            //Process animations
            if (buttonObj.has("animate") )
            {
                try
                {
                	String type = buttonObj.getString("animate");
                	// Only the value pulse starts an animation, on the whole button view; other
                	// values are ignored.
                	if (type != null  && type.equals("pulse"))
                	{
                		pulseAnimation(buttonId);
                	};
                }
                catch (JSONException e) // Fail silently if animation can't be applied
                {
                	NewsFlash.log(2, LOG_TAG, "Exception caught when setting up button animation: " + buttonObj.toString() + " with error: " + e.getMessage());
                }
            };
            
            //Check to see if the buttons color was customized
            if (buttonText != null && buttonText.has("text_color"))
            {
            	// Color and font come from the text object even for product buttons.
            	this.setTextColor(textField, buttonText.getString("text_color"));
            };
            
            //Check to see if the buttons font was customized
            if ((buttonText != null) && buttonText.has("font_url") && buttonText.has("font_checksum"))
            {
            	this.setTextFont(textField, buttonText, "font_url", "font_checksum");
            };
    	}
    	catch (JSONException e) // Fail silently if the button can't be set up
        {
        	NewsFlash.log(2, LOG_TAG, "Exception caught when setting up button: " + buttonObj.toString() + " with error: " + e.getMessage());
        	// success turns false only here; every other failure returns false early.
        	success = false;
        }
    	
    	return success;
    };
	
	/**
	 * Validates the call, records the ad as seen, then builds the whole view on the UI thread. A
	 * failed close button or main image destroys the view, and other errors report
	 * NETWORK_EXCEPTION and close it.
	 */
	@Override
	public void show(final NativeAd nativeAd, Map<String, String> initializerExtras) 
	{
		NewsFlash.log(3, LOG_TAG, "show");
		
		if (checkForDefaultShowErrors())
		{
			return;
		};
		
		if (nativeAd == null ) 
		{
			JSONObject errorDetail = new JSONObject();
			
			try 
			{
				errorDetail.put("reason", "showNativeAd Call No Native Ads Found");
			} 
			catch (JSONException e) 
			{
				NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason in showNativeCardForAd. No native Ads Found");
			};
			
			// A null ad is reported as NETWORK_SHOW_FAILED with a reason, and nothing is drawn.
			this.delegate.onShowFailed("NETWORK_SHOW_FAILED", errorDetail);
			return;
		};
		
		currentAd = nativeAd;
		
		// Recording the id here keeps populateView from reporting this ad's impression; show
		// reports it itself once the main image is set.
		if(!seenAdsIds.contains(nativeAd.getUniqueId()))
		{
			seenAdsIds.add(nativeAd.getUniqueId());
		};
		
		/**** Start showing the view ****/
		activity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
                try 
                {
                	// Get view - this is the parent view for all other views
                	layout = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_native", "layout", activity.getApplicationContext().getPackageName());
                	layoutID = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_native", "id", activity.getApplicationContext().getPackageName());
                	
                	background = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_backdrop", "id", activity.getApplicationContext().getPackageName());
                	closeButton = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_closeBtn", "id", activity.getApplicationContext().getPackageName());
                	
                	mainImg = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_mainImg", "id", activity.getApplicationContext().getPackageName());
                	textPanel = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_textPanel", "id", activity.getApplicationContext().getPackageName());
                	descriptionText = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_description", "id", activity.getApplicationContext().getPackageName());
                	timerText = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_timer", "id", activity.getApplicationContext().getPackageName());
                	titleBar = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_titleBar", "id", activity.getApplicationContext().getPackageName());
                	titleImg = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_titleImg", "id", activity.getApplicationContext().getPackageName());
                    titleText = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_title", "id", activity.getApplicationContext().getPackageName());
                    
            		actionBtn1 = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_actionBtn1", "id", activity.getApplicationContext().getPackageName());
            		actionBtnIcon1 = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_actionBtn1Icon", "id", activity.getApplicationContext().getPackageName());
            		actionBtnImg1 = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_actionBtn1Img", "id", activity.getApplicationContext().getPackageName());
            		actionBtnText1 = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_actionBtn1Text", "id", activity.getApplicationContext().getPackageName());
                    
            		actionBtn2 = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_actionBtn2", "id", activity.getApplicationContext().getPackageName());
            		actionBtnIcon2 = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_actionBtn2Icon", "id", activity.getApplicationContext().getPackageName());
            		actionBtnImg2 = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_actionBtn2Img", "id", activity.getApplicationContext().getPackageName());
            		actionBtnText2 = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_actionBtn2Text", "id", activity.getApplicationContext().getPackageName());
                    
            		actionBtn3 = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_actionBtn3", "id", activity.getApplicationContext().getPackageName());
            		actionBtnIcon3 = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_actionBtn3Icon", "id", activity.getApplicationContext().getPackageName());
            		actionBtnImg3 = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_actionBtn3Img", "id", activity.getApplicationContext().getPackageName());
            		actionBtnText3 = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_actionBtn3Text", "id", activity.getApplicationContext().getPackageName());
            		
            		scrollableThumbList = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_scrollList", "id", activity.getApplicationContext().getPackageName());
            		descriptionBackgroundImg = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_descriptionBackground", "id", activity.getApplicationContext().getPackageName());
            		
                    if (!prepareView())
                    {
                    	// If prepareView fails, the runnable stops without reporting anything
                    	// further here.
                    	return;
                    }
                    
                    /* Extra JSON info */
         			JSONObject extraInfo = new JSONObject(nativeAd.getExtraData());
         			// The first parse is outside the inner try, so invalid extra data reaches the
         			// outer catch; the inner block then parses it again.
         			String closeBtnUrl = null;
                    try
                    {
                     	// Set up ad extras if they exist (carousel, backdrop, etc.)
                     	extraInfo = new JSONObject(nativeAd.getExtraData());
                     	if( extraInfo.has("close_button") )
                        {
                     		JSONObject closeButtonInfo = extraInfo.getJSONObject("close_button");
                    	   	if (closeButtonInfo != null)
                    	   	{
                    	   		if( closeButtonInfo.has("asset") )
                           		{
                    	   			JSONObject closeAsset = closeButtonInfo.getJSONObject("asset");
                                	
                    	   			// Save url for later
                   	   				closeBtnUrl = DisplayManager.getInstance().retriveAssetPath(closeAsset, "asset_checksum", "asset_url");
                    	   		};
                    	   			
                           		if(closeButtonInfo != null && closeButtonInfo.has("close_delay"))
                           		{
                           			// close_delay is read as a long and passed to
                           			// delayCloseButtonActivation.
                           			delayCloseButtonActivation(closeButton, closeButtonInfo.getLong("close_delay"));
                           		};
                    	   	};
                        };
                     } 
                    catch (JSONException e) 
                    {
                     	NewsFlash.log(2, LOG_TAG, "Exception caught when parsing extra data: " + e.getMessage());
                     	// Quietly fail parsing of extras
                    };
          
                    /* Close Button */
                    boolean success = true;
                                                
                    // Set image
                    success = setCloseButtonImg(closeButton, closeBtnUrl);
                    // A failed close button image destroys the view, as a failed main image does
                    // below.
                    if( success == false )
                    {
            			// Destroy the view since there is an error
						destroyView();
						return;
                    }; 
                    setCloseButtonClick(closeButton, layoutID, isBaseView);
             
                    /* Main Img */
                    success = setImageBackground(mainImg, nativeAd.getMainImgUri(), true);
                    
                    //Failed to set image
					if(success == false )
					{
                		// Destroy the view since there is an error
                		destroyView();
						return;
					};
                    
					// Report Impression
					reportImpression();
					
					/* Backgrounds*/
                    if(extraInfo.has("backdrop") )
                    {
                     	try
                        {
                         	JSONObject backdrop = extraInfo.getJSONObject("backdrop");
                         	if(backdrop != null)
                         	{
                         		// Set background color
                         		if( backdrop.has("color") )
        						{
                         			String backdropColor = backdrop.getString("color");
                         			setBackgroundColor(background, backdropColor);
                         		};
                         		
        						// Set background alpha
        						if( backdrop.has("alpha"))
        						{
        							double alpha = backdrop.getDouble("alpha");
        							setAlpha(background, (float) alpha);
        						};
                         	};
                        } 
        					catch (JSONException e) 
        					{
        						// Backdrop color and alpha are optional, and errors here are only
        						// logged.
        						NewsFlash.log(2, LOG_TAG, "Exception caught when customizing ad backdrop: " + e.getMessage());
        					};                  
        			};
        			
					/* Carousel Options*/
        			int maxNumAds = 1;
                    if( extraInfo.has("carousel") ){
                     	NewsFlash.log(4, LOG_TAG, "Ad defines carousel, parsing options");
                     	try{
                         	JSONObject carouselOptions = extraInfo.getJSONObject("carousel");
                         	if(carouselOptions != null){
        						// The carousel is turned on only when active is true; an absent or
        						// false flag does not enable it.
        						if( carouselOptions.has("active") && carouselOptions.getBoolean("active")){
        							FullScreenSelectCarousel.this.carousel = true;
        							if( carouselOptions.has("max_num_ads") ){
        								maxNumAds = carouselOptions.getInt("max_num_ads");
                    				}
        						}
        					}
                        	
                     	} catch (JSONException e) 
                     	{
                     		NewsFlash.log(2, LOG_TAG, "Exception caught when parsing carousel options: " + e.getMessage());
                     		// If parsing fails, default to a single ad
                        };
                    };
                    // The strip is built only for more than one ad or for -1.
                    if(FullScreenSelectCarousel.this.carousel && ((maxNumAds > 1) || (maxNumAds == -1) ))
                    {
                    	NewsFlash.log(4, LOG_TAG, "Calculating Carousel indices");
                    	// Create carousel list of indices
                    	NativeAdPlacement placement = NativeAdManager.getInstance().getNativeAdPlacement(nativeAd.getPlacementName());
                    	if(placement != null && placement.getNativeAds() != null)
                    	{
                        	FullScreenSelectCarousel.this.ads = placement.getNativeAds();
                        	// indexOf returns -1 when the ad is not in the placement list, which
                        	// turns the carousel off below.
                        	FullScreenSelectCarousel.this.currentIndex = ads.indexOf(nativeAd);
                        	
                        	if(maxNumAds == -1)
                        	{
                        		maxNumAds = ads.size();
                        	};
                        	// The strip starts at the current ad, so earlier ads of the placement
                        	// never appear as thumbnails.
                        	FullScreenSelectCarousel.this.minIndex = FullScreenSelectCarousel.this.currentIndex;
                        	
                        	NewsFlash.log(4, LOG_TAG, "test 1: " + (ads.size() -1 - minIndex ) + " num ads: " + maxNumAds);
                        	
                        	// The cap compares maxNumAds with the number of ads after minIndex.
                        	// Example: 5 ads, minIndex 3 and maxNumAds 3 give 3 > 1, so maxIndex
                        	// is 4 and the strip holds ads 3 and 4.
                        	if( ((maxNumAds) > ((ads.size() - 1) - FullScreenSelectCarousel.this.minIndex)))
                        	{
                        		FullScreenSelectCarousel.this.maxIndex = ads.size() - 1;
                        	} 
                        	else
                        	{
                        		// Worked example: with minIndex 2 and maxNumAds 3, maxIndex is
                        		// 4, and the strip shows ads 2, 3 and 4 with the current ad first.
                        		FullScreenSelectCarousel.this.maxIndex = minIndex + maxNumAds - 1;
                        	};
                        };
                        if(FullScreenSelectCarousel.this.currentIndex < 0 )
                        {
                        	// If the index is -1, the current ad couldn't be found. Disable carousel.
                        	FullScreenSelectCarousel.this.carousel = false;
                        };
                    };
         			
                    /* Instantiate ad list */
                    listViewItems = new LinkedList<ListViewItem>();
                    if(FullScreenSelectCarousel.this.carousel)
                    {
                    	for(int i=FullScreenSelectCarousel.this.minIndex; i<=FullScreenSelectCarousel.this.maxIndex; i++)
                    	{
                    		NewsFlash.log(4, LOG_TAG, "adding item to list: " + (i-FullScreenSelectCarousel.this.minIndex+1));
                    		// Each thumbnail gets its absolute ads index i, while its list
                    		// position is i - minIndex.
                    		ListViewItem item = new ListViewCarouselThumbnail(self, i, ads.get(i));
                    		listViewItems.add(item);
                    	};
                    }
                    else
                    {
                    	NewsFlash.log(3, LOG_TAG, "Carousel is off");
                    };
                    
                    /* Horizontal List View */
                    listView = (HorizontalListView) activity.findViewById(scrollableThumbList);
                    listViewAdapter = new ListViewAdapter(listViewItems);
                    listView.setAdapter(listViewAdapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
                	{
            			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            			{
            				NewsFlash.log(1, LOG_TAG, "CLICK!!!");
            				// The position is passed through unchanged, and onItemSelected adds
            				// minIndex to it.
            				onItemSelected(position);
            			}
            		});
                    
                    // With the carousel on, currentIndex is the index found above.
                    populateView(nativeAd, currentIndex);
             
				} 
                catch (Exception e) 
                {
                	NewsFlash.log(3, LOG_TAG, "Uncaught error: " + e.getMessage());
     		   		
   					JSONObject errorDetail = new JSONObject();
                 	try 
                 	{
                 		errorDetail.put("reason", e.getMessage());
                 	} 
                 	catch (JSONException e2) 
                 	{
                 		NewsFlash.log(1, LOG_TAG, "Error adding showFailed reason");
                 	};
                 	// Any other error while building the view reports NETWORK_EXCEPTION with the
                 	// exception message and closes the layout.
                 	delegate.onShowFailed("NETWORK_EXCEPTION", errorDetail);
                  	closeView(true);
				};
			};
		});
	};
};
