package com.evberen.agent.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.evberen.agent.MainActivity;
import com.evberen.agent.Start;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AgentFirebaseMessagingService service = Robolectric.setupService(AgentFirebaseMessagingService.class);
    private final ShadowNotificationManager notificationManager = shadowOf(app.getSystemService(NotificationManager.class));

    @Test
    public void cachesNewTokensAndRefreshesTheInstallationToken() throws Exception {
        service.onNewToken("first");
        service.onNewToken("  ");
        assertEquals("first", PushTokenManager.getCachedToken(app));
        AtomicReference<String> token = new AtomicReference<>();
        PushTokenManager.refreshToken(app, token::set);
        Start.settle();
        assertNotEquals("first", token.get());
        assertTrue(!token.get().isEmpty());
        assertEquals(token.get(), PushTokenManager.getCachedToken(app));
    }

    @Test
    public void messageIsShownAndItsTapOpensTheRoute() throws Exception {
        ActivityController<MainActivity> controller = Start.launch(null);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onMessageReceived(new RemoteMessage(Map.of("title", "数据标题", "body", "数据内容", "notification_id", "7"),
                new RemoteMessage.Notification("通知标题", " ")));
        assertEquals("通知标题 | 数据内容", text(notificationManager.getAllNotifications()));
        service.onMessageReceived(new RemoteMessage(Map.of("route", "/orders/7", "notification_id", "7"), null));
        List<Notification> posted = notificationManager.getAllNotifications();
        assertEquals("X Money | 你有一条新消息", text(posted));

        Intent opened = Start.tap(posted.get(0), controller);
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("7", opened.getStringExtra("notification_id"));
        assertEquals("https://domain-a.example/orders/7", shadowOf(Start.webView(controller.get())).getLastLoadedUrl());
    }

    @Test
    public void nothingIsPostedWithoutThePermission() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onMessageReceived(new RemoteMessage(Map.of("title", "标题"), null));
        assertTrue(notificationManager.getAllNotifications().isEmpty());
    }

    private static String text(List<Notification> posted) {
        assertEquals(1, posted.size());
        return Start.notificationText(posted.get(0));
    }
}
