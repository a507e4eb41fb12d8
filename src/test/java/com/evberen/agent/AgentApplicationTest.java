package com.evberen.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AgentApplicationTest {
    @Test
    public void startsFromTheManifestWithAdjustAndResources() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AgentApplication);
        assertTrue(ShadowLog.getLogsForTag("XPayAgent").stream()
                .anyMatch(log -> log.msg.startsWith("[adjust] init_done") && log.msg.endsWith("logLevel=SUPPRESS")));
        assertEquals("X Money", app.getString(R.string.app_name));
        assertNotNull(app.getDrawable(R.drawable.ic_notification));
    }
}
