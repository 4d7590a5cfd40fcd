/* Stand-in for the AdColony SDK's reward callback (com.adcolony.sdk). */
package com.adcolony.sdk;

public interface AdColonyRewardListener {
    void onReward(AdColonyReward reward);
}
