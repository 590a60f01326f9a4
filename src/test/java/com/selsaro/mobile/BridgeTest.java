package com.selsaro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.selsaro.mobile.activities.MainActivity;

import io.sentry.Sentry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Jobs 2 to 9, 16, 27 and 28: the page's settings and phone calls through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class BridgeTest {
    private MainActivity activity;
    private JavascriptAppInterface bridge;

    @Before
    public void start() throws Exception {
        AppHost.grantAll();
        activity = AppHost.launch().get();
        bridge = AppHost.bridge(activity);
    }

    private String loadedUrl() {
        return shadowOf(AppHost.webView(activity)).getLastLoadedUrl();
    }

    private String uuid() {
        return new SharedPreference(activity).getUuid();
    }

    @Test
    public void setDestinationSavesAndReloadsEachHost() {
        Map<String, String> hosts = Map.of("online", "https://app.example", "debug", "https://app-debug.example",
                "local", "https://app-dev.example:8082", "localonline", "https://app-staging.example:8082",
                "elsewhere", "https://app.example");
        for (Map.Entry<String, String> host : hosts.entrySet()) {
            bridge.setDestination(host.getKey());
            AppHost.waitFor("reload", () -> loadedUrl().startsWith(host.getValue() + "?"));
            assertEquals(host.getValue() + "?_android=true&apkBuild=241130.1.2411301&uuid=" + uuid(), loadedUrl());
            assertEquals(host.getKey(), bridge.getDestination());
            assertEquals(host.getKey() + ", 2411301", ShadowToast.getTextOfLatestToast());
        }
    }

    private static WebResourceError error(int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "error"; }
        };
    }

    @Test
    public void hostLookupFailureOffersTheDestinations() {
        WebViewClient client = shadowOf(AppHost.webView(activity)).getWebViewClient();
        client.onReceivedError(AppHost.webView(activity), request("https://app.example", false), error(WebViewClient.ERROR_HOST_LOOKUP));
        client.onReceivedError(AppHost.webView(activity), request("https://app.example", true), error(WebViewClient.ERROR_TIMEOUT));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        client.onReceivedError(AppHost.webView(activity), request("https://app.example", true), error(WebViewClient.ERROR_HOST_LOOKUP));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Change from online", shadowOf(dialog).getTitle().toString());
        assertEquals(4, shadowOf(dialog).getItems().length);
        shadowOf(dialog).clickOnItem(2);
        assertEquals("local", bridge.getDestination());
        assertTrue(loadedUrl().startsWith("https://app-dev.example:8082?"));
    }

    @Test
    public void debugModeTurnsWebViewDebuggingOnAtNextStart() throws Exception {
        assertEquals("0", bridge.getDebugMode());
        bridge.setDebugMode("1");
        assertEquals("1", bridge.getDebugMode());
        assertEquals("0", bridge.get_debugenabled());
        assertFalse(AppHost.RecordingWebView.debugging);
        AppHost.launch();
        assertTrue(AppHost.RecordingWebView.debugging);
    }

    @Test
    public void versionInfo() {
        assertEquals("241130.1.2411301", bridge.versionInfo());
    }

    @Test
    public void locationPrefersGpsThenNetwork() {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals("0.0,0.0", bridge.location());

        Location network = new Location(LocationManager.NETWORK_PROVIDER);
        network.setLatitude(49.5);
        network.setLongitude(17.25);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        assertEquals("49.5,17.25", bridge.location());

        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(50.1);
        gps.setLongitude(14.4);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        assertEquals("50.1,14.4", bridge.location());
    }

    @Test
    public void toastAndBeeps() {
        bridge.toast("Ahoj");
        assertEquals("Ahoj", ShadowToast.getTextOfLatestToast());
        bridge.beepOk();
        bridge.beepError();
        bridge.beepTone(24, 300);
        List<String> tones = new ArrayList<>();
        for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones()) {
            tones.add(tone.type() + "/" + tone.duration().toMillis());
        }
        assertEquals(List.of("44/100", "93/200", "24/300"), tones);
    }

    @Test
    public void clearCache() {
        int before = AppHost.RecordingWebView.cacheClears;
        bridge.clearCache();
        assertEquals(before + 1, AppHost.RecordingWebView.cacheClears);
    }

    @Test
    public void composeSms() {
        bridge.composeSms("+420123456789", "Zpráva");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:+420123456789", sms.getDataString());
        assertEquals("Zpráva", sms.getStringExtra("sms_body"));
    }

    @Test
    public void sentryGetsTheExceptions() {
        List<Throwable> captured = new ArrayList<>();
        Sentry.init(options -> {
            options.setDsn("https://key@sentry.invalid/1");
            options.setBeforeSend((event, hint) -> {
                captured.add(event.getThrowable());
                return null;
            });
        });
        try {
            bridge.sentryTest();
            fail("sentryTest throws");
        } catch (RuntimeException expected) {
            assertEquals("Uncatched exception!", expected.getMessage());
        } finally {
            Sentry.close();
        }
        assertEquals(1, captured.size());
        assertTrue(captured.get(0) instanceof UnsupportedOperationException);
    }

    @Test
    public void backGoesBackInHistoryAndNeverCloses() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, shadowOf(AppHost.webView(activity)).getGoBackInvocations());
        shadowOf(AppHost.webView(activity)).setCanGoBack(true);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(AppHost.webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void connectivityChangeShowsTheStatus() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), wifi);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.waitFor("status toast", () -> "WIFI Connected".equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(manager).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.waitFor("status toast", () -> "Internet Not Connected".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void webViewClientOpensLinksAndReportsSsl() {
        WebViewClient client = shadowOf(AppHost.webView(activity)).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(AppHost.webView(activity), request("tel:+420123", true)));
        assertEquals("tel:+420123", shadowOf(activity).getNextStartedActivity().getDataString());

        Intent maps = new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.example/?q=Brno"));
        maps.setPackage("com.google.android.apps.maps");
        ResolveInfo mapsApp = new ResolveInfo();
        mapsApp.activityInfo = new ActivityInfo();
        mapsApp.activityInfo.packageName = "com.google.android.apps.maps";
        mapsApp.activityInfo.name = "Maps";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(maps, mapsApp);
        assertTrue(client.shouldOverrideUrlLoading(AppHost.webView(activity), request("https://maps.example/?q=Brno", true)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", started.getPackage());

        assertFalse(client.shouldOverrideUrlLoading(AppHost.webView(activity), request("https://app.example/next", true)));

        client.onReceivedSslError(AppHost.webView(activity), null, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://app.example"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("SSL problem: "));
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
