package com.evberen.agent;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.evberen.agent.backend.AgentBackend;
import com.evberen.agent.push.AgentFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command's host, not a test: under Robolectric, with the backend stand-in running, it
 * launches MainActivity from the manifest's launcher intent, hands it a push message when one is
 * given, and prints what the screen shows. Its settings are system properties: "route", the
 * backend's (see AgentBackend), and the message's "push.title", "push.body", "push.route",
 * "push.id", "push.notificationTitle" and "push.notificationBody".
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = launch(System.getProperty("route"));
        System.out.print(screen(controller.get()));
        Map<String, String> data = new HashMap<>();
        for (String key : new String[]{"title", "body", "route", "id"}) {
            if (System.getProperty("push." + key) != null) {
                data.put(key.equals("id") ? "notification_id" : key, System.getProperty("push." + key));
            }
        }
        String notificationTitle = System.getProperty("push.notificationTitle");
        String notificationBody = System.getProperty("push.notificationBody");
        if (data.isEmpty() && notificationTitle == null && notificationBody == null) {
            return;
        }
        Application app = RuntimeEnvironment.getApplication();
        // The user answers the screen's notification permission request with "allow".
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.setupService(AgentFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data,
                notificationTitle == null && notificationBody == null ? null
                        : new RemoteMessage.Notification(notificationTitle, notificationBody)));
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        if (posted.isEmpty()) {
            System.out.println("notification: none");
            return;
        }
        System.out.println("notification: " + notificationText(posted.get(0)));
        System.out.println("tap");
        tap(posted.get(0), controller);
        System.out.print(screen(controller.get()));
    }

    public static String notificationText(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /**
     * Sends the notification's content intent, hands the activity start it makes to the open
     * screen (its flags bring the screen back), lets it settle, and returns that intent.
     */
    public static Intent tap(Notification notification, ActivityController<MainActivity> controller) throws Exception {
        notification.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller.newIntent(opened);
        settle();
        return opened;
    }

    /**
     * Starts the backend stand-in, then MainActivity from the launcher intent, and lets it settle.
     */
    public static ActivityController<MainActivity> launch(String route) throws Exception {
        AgentBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (route != null) {
            intent.putExtra("route", route);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return controller;
    }

    /**
     * Runs the main looper until it and the worker threads (the app's executors) stay idle.
     */
    public static void settle() throws InterruptedException {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        for (int quiet = 0, round = 0; quiet < 10 && round < 1000; round++) {
            mainLooper.idle();
            boolean busy = Thread.getAllStackTraces().keySet().stream().anyMatch(thread ->
                    thread.getName().startsWith("pool-") && thread.getState() == Thread.State.RUNNABLE);
            quiet = busy || !mainLooper.isIdle() ? 0 : quiet + 1;
            Thread.sleep(20);
        }
    }

    public static WebView webView(Activity activity) {
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) layout.getChildAt(1);
    }

    /**
     * The status text, the URL the WebView loaded, and the showing dialog's title, message and
     * buttons, a line each.
     */
    public static String screen(Activity activity) {
        WebView webView = webView(activity);
        TextView status = (TextView) ((ViewGroup) webView.getParent()).getChildAt(0);
        StringBuilder screen = new StringBuilder();
        screen.append("status: ").append(status.getText()).append('\n');
        screen.append("loaded: ").append(shadowOf(webView).getLastLoadedUrl()).append('\n');
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            AlertDialog alert = (AlertDialog) dialog;
            screen.append("dialog: ").append(shadowOf(alert).getTitle())
                    .append(" | ").append(shadowOf(alert).getMessage()).append(" |");
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = alert.getButton(which);
                if (button.getVisibility() == View.VISIBLE) {
                    screen.append(" [").append(button.getText()).append(']');
                }
            }
            screen.append('\n');
        }
        return screen.toString();
    }
}
