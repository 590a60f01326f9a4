/*
 * Tests the Bluetooth printer flow through Robolectric. The printer screen asks to turn Bluetooth
 * on, lists bonded printers, pairs one chosen from the device list, and removes one on long press.
 * The bridge lists bonded printers as sorted JSON and prints base64-decoded bytes over a socket.
 * Device setup goes through AppHost helpers before the screen or bridge call that reads it.
 */
package com.selsaro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Base64;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selsaro.mobile.activities.BluetoothDeviceListActivity;
import com.selsaro.mobile.activities.BluetoothPrinterMainActivity;
import com.selsaro.mobile.activities.MainActivity;
import com.selsaro.mobile.printer.PrinterException;
import com.selsaro.mobile.printer.PrinterRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Jobs 21 to 23: Bluetooth printers paired, listed and printed to. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class PrinterTest {
    private static final int PRINTER = 0x0680;
    private static final int PERIPHERAL = 0x0540;
    private MainActivity activity;
    private JavascriptAppInterface bridge;

    @Before
    public void start() throws Exception {
        AppHost.grantAll();
        activity = AppHost.launch().get();
        bridge = AppHost.bridge(activity);
    }

    @Test
    public void printerScreenTurnsBluetoothOnPairsListsAndRemoves() {
        // Bluetooth starts off, so the screen opens with the select button disabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        bridge.printerConnect();
        Intent toScreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothPrinterMainActivity.class.getName(), toScreen.getComponent().getClassName());
        BluetoothPrinterMainActivity screen = Robolectric.buildActivity(BluetoothPrinterMainActivity.class, toScreen).setup().get();
        Button turnOn = screen.findViewById(R.id.btnTurnBluetooth);
        Button select = screen.findViewById(R.id.btnSelectDevice);
        assertFalse(select.isEnabled());

        turnOn.performClick();
        ShadowActivity.IntentForResult enable = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // The phone lists its bonded printers once Bluetooth is on.
        AppHost.device("AA:BB:CC:00:00:01", "Známá", PRINTER, BluetoothDevice.BOND_BONDED);
        // Bluetooth is switched on before the OK result arrives, so the screen sees an enabled
        // adapter when it handles that result.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(screen).receiveResult(enable.intent, Activity.RESULT_OK, null);
        assertFalse(turnOn.isEnabled());
        assertEquals("Bluetooth zapnuto", turnOn.getText().toString());
        assertTrue(select.isEnabled());
        RecyclerView printers = screen.findViewById(R.id.paired_printers_view);
        printers.measure(0, 0);
        // RecyclerView creates child views only during layout, so it is measured and laid out in a
        // 480x800 area before rows are counted. That gives one row for the single bonded printer.
        printers.layout(0, 0, 480, 800);
        assertEquals(1, printers.getChildCount());

        // A second printer, not yet bonded, which the device list result will pick.
        BluetoothDevice printer = AppHost.device("00:11:22:33:44:99", "Tiskárna", PRINTER, BluetoothDevice.BOND_NONE);
        select.performClick();
        ShadowActivity.IntentForResult toList = shadowOf(screen).getNextStartedActivityForResult();
        // The list screen is told through its DeviceType extra to show printers.
        assertEquals(BluetoothDeviceListActivity.DeviceType.PRINTER,
                toList.intent.getSerializableExtra(BluetoothDeviceListActivity.DEVICE_TYPE_EXTRA));
        // setCreatedBond(true) makes the shadow's createBond report success, so the screen shows
        // its pairing toast.
        shadowOf(printer).setCreatedBond(true);
        // The device list answers with the chosen address in the Address extra.
        shadowOf(screen).receiveResult(toList.intent, Activity.RESULT_OK, new Intent().putExtra("Address", printer.getAddress()));
        assertEquals("Probíhá párování...", ShadowToast.getTextOfLatestToast());
        // Delivering the change from BONDING to BONDED produces the paired toast.
        AppHost.bondChanges(printer, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
        assertEquals("Tiskárna spárována", ShadowToast.getTextOfLatestToast());

        printers.measure(0, 0);
        printers.layout(0, 0, 480, 800);
        // After pairing, both printers are listed and the new one is in the first row.
        assertEquals(2, printers.getChildCount());
        assertEquals("Tiskárna", ((TextView) printers.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());

        // A long press opens a confirmation dialog. Confirming it and idling the looper removes
        // the bond, so the device is already BOND_NONE before any broadcast arrives.
        printers.getChildAt(0).performLongClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tiskárna odebrána", ShadowToast.getTextOfLatestToast());
        assertEquals(BluetoothDevice.BOND_NONE, printer.getBondState());
        // After the change to BOND_NONE is delivered, the list is laid out again and holds only
        // the earlier printer.
        AppHost.bondChanges(printer, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE);
        printers.measure(0, 0);
        printers.layout(0, 0, 480, 800);
        assertEquals(1, printers.getChildCount());
        assertEquals("Známá", ((TextView) printers.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void listPrintersGivesBondedPrintersSorted() {
        AppHost.device("AA:BB:CC:00:00:02", "P2", PRINTER, BluetoothDevice.BOND_BONDED);
        AppHost.device("00:11:22:33:44:55", "Scanner", PERIPHERAL, BluetoothDevice.BOND_BONDED);
        AppHost.device("00:11:22:00:00:01", "P1", PRINTER, BluetoothDevice.BOND_BONDED);
        AppHost.device("00:11:22:00:00:03", "P3", PRINTER, BluetoothDevice.BOND_NONE);
        // Only bonded devices with the PRINTER class are listed; the PERIPHERAL device and the
        // unbonded P3 are left out. The two addresses come back sorted, 00:11 before AA:BB, even
        // though they were added in the other order.
        assertEquals("[\"00:11:22:00:00:01\",\"AA:BB:CC:00:00:02\"]", bridge.listPrinters());
    }

    @Test
    public void printWritesTheDecodedBytesToThePrinter() throws Exception {
        BluetoothDevice printer = AppHost.device("00:11:22:00:00:01", "P1", PRINTER, BluetoothDevice.BOND_BONDED);
        // The printer advertises one service UUID; without any, PrinterRequest throws, as the last
        // test shows.
        shadowOf(printer).setUuids(new ParcelUuid[]{ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")});
        // The label contains á, so its UTF-8 byte length is larger than its character count, and
        // the wait below counts bytes.
        byte[] label = "^XA^FDZásilka^XZ".getBytes("UTF-8");
        InputStream printed = AppHost.socket().getOutputStreamSink();
        bridge.print("00:11:22:00:00:01".toLowerCase(), Base64.encodeToString(label, Base64.DEFAULT));
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // The sink is drained inside the waitFor check until as many bytes as the label has
        // arrived. Read errors fail the test.
        AppHost.waitFor("printed", () -> {
            try {
                while (printed.available() > 0) {
                    received.write(printed.read());
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return received.size() == label.length;
        });
        assertEquals(new String(label, "UTF-8"), received.toString("UTF-8"));

        // An address with no bonded device gives the not-found toast instead of printing.
        bridge.print("00:11:22:00:00:09", Base64.encodeToString(label, Base64.DEFAULT));
        assertEquals("Tiskárna nenalezena", ShadowToast.getTextOfLatestToast());
    }

    @Test(expected = PrinterException.class)
    public void printerWithoutServiceUuidsIsRefused() throws Exception {
        BluetoothDevice printer = AppHost.device("00:11:22:00:00:01", "P1", PRINTER, BluetoothDevice.BOND_BONDED);
        // Called directly on a device with no service UUIDs, print throws PrinterException, as the
        // expected attribute requires.
        new PrinterRequest(printer).print(new byte[]{1});
    }
}
