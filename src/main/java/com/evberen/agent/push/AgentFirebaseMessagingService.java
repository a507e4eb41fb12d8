/*
 * Receives push events: a refreshed registration token is stored through the token cache, and each
 * incoming message is shown as a local notification.
 */
package com.evberen.agent.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class AgentFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        PushTokenManager.storeToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        NotificationHelper.showRemoteMessage(this, message);
    }
}
