/*
 * Exercises the scanner SDK's public calls directly, without the app's screens: classic and LE
 * connect sessions, the pairing helper and the command controller. A session is started, waits for
 * its ready callback, gets the recording listener attached, and only then is given a device and
 * told to connect. The recorder appends each callback as a short text line, and tests compare that
 * list in order. Fake sockets, GATT objects and bond broadcasts come from AppHost and Robolectric
 * shadows. Two SDK singletons are changed: the charset code is set before every session, and one
 * test turns on a message flag and turns it off again in a finally block.
 */
package com.selsaro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.evrovan.scannersdk.core.basic.SdkContext;
import com.evrovan.scannersdk.core.basic.consts.SdkReceiveConfig;
import com.evrovan.scannersdk.core.basic.interfaces.BluetoothPairListener;
import com.evrovan.scannersdk.core.basic.interfaces.CommunicateListener;
import com.evrovan.scannersdk.core.basic.interfaces.IConnectSession;
import com.evrovan.scannersdk.core.basic.interfaces.SessionListener;
import com.evrovan.scannersdk.core.scannercommand.commandcontrol.CommandController;
import com.evrovan.scannersdk.core.session.bluetooth.connect.BluetoothConnectSession;
import com.evrovan.scannersdk.core.session.bluetooth.utils.BluetoothPairCtl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jobs 29 to 31: the scanner SDK's public calls. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * SDK callbacks write to this list while the test thread polls it; a copy-on-write list can be
     * read while it is being written.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * A bare activity serves as the SDK's context, which the command dialogs appear on.
     */
    private Activity activity;

    @Before
    public void phone() {
        AppHost.grantAll();
        AppHost.bindScannerService();
        activity = Robolectric.setupActivity(Activity.class);
    }

    /** Records what the session reports, one line an event. */
    private final CommunicateListener recorder = new CommunicateListener() {
        public void onConnected() { events.add("connected"); }
        public void onConnectFailure(String message) { events.add("failure " + message); }
        public void onDisconnected() { events.add("disconnected"); }
        public void onDataReceived(String data) { events.add("data " + data); }
        // Raw-byte and battery callbacks add nothing, so the event lists compared below hold only
        // the other callbacks.
        public void onRawDataReceived(byte data) { }
        public void onRawDataReceiveError(String error, String tips) { }
        // Replies are recorded as "reply <command> <data>", with the data unchanged.
        public void onCommandCallback(String command, String data) { events.add("reply " + command + " " + data); }
        public void onCommandNoResponse(String command) { events.add("no response"); }
        public void onBatteryDataReceived(String voltage, String percent) { }
    };

    private BluetoothConnectSession session(BluetoothDevice device) {
        BluetoothConnectSession session = new BluetoothConnectSession(activity);
        // The connect listener is attached only inside onSessionReady, so "ready" is always the
        // first event and the connect events follow it.
        session.setSessionListener(new SessionListener() {
            public void onSessionReady(IConnectSession ready) {
                session.setConnectListener(recorder);
                events.add("ready");
            }

            public void onSessionStartTimeOut(IConnectSession timedOut) {
                events.add("timeout");
            }
        });
        // A process-wide charset setting; the multibyte test decodes its characters under this
        // code.
        SdkReceiveConfig.INSTANCE.setCurrentCharsetCode(2);
        session.startSession();
        // The device must not be set, and connect must not be called, until the session reports
        // ready.
        AppHost.waitFor("ready", () -> events.contains("ready"));
        session.setBluetoothDeviceToConnect(device);
        session.connect();
        return session;
    }

    private BluetoothConnectSession connectedScanner() {
        // Bonded, so the session connects without the pairing failure.
        BluetoothDevice scanner = AppHost.device(ADDRESS, "GS-Reader", 0x0540, BluetoothDevice.BOND_BONDED);
        BluetoothConnectSession session = session(scanner);
        AppHost.waitFor("connected", () -> events.contains("connected"));
        return session;
    }

    @Test
    public void sppSessionSendsReceivesAndEnds() throws Exception {
        BluetoothConnectSession session = connectedScanner();
        session.sendData("{G1066}");
        assertEquals("{G1066}", AppHost.deviceReceived());
        // Data comes back one character per callback: "Žluť\r\n" gives five events, because the
        // '\r' is dropped and the '\n' is kept.
        AppHost.deviceSends("Žluť\r\n");
        AppHost.waitFor("data", () -> events.contains("data \n"));
        assertEquals(List.of("ready", "connected", "data Ž", "data l", "data u", "data ť", "data \n"), events);
        // Ending the session is reported through onDisconnected.
        session.endSession();
        AppHost.waitFor("disconnected", () -> events.contains("disconnected"));
    }

    @Test
    public void unpairedDeviceIsNotConnected() {
        BluetoothDevice scanner = AppHost.device(ADDRESS, "GS-Reader", 0x0540, BluetoothDevice.BOND_NONE);
        session(scanner);
        // An unbonded device fails with this message instead of connecting.
        AppHost.waitFor("failure", () -> events.contains("failure Device is not paired yet"));
    }

    @Test
    public void leDeviceConnectsOverGatt() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:02");
        // The LE type makes the session connect over GATT instead of a socket.
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        BluetoothConnectSession session = session(device);
        AppHost.waitFor("gatt", () -> !shadowOf(device).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // A service with one notifying characteristic and one writable characteristic; the
        // descriptor uses the standard client characteristic configuration UUID, so notifications
        // can be switched on.
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notifying = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifying.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic writable = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notifying);
        service.addCharacteristic(writable);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notifying);
        // The session's connect callback fires only when this simulated GATT connection is made.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        AppHost.waitFor("connected", () -> events.contains("connected"));

        notifying.setValue("A1\n".getBytes(StandardCharsets.UTF_8));
        // A notification is delivered through the session's own GATT callback and split per
        // character, like socket data.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifying);
        AppHost.waitFor("data", () -> events.contains("data \n"));
        assertEquals(List.of("ready", "connected", "data A", "data 1", "data \n"), events);
        session.sendData("{1008}");
        // Writes go to the writable characteristic as the same string.
        assertEquals("{1008}", new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8));
        session.endSession();
        // endSession closes the GATT connection.
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void pairCtlReportsEachOutcome() {
        BluetoothPairListener listener = new BluetoothPairListener() {
            public void onRequestPin() { events.add("pin"); }
            public void onPairSuccess(boolean isBle) { events.add("paired " + isBle); }
            public void onFailure(String message) { events.add("failed " + message); }
        };
        BluetoothDevice fresh = AppHost.device("00:11:22:33:44:01", "A", 0x0540, BluetoothDevice.BOND_NONE);
        shadowOf(fresh).setCreatedBond(true);
        // Pairing a fresh device sends no event until its bond reaches bonded: the change on
        // another device and the none-to-bonding step are both ignored.
        new BluetoothPairCtl(activity, listener).tryPairDevice(fresh.getAddress(), "");
        AppHost.bondChanges(AppHost.device("00:11:22:33:44:09", "B", 0x0540, BluetoothDevice.BOND_NONE),
                BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
        AppHost.bondChanges(fresh, BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING);
        assertEquals(List.of(), events);
        AppHost.bondChanges(fresh, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);

        // The device is now bonded, so a second try reports success at once: the second "paired
        // false".
        new BluetoothPairCtl(activity, listener).tryPairDevice(fresh.getAddress(), "");
        BluetoothPairCtl lost = new BluetoothPairCtl(activity, listener);
        BluetoothDevice bonded = AppHost.device("00:11:22:33:44:02", "C", 0x0540, BluetoothDevice.BOND_NONE);
        lost.tryPairDevice(bonded.getAddress(), "");
        // A bonded-to-none change on the watched device fails with an empty message: "failed ".
        AppHost.bondChanges(bonded, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE);

        BluetoothDevice le = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:03");
        shadowOf(le).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // An LE device is reported as paired right away, with isBle true.
        new BluetoothPairCtl(activity, listener).tryPairDevice(le.getAddress(), "");
        new BluetoothPairCtl(activity, listener).tryPairDevice("not an address", "");
        assertEquals(5, events.size());
        assertEquals(List.of("paired false", "paired false", "failed ", "paired true"), events.subList(0, 4));
        // The last event needs a non-empty message: more than the seven characters of "failed ".
        assertTrue(events.get(4), events.get(4).startsWith("failed ") && events.get(4).length() > 7);
    }

    @Test
    public void readCommandGathersItsReplyThenReopensReading() throws Exception {
        BluetoothConnectSession session = connectedScanner();
        // Code 150 is written wrapped in braces.
        new CommandController(session).sendCommand(activity, 150, "", false);
        assertEquals("{150}", AppHost.deviceReceived());
        AppHost.deviceSends("V1.2\r\n");
        // The reply is passed through with its CRLF kept; the controller then writes a second
        // command string.
        AppHost.waitFor("reply", () -> events.contains("reply 150 V1.2\r\n"));
        assertEquals("{1001}", AppHost.deviceReceived());
    }

    @Test
    public void configCommandShowsWhatWasReadBack() throws Exception {
        BluetoothConnectSession session = connectedScanner();
        new CommandController(session).sendCommand(activity, 2000, "", false);
        assertEquals("{2000}", AppHost.deviceReceived());
        // A reply ending in '}' is shown in a dialog without the brace, under the number as its
        // title.
        AppHost.deviceSends("BAUD=9600}");
        AppHost.waitFor("config dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("BAUD=9600", shadowOf(dialog).getMessage().toString());
        assertEquals("2000", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void commandWithoutReplyTimesOut() throws Exception {
        BluetoothConnectSession session = connectedScanner();
        new CommandController(session).sendCommand(activity, 150, "", false);
        // With no reply, the timeout event comes and both command strings have been written.
        AppHost.waitFor("no response", () -> events.contains("no response"));
        assertEquals("{150}{1001}", AppHost.deviceReceived());

        // With the message on, the timeout is told once its dialog is closed.
        SdkContext.INSTANCE.setShowCommandNoResponseMsg(true);
        try {
            new CommandController(session).sendCommand(activity, 150, "", false);
            AppHost.waitFor("message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppHost.waitFor("second no response", () -> events.stream().filter("no response"::equals).count() == 2);
        } finally {
            // The flag lives in a singleton that outlasts the test, so it is turned off again even
            // if the test fails.
            SdkContext.INSTANCE.setShowCommandNoResponseMsg(false);
        }
    }

    @Test
    public void commandListSendsThePickedCommand() throws Exception {
        BluetoothConnectSession session = connectedScanner();
        // Code 0 with the list flag opens a pick list titled with the given text instead of
        // sending anything.
        new CommandController(session).sendCommand(activity, 0, "Funkce", true);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Funkce", shadowOf(list).getTitle().toString());
        // Each item shows its label and its command on two lines; picking the item writes that
        // command.
        assertEquals("Probuzení čtečky\n{1008}", shadowOf(list).getItems()[0].toString());
        shadowOf(list).clickOnItem(0);
        assertEquals("{1008}", AppHost.deviceReceived());
    }
}
