/*
 * Firebase messaging service base. On a new token it calls onTokenRefresh, which reads the current
 * instance-ID token. FirebasePluginMessagingService extends this class to handle incoming
 * messages.
 */
package com.app.cellc;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

public class FirebasePluginInstanceIDService extends FirebaseMessagingService {

    private static final String TAG = "FirebasePlugin";

    @Override
    public void onNewToken(String token) {
        onTokenRefresh();
    }

    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
    }


}
