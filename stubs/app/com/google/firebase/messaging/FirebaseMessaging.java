// Stand-in for Firebase Cloud Messaging, a push service that can't be had here: the topic calls the
// Portal makes are logged, and no message is ever received.
package com.google.firebase.messaging;

import android.util.Log;

public class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Returns void, whereas Firebase's version returns a Task for the subscription.
     */
    public void subscribeToTopic(String topic) {
        Log.i(TAG, "subscribeToTopic " + topic);
    }

    public void unsubscribeFromTopic(String topic) {
        Log.i(TAG, "unsubscribeFromTopic " + topic);
    }
}
