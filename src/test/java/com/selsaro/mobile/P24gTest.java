/*
 * Exercises the bridge's p24g calls against Robolectric's Bluetooth shadows. A low-energy scan
 * reports found devices as JSON and stops either on request or by itself. Connecting opens a GATT
 * client that writes a login string, and notified chunks are gathered into frames that reach the
 * page through localStorage. Each test starts a fresh MainActivity with all permissions and one LE
 * peer at a fixed address. The connect helper builds the service the client must find, notify
 * feeds chunks through the newest client's callback, and result returns the value stored for the
 * page just before its wake-up script.
 */
package com.selsaro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;

import com.selsaro.mobile.activities.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Jobs 24 to 26: BLE "p24g" devices found, logged in to, read, written and let go. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class P24gTest {
    /**
     * The same address is used to create the peer and in every bridge call, so the bridge resolves
     * the shadow device set up here.
     */
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    private MainActivity activity;
    private JavascriptAppInterface bridge;
    private BluetoothDevice peer;

    @Before
    public void start() throws Exception {
        AppHost.grantAll();
        activity = AppHost.launch().get();
        bridge = AppHost.bridge(activity);
        // getRemoteDevice gives the shadow peer whose recorded GATT clients the helpers inspect.
        // Its name is what the scan result must report.
        peer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(peer).setName("P24G-1");
        shadowOf(peer).setType(BluetoothDevice.DEVICE_TYPE_LE);
    }

    private static String lastScript() {
        List<String> scripts = AppHost.scripts();
        return scripts.get(scripts.size() - 1);
    }

    /**
     * Returns the callbacks of scans still registered, so an empty set means the bridge has
     * stopped scanning.
     */
    private static Set<ScanCallback> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    @Test
    public void scanReportsDevicesUntilStopped() throws Exception {
        bridge.p24gStartScan();
        // Delivers one result for the peer to the first registered scan callback, as if the radio
        // had seen the device.
        scans().iterator().next().onScanResult(0, new ScanResult(peer, null, -40, 0));
        String script = lastScript();
        assertTrue(script, script.startsWith("javascript:_onP24gScanResult('"));
        // The device details sit as a JSON object inside the quoted script argument, so the text
        // from the first { to the last } is parsed.
        JSONObject found = new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1));
        assertEquals(ADDRESS, found.getString("device"));
        assertEquals("P24G-1", found.getString("name"));
        bridge.p24gStopScan();
        assertTrue(scans().isEmpty());

        bridge.p24gStartScan();
        // Idling 30 simulated seconds with no stop call checks that the scan ends by itself within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(scans().isEmpty());

        // With the adapter off, starting a scan reports inactivebluetooth instead of registering a
        // scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        bridge.p24gStartScan();
        assertEquals("javascript:_onError('inactivebluetooth');", lastScript());
    }

    /**
     * Each call opens a new GATT client. The newest recorded client gets a service with a
     * notifying, writable characteristic and its descriptor. Then a successful connection is
     * simulated and the peer is also listed as connected in the BluetoothManager. Idling two
     * seconds lets the queued work run, after which the latest write must be the UTF-8 text
     * connect= followed by the password.
     */
    private BluetoothGattCharacteristic connect(String password) {
        bridge.p24gConnect(ADDRESS, password);
        List<BluetoothGatt> gatts = shadowOf(peer).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("062f031e-0f75-4ac5-9fdd-15a51914af16"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString("b9485853-2c87-4bf8-ba5a-b861ced68a2b"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        shadowOf(peer).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, peer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("connect=" + password, new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8));
        return characteristic;
    }

    /**
     * Always uses the newest client, so after a reconnect the chunks reach the current connection.
     * The bytes are set on the characteristic before the callback fires, so they are in place when
     * the callback delivers it.
     */
    private void notify(BluetoothGattCharacteristic characteristic, String chunk) {
        BluetoothGatt gatt = shadowOf(peer).getBluetoothGatts().get(shadowOf(peer).getBluetoothGatts().size() - 1);
        characteristic.setValue(chunk.getBytes(StandardCharsets.UTF_8));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    /**
     * Each finished frame yields two scripts in order: a localStorage.setItem holding the frame,
     * then _onP24gReadResult with no arguments. This helper checks the second and returns the
     * first.
     */
    private static String result() {
        List<String> scripts = AppHost.scripts();
        assertEquals("javascript:_onP24gReadResult();", scripts.get(scripts.size() - 1));
        return scripts.get(scripts.size() - 2);
    }

    @Test
    public void connectLogsInAndPassesFramesToThePage() {
        BluetoothGattCharacteristic characteristic = connect("tajne");
        // A chunk without a blank-line ending is held back, so after b2 no read result exists yet.
        notify(characteristic, "b2");
        assertTrue(AppHost.scripts().stream().noneMatch(s -> s.contains("_onP24gReadResult")));
        // The two newlines complete the frame. The stored value is the chunks joined as b2s=, with
        // the line breaks dropped.
        notify(characteristic, "s=\n\n");
        assertEquals("localStorage.setItem('_onP24gReadResult', 'b2s=');", result());
        // The next frame is passed through on its own, not appended to the previous one.
        notify(characteristic, "YWhvag==\n\n");
        assertEquals("localStorage.setItem('_onP24gReadResult', 'YWhvag==');", result());

        assertTrue(bridge.p24gIsConnected(ADDRESS));
        bridge.p24gWrite(ADDRESS, "get=stav");
        // get(0) is the only client this test opened. A raw write is sent as given, without the
        // connect= prefix.
        BluetoothGatt gatt = shadowOf(peer).getBluetoothGatts().get(0);
        assertEquals("get=stav", new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8));

        // Disconnecting on request passes a final frame to the page and closes the client, after
        // which the address no longer counts as connected.
        bridge.p24gDisconnect(ADDRESS);
        assertEquals("localStorage.setItem('_onP24gReadResult', 'ZGlzY29ubmVjdGVkPXVzZXI=');", result());
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(bridge.p24gIsConnected(ADDRESS));
    }

    @Test
    public void reconnectAndDropCloseTheClient() {
        connect("tajne");
        // Connecting again to the same address closes the earlier client, so only the newest
        // client stays open.
        connect("tajne");
        List<BluetoothGatt> gatts = shadowOf(peer).getBluetoothGatts();
        assertTrue(shadowOf(gatts.get(0)).isClosed());
        // A drop reported by the peer passes a different final frame than the requested
        // disconnect, and it also closes the second client.
        shadowOf(peer).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("localStorage.setItem('_onP24gReadResult', 'ZGlzY29ubmVjdGVkPQ==');", result());
        assertTrue(shadowOf(gatts.get(1)).isClosed());
    }

    @Test
    public void wrongPasswordDisconnects() {
        BluetoothGattCharacteristic characteristic = connect("spatne");
        // The device's reply to the bad login ends the connection: the page gets a final frame and
        // the client is closed.
        notify(characteristic, "ZXJyb3I9cGFzc3dvcmQK\n\n");
        assertEquals("localStorage.setItem('_onP24gReadResult', 'ZGlzY29ubmVjdGVkPXBhc3N3b3Jk');", result());
        assertTrue(shadowOf(shadowOf(peer).getBluetoothGatts().get(0)).isClosed());
    }
}
