/*
 * Logs each call and then forwards it to Tapjoy's event tracking, purchase tracking, user level,
 * push notification and user tag calls. It keeps no state. Each trackEvent overload maps its
 * arguments to a matching Tapjoy trackEvent signature.
 */
package com.dradavex.ads;

import com.tapjoy.Tapjoy;

    public class BBBTapjoyEvents
    {
        private static final String LOG_TAG = "BBBTapjoyEvents";

        public static void trackEvent(String event) {
            BBBLogger.log(3, LOG_TAG, "trackEvent " + event);
            Tapjoy.trackEvent(event);
        }

        public static void trackEvent(String event, String param) {
            BBBLogger.log(3, LOG_TAG, "trackEvent " + event + " value: " + param);
            // The string value goes in as the third argument, with null for the category and for
            // the fourth argument.
            Tapjoy.trackEvent(null, event, param, null);
        }

        public static void trackEvent(String event, long param) {
            BBBLogger.log(3, LOG_TAG, "trackEvent " + event + " value: " + param);
            Tapjoy.trackEvent(event, param);
        }

        public static void trackEvent(String group, String event, long param) {
            BBBLogger.log(3, LOG_TAG, "trackEvent " + event + " value: " + param + " category: " + group);
            Tapjoy.trackEvent(group, event, param);
        }

        public static void trackEvent(String group, String event, String param1, String param2, long value) {
            BBBLogger.log(3, LOG_TAG, "trackEvent " + event + " category: " + group  + " parameter1: " + param1  + " parameter2: " + param2  + " value: " + value);
            Tapjoy.trackEvent(group, event, param1, param2, value);
        }

        /**
         * Forwards two string parameters and three named numeric values, in the order Tapjoy takes
         * them.
         */
        public static void trackEvent(String group, String event, String param1, String param2, String param1Name, long param1Value, String param2Name, long param2Value, String param3Name, long param3Value) {
            BBBLogger.log(3, LOG_TAG, "trackEvent " + event + " category: " + group + " parameter1: " + param1 + " parameter2: " + param2 + " value1Name: " + param1Name + " value1: " + param1Value + " value2Name: " + param2Name + " value2: " + param2Value + " value3Name: " + param3Name + " value3: " + param3Value);
            Tapjoy.trackEvent(group, event, param1, param2, param1Name, param1Value, param2Name, param2Value, param3Name, param3Value);
        }

        public static void trackPurchase(String productId, String currencyCode, double priceValue, String payload) {
            BBBLogger.log(3, LOG_TAG, "trackPurchase " + productId + " currencyCode: " + currencyCode + " price: " + priceValue);
            Tapjoy.trackPurchase(productId, currencyCode, priceValue, payload);
        }

        public static void trackPurchase(String productId, double price) {
            BBBLogger.log(3, LOG_TAG, "trackPurchase " + productId + " price: " + price);
            // This short form fixes the currency to "USD" and sends no payload.
            Tapjoy.trackPurchase(productId, "USD", price, null);
        }

        public static void setUserLevel(int level) {
            BBBLogger.log(3, LOG_TAG, "setUserLevel " + level);
            Tapjoy.setUserLevel(level);
        }

        public static void enablePushNotifications(boolean enabled) {
            BBBLogger.log(3, LOG_TAG, "enablePushNotifications " + enabled);
            // Tapjoy takes a disabled flag, so the enabled value is inverted.
            Tapjoy.setPushNotificationDisabled(!enabled);
        }

        // Custom Segmentation

        public static void addUserTag(String tag) {
            BBBLogger.log(3, LOG_TAG, "addUserTag " + tag);
            Tapjoy.addUserTag(tag);
        }

        public static void removeUserTag(String tag) {
            BBBLogger.log(3, LOG_TAG, "removeUserTag " + tag);
            Tapjoy.removeUserTag(tag);
        }
    }
