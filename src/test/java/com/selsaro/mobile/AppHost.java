package com.selsaro.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.evrovan.scannersdk.core.session.bluetooth.service.BluetoothConnectService;
import com.selsaro.mobile.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowWebView;

import java.io.PipedInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The phone around the app in tests: grants permissions, starts the launcher activity, plays the
 * page through the bridge and records the scripts the app evaluates.
 */
public final class AppHost {

    /** Records every script the app evaluates, in order, the cache clears and the debugging switch. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        public static final List<String> scripts = new ArrayList<>();
        public static int cacheClears;
        public static boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }

        @Implementation
        protected void clearCache(boolean includeDiskFiles) {
            cacheClears++;
            super.clearCache(includeDiskFiles);
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantAll() {
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Starts the manifest's launcher activity, as the phone does. */
    @SuppressWarnings("unchecked")
    public static ActivityController<MainActivity> launch() throws Exception {
        // FileProvider keeps each authority's roots for the process; every test has new folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        RecordingWebView.scripts.clear();
        RecordingWebView.cacheClears = 0;
        RecordingWebView.debugging = false;
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<MainActivity> launcher = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    public static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    public static JavascriptAppInterface bridge(MainActivity activity) {
        return (JavascriptAppInterface) shadowOf(webView(activity)).getJavascriptInterface("Android");
    }

    public static List<String> scripts() {
        return RecordingWebView.scripts;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The phone starts the scanner SDK's service when the app binds it. */
    public static BluetoothConnectService bindScannerService() {
        BluetoothConnectService service = Robolectric.setupService(BluetoothConnectService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), BluetoothConnectService.class), service.onBind(new Intent()));
        return service;
    }

    /** A classic Bluetooth device of the given class, known to the phone under that address. */
    public static BluetoothDevice device(String address, String name, int deviceClass, int bondState) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        setBondState(device, bondState);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(deviceClass);
        parcel.setDataPosition(0);
        shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        return device;
    }

    /** The RFCOMM socket of the device on the other end, a new one from the next connect on. */
    public static ShadowBluetoothSocket socket() throws Exception {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:00")
                .createRfcommSocketToServiceRecord(UUID.randomUUID()));
    }

    public static void deviceSends(String text) throws Exception {
        socket().getInputStreamFeeder().write(text.getBytes(StandardCharsets.UTF_8));
        socket().getInputStreamFeeder().flush();
    }

    /** What the app has written to the device so far, read off its end of the socket. */
    public static String deviceReceived() throws Exception {
        PipedInputStream sink = socket().getOutputStreamSink();
        byte[] data = new byte[sink.available()];
        sink.read(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    /** The device's bond state, and the phone's list of bonded devices with it. */
    private static void setBondState(BluetoothDevice device, int bondState) {
        shadowOf(device).setBondState(bondState);
        Set<BluetoothDevice> bonded = new HashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        if (bondState == BluetoothDevice.BOND_BONDED) {
            bonded.add(device);
        } else {
            bonded.remove(device);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
    }

    /** The phone's pairing finishing: the device is bonded and the system says so. */
    public static void bondChanges(BluetoothDevice device, int from, int to) {
        setBondState(device, to);
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, from)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, to));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
