/*
 * Manages one Bluetooth barcode scanner connection and forwards its events to a Listener. start
 * registers a session listener. When the SDK session is ready, that listener installs a
 * communicate listener and then connects if the device is bonded, or pairs first, with a
 * successful pair calling connect. Incoming text fragments are buffered until a CR or LF, and the
 * finished line is reported as either a battery report or a barcode. Failed attempts and drops of
 * an established link retry connect after a half-second pause, until stop sets the flag that
 * connect checks.
 */
package com.selsaro.mobile.scanner;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;

import com.evrovan.scannersdk.core.basic.consts.SdkReceiveConfig;
import com.evrovan.scannersdk.core.basic.interfaces.BluetoothPairListener;
import com.evrovan.scannersdk.core.basic.interfaces.CommunicateListener;
import com.evrovan.scannersdk.core.basic.interfaces.IConnectSession;
import com.evrovan.scannersdk.core.basic.interfaces.SessionListener;
import com.evrovan.scannersdk.core.session.bluetooth.connect.BluetoothConnectSession;
import com.evrovan.scannersdk.core.session.bluetooth.utils.BluetoothPairCtl;
import com.selsaro.mobile.activities.BaseActivity;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScannerSession {

	/**
	 * After a barcode, a battery query is sent if at least this long (600000 ms) has passed since
	 * the last battery report.
	 */
	private final static long BATTERY_READ_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(10);
	
	public interface Listener {
		public void onDevicePairStart(BluetoothDevice device);
		public void onDevicePairSuccess(BluetoothDevice device);
		public void onDevicePairFail(BluetoothDevice device, String cause);
		public void onDeviceConnectStart(BluetoothDevice device);
		public void onDeviceConnectSuccess(BluetoothDevice device);
		public void onDeviceConnectFail(BluetoothDevice device);
		public void onDeviceDisconnect(BluetoothDevice device);
		public void onBatteryInfo(BluetoothDevice device, BatteryData batteryData);
		public void onBarcodeRead(BluetoothDevice device, String barcode);
	}

	private final Listener listener;
	private final BluetoothConnectSession bluetoothConnectSession;
	private final BluetoothDevice scannerDevice;
	private final BluetoothPairCtl bluetoothPairController;

	/**
	 * Epoch millis of the last battery report. It starts at 0, so the first barcode read always
	 * triggers a battery query.
	 */
	private long lastBatteryReadMillis;

	private final BaseActivity context;

	public ScannerSession(BaseActivity context, String bluetoothAddress, Listener listener) {
		this.listener = listener;
		this.context = context;
		bluetoothConnectSession = new BluetoothConnectSession(context);
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		scannerDevice = bluetoothAdapter.getRemoteDevice(bluetoothAddress);
		bluetoothConnectSession.setBluetoothDeviceToConnect(scannerDevice);
		bluetoothPairController = new BluetoothPairCtl(context, new BluetoothPairListener() {

			@Override
			public void onRequestPin() {
			}

			@Override
			public void onPairSuccess(boolean isBle) {
				listener.onDevicePairSuccess(scannerDevice);
				connect();
			}

			@Override
			public void onFailure(String cause) {
				listener.onDevicePairFail(scannerDevice, cause);
			}
		});
	}

	public String getDeviceAddress() {
		return scannerDevice.getAddress();
	}

	/**
	 * start throws once started is set, and connect does nothing once stopped is set, which also
	 * ends the reconnect retries.
	 */
	private boolean started = false;
	private boolean stopped = false;

	private StringBuilder barcodeDataCache = new StringBuilder();

	@SuppressLint("MissingPermission")
	private void onScannerReceivedData(String s) {
		Log.d("APP", getClass() + ".onScannerReceivedData.s: " + s);
		// Empty fragments are ignored because the first character decides how a fragment is
		// handled.
		if (s.isEmpty()) {
			return;
		}

		char startChar = s.charAt(0);

		// Only the first character is checked. A fragment starting with CR or LF completes the
		// buffered line and the rest of that fragment is discarded. One starting with '}' is
		// dropped, and any other fragment is appended whole.
		switch (startChar) {
		case '\r':
		case '\n':
			String barcodeData = barcodeDataCache.toString().trim();
			// A line of only whitespace returns without resetting, so that whitespace stays in the
			// cache.
			if (barcodeData.isEmpty()) {
				return;
			}
			resetBarcodeDataCache();
			try {

				// A SecurityException from the permission check inside deviceType reaches the
				// empty catch, so the line is dropped without any listener call.
				BatteryData batteryData = deviceType().tryParseBatteryData(barcodeData);
				if (batteryData != null) {
					batteryDataReceived(batteryData);
					break;
				}

				// Only one leading '$' is stripped. A line that is just "$" becomes empty and is
				// not reported.
				if (barcodeData.startsWith("$")) {
					barcodeData = barcodeData.substring(1);
				}

				if (!barcodeData.isEmpty()) {
					listener.onBarcodeRead(scannerDevice, barcodeData);

					if ((System.currentTimeMillis() - lastBatteryReadMillis) >= BATTERY_READ_TIMEOUT_MILLIS) {
						requestBatteryInfo();
					}
				}

			} catch (SecurityException e) {

			}

			break;
		// Fragments starting with '}' never reach the cache.
		case '}':
			break;
		default:
			barcodeDataCache.append(s);
			break;
		}
	}

	private void batteryDataReceived(BatteryData info) {
		lastBatteryReadMillis = System.currentTimeMillis();
		listener.onBatteryInfo(scannerDevice, info);
	}

	/**
	 * Returns silently after stop, so the retry paths in the communicate listener stop
	 * reconnecting.
	 */
	private void connect() {
		if (stopped) {
			return;
		}
		
		listener.onDeviceConnectStart(scannerDevice);
		bluetoothConnectSession.connect();
	}

	/**
	 * The query string depends on the scanner type derived from the device name. deviceType can
	 * throw SecurityException to the caller when Bluetooth permission is missing.
	 */
	public void requestBatteryInfo() {
		String commandToSendToScanner;
		switch (deviceType()) {
		case PS:
			commandToSendToScanner = "{GB100}{G2014}"; 
			break;
		case GENERAL_SCAN:
		default:
			commandToSendToScanner = "{G1066}";
			break;
		}

		bluetoothConnectSession.sendData(commandToSendToScanner);
	}

	/**
	 * Recomputed from the device name on every call, so the permission check runs each time.
	 */
	private ScannerType deviceType() {
		return ScannerType.determineFromDevice(scannerDevice, context);
	}
	
	/**
	 * A second call throws even after stop, so a stopped session cannot be restarted.
	 */
	public synchronized void start() {
		if (started) {
			throw new RuntimeException("Already started");
		}
		
		// This check runs before started is set, so a failed check leaves the session startable.
		if (!context.checkMandatoryPermissionBluetooth()) {
			throw new SecurityException("Missing Bluetooth permissions");
		}
		
		started = true;
		bluetoothConnectSession.setSessionListener(new SessionListener() {

			@Override
			public void onSessionReady(IConnectSession session) {
				// Installed when the session is ready, so it is in place before connect or pairing
				// is triggered below.
				bluetoothConnectSession.setConnectListener(new CommunicateListener() {

					// True only between onConnected and the next drop. onDisconnected reconnects
					// only when this is set, so disconnect events without a prior success are
					// ignored.
					boolean connected = false;

					@Override
					public void onDisconnected() {
						if (connected) {
							// An interrupt during the 500 ms pause skips the reconnect and the
							// disconnect notice and leaves connected true.
							try {
								Thread.sleep(500);
								connect();
								connected = false;
								listener.onDeviceDisconnect(scannerDevice);
							} catch (InterruptedException e) {
							}
						}
					}

					@Override
					public void onConnectFailure(String message) {
						listener.onDeviceConnectFail(scannerDevice);
						// Each failure retries after 500 ms with no limit until stop; an interrupt
						// during the pause skips that retry.
						try {
							Thread.sleep(500);
							connect();
						} catch (InterruptedException e) {
						}
					}

					@Override
					public void onConnected() {
						listener.onDeviceConnectSuccess(scannerDevice);
						connected = true;
					}

					@Override
					public void onRawDataReceived(byte data) {
					}

					@Override
					public void onRawDataReceiveError(String error, String tips) {
					}

					@Override
					public void onCommandNoResponse(String command) {
					}

					@Override
					public void onDataReceived(String s) {
						onScannerReceivedData(s);
					}

					@Override
					public void onCommandCallback(String command, String data) {
					}

					@Override
					public void onBatteryDataReceived(String voltage, String percent) {
						batteryDataReceived(new BatteryData(voltage, percent));
					}
				});

				// A bonded device connects at once. Otherwise pairing starts, and the pair
				// controller's success callback from the constructor calls connect.
				if(scannerDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
					connect();
				} else {
					listener.onDevicePairStart(scannerDevice);
					// Posting runs the pair attempt later on the looper of the thread that creates
					// this Handler, not inline.
					Handler handler = new Handler();
					handler.post(() -> {
						bluetoothPairController.tryPairDevice(scannerDevice.getAddress(), "");
					});
				}
				
			}

			@Override
			public void onSessionStartTimeOut(IConnectSession session) {
			}
		});
		
		// Set on the shared SdkReceiveConfig instance before startSession, so it is in effect when
		// the session starts.
		SdkReceiveConfig.INSTANCE.setCurrentCharsetCode(2);//Set the character code
		bluetoothConnectSession.startSession();
	}

	private void resetBarcodeDataCache() {
		barcodeDataCache = new StringBuilder();
	}

	public synchronized void stop() {
		// Teardown runs once: it unregisters the pair controller, ends the SDK session and
		// discards any partial line. Later calls do nothing.
		if (!stopped) {
			stopped = true;
			bluetoothPairController.releaseRegister();
			bluetoothConnectSession.endSession();
			resetBarcodeDataCache();
		}
	}

	/**
	 * Scanner families, each with its own battery query and reply format, chosen from the device
	 * name.
	 */
	private enum ScannerType {
		
		PS {
			@Override
			public BatteryData tryParseBatteryData(String s) {
				// {G2014/Battery Info -- Voltage:3.74V, Ratio:0%
				Pattern pattern = Pattern.compile("\\{G2014/Battery Info -- Voltage:([.0-9vV]+), Ratio:([0-9%]+)");
				// The whole line must match. For example, "{G2014/Battery Info -- Voltage:3.74V,
				// Ratio:0%" gives voltage "3.74V" and percentage "0%", keeping the percent sign.
				Matcher matcher = pattern.matcher(s);
				if (matcher.matches()) {
					return new BatteryData(matcher.group(1), matcher.group(2));
				}
				
				return null;
			}
		},
		
		GENERAL_SCAN {
			@Override
			public BatteryData tryParseBatteryData(String s) {
				//[G1066/4.45/100% 
				String[] elements = s.split("/");
				// "[G1066/4.45/100%" splits into "[G1066", "4.45" and "100%". Any elements after
				// the third are ignored.
				if (elements.length >= 3 && "[G1066".equals(elements[0])) {
					String voltage = elements[1];
					// Drops the last character of the third element, turning "100%" into "100".
					String percentage = elements[2].substring(0, elements[2].length() - 1);
					return new BatteryData(voltage, percentage);
				}
				
				return null;
			}
		};
		
		public abstract BatteryData tryParseBatteryData(String s);
		
		/**
		 * A name starting with "PS" maps to PS, and a null or any other name maps to GENERAL_SCAN.
		 * A SecurityException from getName is logged and rethrown.
		 */
		public static ScannerType determineFromDevice(BluetoothDevice scannerDevice, BaseActivity context) {
			if (!context.checkMandatoryPermissionBluetooth()) {
				throw new SecurityException("Missing Bluetooth permissions");
			}
			
			try {
				String scannerDeviceName = scannerDevice.getName();
				if (scannerDeviceName != null && scannerDeviceName.startsWith("PS")) {
					return PS;
				}
			} catch (SecurityException e) {
				Log.e("ScannerType", "Missing permission to access device name.", e);
				throw e;
			}

			return GENERAL_SCAN;
		}
	}
}
