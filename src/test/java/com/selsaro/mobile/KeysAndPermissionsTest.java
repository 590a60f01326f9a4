/*
 * Drives MainActivity through Robolectric to check two things. First, hardware key presses start
 * the camera scanner, and scan results or cancels come back as page scripts and toasts. Second,
 * connecting the Bluetooth scanner from the page asks for its four permissions one at a time
 * before the scanner screen opens. The helpers read AppHost's record of evaluated scripts and the
 * activity's queue of intents started for a result; screensStarted empties that queue each time it
 * is called.
 */
package com.selsaro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.selsaro.mobile.activities.BluetoothScannerMainActivity;
import com.selsaro.mobile.activities.CustomScannerActivity;
import com.selsaro.mobile.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Job 15, the camera scanner on the hardware keys, and the Bluetooth permission rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class KeysAndPermissionsTest {

    /**
     * This throws IndexOutOfBoundsException when no script has been recorded yet, which fails the
     * test instead of returning null.
     */
    private static String lastScript() {
        List<String> scripts = AppHost.scripts();
        return scripts.get(scripts.size() - 1);
    }

    /**
     * Only a key-down event is sent. The test fails if the key started anything other than
     * CustomScannerActivity, and fails with a NullPointerException if nothing was started.
     */
    private static ShadowActivity.IntentForResult press(MainActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CustomScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        return scan;
    }

    /**
     * Builds the result data with SCAN_RESULT and SCAN_RESULT_FORMAT extras, which carry the
     * scanned text and its symbology.
     */
    private static Intent scanned(String contents, String format) {
        return new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", format);
    }

    @Test
    public void volumeKeysScanBarcodesAndQrCodes() throws Exception {
        // All permissions are granted first, so this test covers scanning and not permission
        // prompts.
        AppHost.grantAll();
        MainActivity activity = AppHost.launch().get();

        // 24 is KeyEvent.KEYCODE_VOLUME_UP and 25 below is KEYCODE_VOLUME_DOWN. Only the second
        // key's intent is checked for QR_CODE_MODE.
        ShadowActivity.IntentForResult barcode = press(activity, 24);
        // Building the scanner from the exact intent MainActivity sent checks that this intent
        // alone is enough to create its barcode view.
        CustomScannerActivity scanner = Robolectric.buildActivity(CustomScannerActivity.class, barcode.intent).setup().get();
        assertNotNull(scanner.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner));
        shadowOf(activity).receiveResult(barcode.intent, Activity.RESULT_OK, scanned("8594000123458", "EAN_13"));
        assertEquals("javascript:_onBarcodeRead('8594000123458');", lastScript());
        assertEquals("Scanned: 8594000123458", ShadowToast.getTextOfLatestToast());

        ShadowActivity.IntentForResult qr = press(activity, 25);
        assertEquals("QR_CODE_MODE", qr.intent.getStringExtra("SCAN_MODE"));
        shadowOf(activity).receiveResult(qr.intent, Activity.RESULT_OK, scanned("https://app.example/it's", "QR_CODE"));
        // The apostrophe in the QR text arrives backslash-escaped, so it cannot close the
        // JavaScript string literal early.
        assertEquals("javascript:_onQrRead('https://app.example/it\\'s');", lastScript());

        ShadowActivity.IntentForResult cancelled = press(activity, 24);
        // A cancelled scan with a null data intent still produces the Cancelled toast.
        shadowOf(activity).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothPermissionsAreAskedOneAtATime() throws Exception {
        MainActivity activity = AppHost.launch().get();
        JavascriptAppInterface bridge = AppHost.bridge(activity);
        String[] expected = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // Each round grants the permission just requested, so every round holds one more
        // permission than the round before, in the order of expected.
        for (String permission : expected) {
            // While a permission is missing, each call reports permissionbluetooth to the page and
            // shows the permissions_info dialog instead of opening the scanner screen.
            bridge.scannerConnect();
            assertEquals("javascript:_onError('permissionbluetooth');", lastScript());
            AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.permissions_info), shadowOf(explanation).getMessage().toString());
            explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs whatever the dialog click queued, so the permission
            // request is recorded before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            // Only the first requested permission is checked, so each request must put the next
            // missing permission first.
            assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            // screensStarted also empties the queue, so each later round sees only the intents
            // started since the previous call.
            assertEquals(0, screensStarted(activity));
            shadowOf(AppHost.app()).grantPermissions(permission);
        }
        // With all four permissions granted, the same call opens the scanner screen exactly once.
        bridge.scannerConnect();
        assertEquals(1, screensStarted(activity));
    }

    /**
     * Pops started-for-result intents until the queue is empty and counts the ones that name a
     * component. Intents without a component are skipped. Any explicit intent must target
     * BluetoothScannerMainActivity, or the test fails.
     */
    private static int screensStarted(MainActivity activity) {
        int screens = 0;
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (next.intent.getComponent() != null) {
                assertEquals(BluetoothScannerMainActivity.class.getName(), next.intent.getComponent().getClassName());
                screens++;
            }
        }
        return screens;
    }
}
