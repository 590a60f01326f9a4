/*
 * Launches the main activity with all permissions granted and checks the first web-app load, the
 * bridge, the chrome client type and the status toast.
 */
package com.selsaro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.selsaro.mobile.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 1: the app starts and loads the web app for the saved destination. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class StartTest {

    @Test
    public void startLoadsTheWebAppWithTheKeptUuid() throws Exception {
        AppHost.grantAll();
        MainActivity activity = AppHost.launch().get();
        // The uuid is read back after launch, so the expected load address uses whatever value the
        // app stored.
        String uuid = new SharedPreference(activity).getUuid();
        String url = shadowOf(AppHost.webView(activity)).getLastLoadedUrl();
        System.out.println("MainActivity loads " + url);
        assertEquals("https://app.example?_android=true&apkBuild=241130.1.2411301&uuid=" + uuid, url);
        assertTrue(AppHost.bridge(activity) != null);
        assertTrue(shadowOf(AppHost.webView(activity)).getWebChromeClient() instanceof MyWebChromeClient);
        // The launch toast shows the online state and the build number.
        assertEquals("online, 2411301", ShadowToast.getTextOfLatestToast());
    }
}
