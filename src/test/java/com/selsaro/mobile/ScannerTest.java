/*
 * Drives the app's Bluetooth scanner flow under Robolectric: picking a device from the discovery
 * list, saving its address, connecting on launch or resume, reading barcodes and battery lines,
 * pairing an unbonded device, and the manual test screen. Each test builds fake devices and
 * sockets through AppHost, then checks results in four places: the JavaScript strings the
 * recording web view collected, toasts, the saved preference and the bytes written to the fake
 * socket. The before hook grants permissions and binds the scanner service for every test. Results
 * that arrive later are polled with AppHost.waitFor rather than asserted at once.
 */
package com.selsaro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selsaro.mobile.activities.BluetoothDeviceListActivity;
import com.selsaro.mobile.activities.BluetoothScannerMainActivity;
import com.selsaro.mobile.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs 17 to 20: the Bluetooth barcode scanner chosen, connected and read. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class ScannerTest {
    /**
     * One address serves as the fake scanner in every test, so the expected script strings and the
     * saved preference are built from it.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Device class given to every scanner; the list test pairs it with PRINTER to show that only
     * this class is listed.
     */
    private static final int PERIPHERAL = 0x0540;
    private static final int PRINTER = 0x0680;

    /**
     * Runs before each test, so every test starts with all permissions granted and the scanner
     * service bound.
     */
    @Before
    public void phone() {
        AppHost.grantAll();
        AppHost.bindScannerService();
    }

    /**
     * Counts exact matches among recorded scripts; tests compare the result with 1 or 2 to tell a
     * single connect from a reconnect, so a duplicate script fails them.
     */
    private static long count(String script) {
        return AppHost.scripts().stream().filter(script::equals).count();
    }

    /**
     * Sends the discovery broadcast the platform would send, then idles the main looper so the
     * list activity's receiver has run before the caller inspects the list.
     */
    private static void found(BluetoothDevice device) {
        AppHost.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks that the started intent targets the expected class before building it, so a wrong
     * target fails here; setup() drives the activity through create, start and resume.
     */
    private static <T extends Activity> T open(Intent intent, Class<T> type) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void scannerConnectSavesThePickedScanner() throws Exception {
        // Already bonded, so no pairing step comes between the pick and the connect.
        BluetoothDevice scanner = AppHost.device(ADDRESS, "GS-Reader", PERIPHERAL, BluetoothDevice.BOND_BONDED);
        ActivityController<MainActivity> main = AppHost.launch();
        // Called as the web app would call it; main is expected to start the scanner screen for a
        // result.
        AppHost.bridge(main.get()).scannerConnect();
        ShadowActivity.IntentForResult toScreen = shadowOf(main.get()).getNextStartedActivityForResult();
        BluetoothScannerMainActivity screen = open(toScreen.intent, BluetoothScannerMainActivity.class);

        screen.findViewById(R.id.btnSelectDevice).performClick();
        ShadowActivity.IntentForResult toList = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BluetoothDeviceListActivity.DeviceType.SCANNER,
                toList.intent.getSerializableExtra(BluetoothDeviceListActivity.DEVICE_TYPE_EXTRA));
        BluetoothDeviceListActivity list = open(toList.intent, BluetoothDeviceListActivity.class);
        // One discovery hit gives one row; populateItems lays the rows out so that item 0 can be
        // clicked.
        found(scanner);
        ListView devices = list.findViewById(R.id.list_devices);
        shadowOf(devices).populateItems();
        shadowOf(devices).performItemClick(0);

        // Robolectric does not pass results between activities by itself, so each hop is delivered
        // by hand: list to screen, then screen to main.
        shadowOf(screen).receiveResult(toList.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertTrue(screen.isFinishing());
        shadowOf(main.get()).receiveResult(toScreen.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(ADDRESS, new SharedPreference(main.get()).getScannerAddress());
        // The connect is expected after this pause and resume, and exactly once.
        main.pause().resume();
        AppHost.waitFor("connected", () -> count("javascript:_onReaderConnected('" + ADDRESS + "', 'GS-Reader');") == 1);
    }

    @Test
    public void savedScannerReadsBarcodesAndBatteryAndReconnects() throws Exception {
        AppHost.device(ADDRESS, "GS-Reader", PERIPHERAL, BluetoothDevice.BOND_BONDED);
        // Saving before launch lets the app connect to this scanner on its own start.
        new SharedPreference(AppHost.app()).saveScanner(ADDRESS);
        MainActivity activity = AppHost.launch().get();
        String connected = "javascript:_onReaderConnected('" + ADDRESS + "', 'GS-Reader');";
        AppHost.waitFor("connected", () -> count(connected) == 1);

        // Two barcodes arrive in one chunk, one ending CRLF and one starting with '$' and ending
        // LF; the expected scripts show the '$' and line ends stripped.
        AppHost.deviceSends("ABC123\r\n$XYZ-9\n");
        AppHost.waitFor("barcodes", () -> count("javascript:_onBarcodeRead('XYZ-9');") == 1);
        assertEquals(1, count("javascript:_onBarcodeRead('ABC123');"));
        assertEquals("{G1066}{G1066}", AppHost.deviceReceived());

        // A line starting with '[' counts as a battery line here: it gives the toast with 80, and
        // the barcode script count stays at two.
        AppHost.deviceSends("[G1066/4.10/80%\n");
        AppHost.waitFor("battery", () -> "Čtečka nabita na 80".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, AppHost.scripts().stream().filter(s -> s.contains("_onBarcodeRead")).count());
        AppHost.bridge(activity).batteryInfo();
        assertEquals("{G1066}", AppHost.deviceReceived());

        // The socket shadow is kept before the reset so its input stream can still be closed;
        // closing it ends the stream as a dropped link would.
        ShadowBluetoothSocket dropped = AppHost.socket();
        ShadowBluetoothDevice.reset();
        dropped.getInputStreamFeeder().close();
        AppHost.waitFor("disconnected", () -> count("javascript:_onReaderDisconnected('" + ADDRESS + "', 'GS-Reader');") == 1);
        // A second connected script, two in all, shows the app connected again after the drop.
        AppHost.waitFor("reconnected", () -> count(connected) == 2);
    }

    @Test
    public void psScannerAsksForItsOwnBatteryLine() throws Exception {
        // The same address under a different name; for this name batteryInfo writes two commands
        // and the battery value comes from a different line.
        AppHost.device(ADDRESS, "PS-800", PERIPHERAL, BluetoothDevice.BOND_BONDED);
        new SharedPreference(AppHost.app()).saveScanner(ADDRESS);
        MainActivity activity = AppHost.launch().get();
        AppHost.waitFor("connected", () -> count("javascript:_onReaderConnected('" + ADDRESS + "', 'PS-800');") == 1);
        AppHost.bridge(activity).batteryInfo();
        assertEquals("{GB100}{G2014}", AppHost.deviceReceived());

        // The '[' line, read as a battery line for the other name, is passed on here as a barcode,
        // and 55% is taken from the second line.
        AppHost.deviceSends("[G1066/4.10/80%\n{G2014/Battery Info -- Voltage:3.74V, Ratio:55%\n");
        AppHost.waitFor("battery", () -> "Čtečka nabita na 55%".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, count("javascript:_onBarcodeRead('[G1066/4.10/80%');"));
    }

    /** A saved scanner that is not paired, the app started and its pairing under way. */
    private static BluetoothDevice pairingStarted() throws Exception {
        BluetoothDevice scanner = AppHost.device(ADDRESS, "GS-Reader", PERIPHERAL, BluetoothDevice.BOND_NONE);
        // Makes the shadow's createBond report success, so the app's pairing request does not fail
        // at once.
        shadowOf(scanner).setCreatedBond(true);
        new SharedPreference(AppHost.app()).saveScanner(ADDRESS);
        AppHost.launch();
        // Once the bonded state is reached, the pairing request has gone out; callers then
        // broadcast the bond-change steps the app reacts to.
        AppHost.waitFor("pairing", () -> scanner.getBondState() == BluetoothDevice.BOND_BONDED);
        return scanner;
    }

    @Test
    public void unbondedScannerIsPairedFirst() throws Exception {
        BluetoothDevice scanner = pairingStarted();
        // A bonding-to-bonded change lets the saved scanner connect.
        AppHost.bondChanges(scanner, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
        AppHost.waitFor("connected", () -> count("javascript:_onReaderConnected('" + ADDRESS + "', 'GS-Reader');") == 1);
    }

    @Test
    public void refusedPairingIsReported() throws Exception {
        BluetoothDevice scanner = pairingStarted();
        // A bonding-to-none change ends in the error toast, and no connect script is recorded.
        AppHost.bondChanges(scanner, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        AppHost.waitFor("failure", () -> "Chyba / E:".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, count("javascript:_onReaderConnected('" + ADDRESS + "', 'GS-Reader');"));
    }

    @Test
    public void testFlowShowsTrafficAndSendsTheTypedCommand() throws Exception {
        AppHost.device(ADDRESS, "GS-Reader", PERIPHERAL, BluetoothDevice.BOND_BONDED);
        new SharedPreference(AppHost.app()).saveScanner(ADDRESS);
        // Built straight from the class, without main, with a scanner already saved.
        BluetoothScannerMainActivity screen = Robolectric.setupActivity(BluetoothScannerMainActivity.class);
        View saved = screen.findViewById(R.id.layout_saved_scanner);
        assertEquals(View.VISIBLE, saved.getVisibility());
        // The saved row shows the device name followed by the address in parentheses.
        assertEquals("GS-Reader (" + ADDRESS + ")", ((TextView) screen.findViewById(R.id.txt_connected_scanner)).getText().toString());
        // Removing hides the row and clears the saved address.
        screen.findViewById(R.id.button_remove_scanner).performClick();
        assertEquals(View.GONE, saved.getVisibility());
        assertNull(new SharedPreference(screen).getScannerAddress());

        screen.findViewById(R.id.btnTest).performClick();
        ShadowActivity.IntentForResult toList = shadowOf(screen).getNextStartedActivityForResult();
        // The pick is delivered by hand, with only the "Address" extra that the screen reads.
        shadowOf(screen).receiveResult(toList.intent, Activity.RESULT_OK, new Intent().putExtra("Address", ADDRESS));
        // Runs five seconds of delayed main-looper work, which the connect step waits for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Once connected, the settings layout shows and the connect layout hides.
        AppHost.waitFor("connected", () -> screen.findViewById(R.id.laySetting).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.layConnect).getVisibility());

        AppHost.deviceSends("8594000123\n");
        EditText received = screen.findViewById(R.id.txtReceiveData);
        // Incoming data is shown raw, with its line end kept.
        AppHost.waitFor("received", () -> received.getText().toString().equals("8594000123\n"));
        ((EditText) screen.findViewById(R.id.txtCommand)).setText("{G1066}");
        // The typed command is written to the socket exactly as typed.
        screen.findViewById(R.id.btnSendContent).performClick();
        assertEquals("{G1066}", AppHost.deviceReceived());
    }

    @Test
    public void testPickOfAClosedScreenPairsNothing() {
        AppHost.device(ADDRESS, "GS-Reader", PERIPHERAL, BluetoothDevice.BOND_BONDED);
        // Keeps the controller so the screen can be destroyed before its delayed work runs.
        ActivityController<BluetoothScannerMainActivity> screen = Robolectric.buildActivity(BluetoothScannerMainActivity.class).setup();
        screen.get().findViewById(R.id.btnTest).performClick();
        ShadowActivity.IntentForResult toList = shadowOf(screen.get()).getNextStartedActivityForResult();
        shadowOf(screen.get()).receiveResult(toList.intent, Activity.RESULT_OK, new Intent().putExtra("Address", ADDRESS));
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is destroyed before the five seconds pass; after they pass, no paired toast
        // for this address may appear.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(ShadowToast.showedToast(AppHost.app().getString(R.string.B_PairedDevice) + ADDRESS));
    }

    @Test
    public void deviceListShowsEachScannerOnceAndReturnsThePick() throws Exception {
        // Two unbonded devices: a scanner and one of the printer class.
        BluetoothDevice scanner = AppHost.device(ADDRESS, "GS-Reader", PERIPHERAL, BluetoothDevice.BOND_NONE);
        BluetoothDevice printer = AppHost.device("00:11:22:33:44:99", "Printer", PRINTER, BluetoothDevice.BOND_NONE);
        Intent intent = new Intent(AppHost.app(), BluetoothDeviceListActivity.class)
                .putExtra(BluetoothDeviceListActivity.DEVICE_TYPE_EXTRA, BluetoothDeviceListActivity.DeviceType.SCANNER);
        BluetoothDeviceListActivity list = Robolectric.buildActivity(BluetoothDeviceListActivity.class, intent).setup().get();
        // Creating the list starts discovery and shows the scanning title.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals(list.getString(R.string.B_Scanning_title), list.getTitle().toString());
        found(scanner);
        found(printer);
        found(scanner);
        ListView devices = list.findViewById(R.id.list_devices);
        // The printer is filtered out and the repeated scanner is shown once: three hits, one row.
        assertEquals(1, devices.getAdapter().getCount());

        TextView scan = list.findViewById(R.id.button_scan);
        // The first press stops discovery and relabels the button; the second restarts it and
        // empties the list, in both the adapter and the view.
        scan.performClick();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals("Hledat", scan.getText().toString());
        scan.performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals(0, devices.getAdapter().getCount());
        assertEquals(0, devices.getCount());
        found(scanner);
        // Finishing discovery turns the title back to the plain scan title.
        AppHost.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(list.getString(R.string.B_Scan_title), list.getTitle().toString());

        shadowOf(devices).populateItems();
        shadowOf(devices).performItemClick(0);
        // A pick returns RESULT_OK with the address and the name, then finishes the list.
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(ADDRESS, shadowOf(list).getResultIntent().getStringExtra("Address"));
        assertEquals("GS-Reader", shadowOf(list).getResultIntent().getStringExtra("DeviceName"));
        assertTrue(list.isFinishing());

        // Opened without the scan permission, granted it later, then closed.
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // No assertion follows; the test only needs these lifecycle calls to run through without
        // throwing.
        ActivityController<BluetoothDeviceListActivity> early = Robolectric.buildActivity(BluetoothDeviceListActivity.class, intent).setup();
        AppHost.grantAll();
        early.pause().stop().destroy();
    }
}
