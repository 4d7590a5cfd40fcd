/*
 * Stand-in for the AdColony SDK's app options (com.adcolony.sdk.AdColonyAppOptions): holds test
 * mode, GDPR consent, user id and user metadata; AdColony.setAppOptions logs them.
 */
package com.adcolony.sdk;

/**
 * Setters only store a value and return this; toString prints them all, with age left empty while
 * metadata is null.
 */
public class AdColonyAppOptions {
    private boolean testMode;
    private String consent;
    private boolean gdprRequired;
    private String userId;
    private AdColonyUserMetadata metadata;

    public AdColonyAppOptions setTestModeEnabled(boolean enabled) { testMode = enabled; return this; }
    public AdColonyAppOptions setGDPRConsentString(String consentString) { consent = consentString; return this; }
    public AdColonyAppOptions setGDPRRequired(boolean required) { gdprRequired = required; return this; }
    public AdColonyAppOptions setUserID(String id) { userId = id; return this; }
    public AdColonyUserMetadata getUserMetadata() { return metadata; }
    public AdColonyAppOptions setUserMetadata(AdColonyUserMetadata userMetadata) { metadata = userMetadata; return this; }

    @Override
    public String toString() {
        return "test_mode=" + testMode + " gdpr_required=" + gdprRequired + " consent=" + consent
                + " user=" + userId + " age=" + (metadata == null ? "" : metadata.age);
    }
}
