package com.evberen.agent.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.evberen.agent.Start;
import com.evberen.agent.backend.AgentBackend;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DomainManagerTest {
    private static final String DOMAIN_A = "https://domain-a.example";

    private final Context context = RuntimeEnvironment.getApplication();
    private final DomainManager domainManager = new DomainManager(context);

    @Before
    public void startBackend() throws Exception {
        AgentBackend.start();
    }

    @Test
    public void skipsACoolingDomainWhoseCooldownGrowsWithEachFailure() throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("xpay_domain_state_ali-prod", Context.MODE_PRIVATE);
        String cooldownKey = "cooldown_until_" + Integer.toHexString(DOMAIN_A.hashCode());
        long[] expectedMinutes = {5, 15, 30, 60, 60};
        for (long minutes : expectedMinutes) {
            long before = System.currentTimeMillis();
            domainManager.markFailure(DOMAIN_A);
            long waited = prefs.getLong(cooldownKey, 0L) - before;
            assertEquals(minutes * 60_000L, waited, 1000L);
        }
        assertEquals("https://domain-b.example", select());
    }

    @Test
    public void triesTheLastGoodDomainFirst() throws Exception {
        domainManager.markSuccess("https://domain-c.example");
        assertEquals("https://domain-c.example", select());
    }

    @Test
    public void extractBaseUrlKeepsOnlyHttpsSchemeHostAndPort() {
        assertEquals("https://domain-b.example:8443", domainManager.extractBaseUrl("HTTPS://Domain-B.Example:8443/a/b?c=d#e"));
        assertNull(domainManager.extractBaseUrl("http://domain-b.example/a"));
        assertNull(domainManager.extractBaseUrl("about:blank"));
    }

    private String select() throws InterruptedException {
        AtomicReference<String> selected = new AtomicReference<>();
        domainManager.selectBestDomain(Collections.emptySet(), selected::set);
        Start.settle();
        return selected.get();
    }
}
