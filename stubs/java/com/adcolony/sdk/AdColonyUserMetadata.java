/* Stand-in for the AdColony SDK's user metadata (com.adcolony.sdk): the user's age. */
package com.adcolony.sdk;

public class AdColonyUserMetadata {
    int age;

    public AdColonyUserMetadata setUserAge(int userAge) {
        age = userAge;
        return this;
    }
}
