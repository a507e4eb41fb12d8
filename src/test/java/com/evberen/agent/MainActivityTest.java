package com.evberen.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void resetBackend() {
        for (String key : new String[]{"down", "latestCode", "minCode", "latestName", "apkUrl", "notes"}) {
            System.clearProperty(key);
        }
    }

    @Test
    public void skipsADownDomainAndLoadsTheRoute() throws Exception {
        System.setProperty("down", "domain-a.example");
        MainActivity activity = Start.launch("orders/7").get();
        assertEquals("https://domain-b.example/orders/7", shadowOf(Start.webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void offersRetryWhenNoDomainIsHealthy() throws Exception {
        System.setProperty("down", "domain-a.example,domain-b.example,domain-c.example");
        MainActivity activity = Start.launch(null).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.domain_unavailable), shadowOf(dialog).getMessage());
        assertEquals(activity.getString(R.string.domain_retry), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertNull(shadowOf(Start.webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void mainFrameLoadErrorSwitchesToTheNextDomain() throws Exception {
        MainActivity activity = Start.launch(null).get();
        WebView webView = Start.webView(activity);
        assertEquals("https://domain-a.example", shadowOf(webView).getLastLoadedUrl());
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getUrl") ? Uri.parse("https://domain-a.example/home") : true);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request, null);
        assertTrue(Start.screen(activity).contains(activity.getString(R.string.domain_switching)));
        Start.settle();
        assertEquals("https://domain-b.example", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void requiredUpdateOffersOnlyUpdateNowWhichOpensTheApk() throws Exception {
        System.setProperty("latestCode", "30");
        System.setProperty("minCode", "25");
        System.setProperty("latestName", "1.0.29");
        System.setProperty("notes", "修复问题");
        System.setProperty("apkUrl", "https://domain-a.example/agent.apk");
        MainActivity activity = Start.launch(null).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.version_update_required_title), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.version_update_latest_prefix) + "1.0.29\n修复问题",
                shadowOf(dialog).getMessage());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://domain-a.example/agent.apk", view.getDataString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void upToDateShowsNoDialog() throws Exception {
        System.setProperty("latestCode", "24");
        Start.launch(null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
