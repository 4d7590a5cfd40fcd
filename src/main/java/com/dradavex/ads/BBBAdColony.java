/*
 * Adapts AdColony interstitial ads to the mediation layer. A load first checks the ad type,
 * configuration and zone id, then requests an interstitial whose outcome arrives later through the
 * inner interstitial listener. That listener stores the filled ad and reports load, show, click,
 * reward and dismissal to BBBMediator. Every early failure is reported at once through loadFailed
 * or showFailed with an error event. Callbacks act only when their zone id equals this instance's
 * placement_id.
 */
package com.dradavex.ads;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;

public class BBBAdColony extends BBBNetwork
{
	/**
	 * Set only from onRequestFilled through setAd; isLoaded and show check it for expiry.
	 */
	private AdColonyInterstitial adcolonyAd;
	/**
	 * Created on the first load and reused for every later request from this instance.
	 */
	private BBBAdColonyInterstitialListener interstitialListener;
	/**
	 * Static, so it is shared by all instances and handed to AdColony only when null; onDestroy on
	 * any instance clears it, and the next load installs a new one.
	 */
	private static BBBAdColonyRewardListener rewardListener;
	
	private static final String LOG_TAG = "BBBAdColony";

	public BBBAdColony()
	{
		adcolonyAd = null;
		interstitialListener = null;
	}
	
	public void setAd(AdColonyInterstitial ad)
	{
		adcolonyAd = ad;
	}
		
	@Override
	public void initReal(String gameId )
	{
		BBBLogger.log(2, LOG_TAG, "initAdColony");
	}	
	
	@Override
	public String getClassName()
	{
		return BBBAdColony.class.getSimpleName();
	}

	@Override
	public void registerEventListener()
	{
		BBBEventBroadcaster.getInstance().addEventListener(this);
		// The second listener is separate from this adapter; its static isConfigured flag gates
		// both load and show.
		BBBEventBroadcaster.getInstance().addEventListener(new BBBAdColonyEventListener());
	}
	
	@Override
	public boolean isLoaded()
	{
		// An expired ad counts as not loaded, although the reference is kept.
		return adcolonyAd != null && !adcolonyAd.isExpired();
	}

	@Override
	public void load(String configuration)
	{
		// Stamped at the start of every load and show, including those that fail at once.
		latencyTime = System.currentTimeMillis();

		// Checks run in the order ad type, configuration, zone id, and the first failing check
		// decides the error reported.
		if(type == AdType.VIDEO || type == AdType.REWARD)
		{
			if(BBBAdColonyEventListener.isConfigured())
			{
				if (!placement_id.isEmpty())
				{
					BBBLogger.log(3, LOG_TAG, "requestInterstitial for zone " + placement_id);

					if (rewardListener == null)
					{
						rewardListener = new BBBAdColonyRewardListener();
						AdColony.setRewardListener(rewardListener);
					}

					if (interstitialListener == null)
					{
						interstitialListener = new BBBAdColonyInterstitialListener(this);
					}
					// No success is reported here; the result comes back only through the listener
					// callbacks.
					AdColony.requestInterstitial(placement_id, interstitialListener);
				}
				else
				{
					BBBLogger.log(4, LOG_TAG, "loadFailed: zone id is not set");
					BBBNetworkEvent networkEvent = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_MISSING_DATA);
					networkEvent.addData("reason", "zone id not set");
					BBBMediator.loadFailed(this, networkEvent);
				}
			}
			else
			{
				BBBLogger.log(3, LOG_TAG, "loadFailed: network not configured");
				BBBNetworkEvent networkEvent = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_NOT_READY);
				networkEvent.addData("reason", "network not configured");
				BBBMediator.loadFailed(this, networkEvent);
			}
		}
		else
		{
			BBBLogger.log(3, LOG_TAG, "loadFailed: unknown ad type");
			BBBMediator.loadFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_UNKNOWN_AD_TYPE));
		}
	}
	
	@Override
	public void show(String configuration)
	{
		latencyTime = System.currentTimeMillis();
		// Show checks in a different order from load: configuration, zone id, then ad type.
		if(BBBAdColonyEventListener.isConfigured())
		{
			if (!placement_id.isEmpty())
			{
				if (type == AdType.VIDEO || type == AdType.REWARD)
				{
					if (adcolonyAd != null)
					{
						// The expired ad is not cleared, so isLoaded stays false until a new fill
						// replaces it.
						if (adcolonyAd.isExpired())
						{
							BBBLogger.log(3, LOG_TAG, "showFailed: ad expired");
							BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_AD_EXPIRED));
						}
						else
						{
							// Success is reported later from onOpened, not here. A show that AdColony
							// refuses fails at once.
							if (!adcolonyAd.show())
							{
								BBBLogger.log(3, LOG_TAG, "showFailed: ad not shown");
								BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW_FAILED));
							}
						}
					}
					else
					{
						BBBLogger.log(3, LOG_TAG, "showFailed: null ad");
						BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW_FAILED));
					}
				}
				else
				{
					BBBLogger.log(3, LOG_TAG, "showFailed: unknown ad type");
					BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_UNKNOWN_AD_TYPE));
				}
			}
			else
			{
				BBBLogger.log(4, LOG_TAG, "showFailed: zone id is not set");
				BBBNetworkEvent networkEvent = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_MISSING_DATA);
				networkEvent.addData("reason", "zone id not set");
				BBBMediator.showFailed(this, networkEvent);
			}
		}
		else
		{
			BBBLogger.log(3, LOG_TAG, "showFailed: network not ready");
			BBBNetworkEvent networkEvent = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_NOT_READY);
			networkEvent.addData("reason", "network not configured");
			BBBMediator.showFailed(this, networkEvent);
		}
	}

	@Override
	public void onDestroy()
	{
        rewardListener = null;
	}

	public class BBBAdColonyRewardListener implements AdColonyRewardListener
	{
		@Override
		public void onReward(AdColonyReward reward)
		{
			// Reward callback
			BBBLogger.log(3, LOG_TAG, "onReward for zone " + reward.getZoneID());
		}
	}

	public class BBBAdColonyInterstitialListener extends AdColonyInterstitialListener
	{
		BBBAdColony mAdcolony;

		public BBBAdColonyInterstitialListener(BBBAdColony adcolony)
		{
			mAdcolony = adcolony;
		}

		@Override
		public void onRequestFilled(AdColonyInterstitial ad)
		{
			BBBLogger.log(3, LOG_TAG, "onRequestFilled for zone " + ad.getZoneID());
			// A fill for another zone is only logged, so this instance's load neither succeeds nor
			// fails from it.
			if(ad.getZoneID().equals(mAdcolony.placement_id))
			{
				mAdcolony.setAd(ad);
				BBBMediator.loadSucceeded(mAdcolony);
			}
		}

		@Override
		public void onRequestNotFilled(AdColonyZone zone)
		{
			BBBLogger.log(3, LOG_TAG, "onRequestNotFilled for zone " + zone.getZoneID());
			if(zone.getZoneID().equals(mAdcolony.placement_id))
			{
				BBBNetworkEvent networkEvent = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_ERROR_CALLBACK);
				// The reason is added only for an invalid zone; other unfilled requests carry the
				// error code alone.
				if(!zone.isValid())
				{
					networkEvent.addData("reason", "zone id not set");
				}
				BBBMediator.loadFailed(mAdcolony, networkEvent);
			}
		}

		@Override
		public void onOpened(AdColonyInterstitial ad)
		{
			BBBLogger.log(3, LOG_TAG, "onOpened for zone " + ad.getZoneID());
			if(ad.getZoneID().equals(mAdcolony.placement_id))
			{
				BBBMediator.showSucceeded(mAdcolony);
			}
		}

		@Override
		public void onClosed(AdColonyInterstitial ad)
		{
			BBBLogger.log(3, LOG_TAG, "onClosed for zone " + ad.getZoneID());
			if(ad.getZoneID().equals(mAdcolony.placement_id))
			{
				// Every close of this zone grants a reward with an empty name and amount 0, before
				// the dismissal is reported; onReward itself only logs. It passes the outer
				// placement, not placement_id.
				BBBMediator.adRewarded(BBBAdColony.this.placement, "", 0); // always give reward
				BBBMediator.dismissed(mAdcolony, null);
			}
		}

		@Override
		public void onExpiring(AdColonyInterstitial ad)
		{
			// Only logs; expiry is caught later through isExpired in isLoaded and show.
			BBBLogger.log(3, LOG_TAG, "onExpiring for zone " + ad.getZoneID());
		}

		@Override
		public void onClicked(AdColonyInterstitial ad)
		{
			BBBLogger.log(3, LOG_TAG, "onClicked for zone " + ad.getZoneID());
			if(ad.getZoneID().equals(mAdcolony.placement_id))
			{
				BBBMediator.adClicked(mAdcolony, "");
			}
		}
	}
}
