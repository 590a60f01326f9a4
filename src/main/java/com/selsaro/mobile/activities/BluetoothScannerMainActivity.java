/*
 * Lets the user switch Bluetooth on, pick a scanner to hand back to the calling screen, or
 * test-connect to a scanner and exchange text with it. A test pick arrives in onActivityResult and
 * goes to initBluetooth, which starts a session. When the session is ready, pairDevice runs after
 * a delay; a successful pair calls connectDevice, and the connect listener then swaps the panels
 * and shows incoming data. All these steps share mSelectedDeviceAddress, the current session and
 * the adapter that updateView looks up. updateView runs on every resume to match the buttons to
 * the adapter state and to show any scanner saved in SharedPreference.
 */
package com.selsaro.mobile.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.scannersdk.core.basic.consts.SdkReceiveConfig;
import com.evrovan.scannersdk.core.basic.interfaces.BluetoothPairListener;
import com.evrovan.scannersdk.core.basic.interfaces.CommunicateListener;
import com.evrovan.scannersdk.core.basic.interfaces.IConnectSession;
import com.evrovan.scannersdk.core.basic.interfaces.SessionListener;
import com.evrovan.scannersdk.core.session.bluetooth.connect.BluetoothConnectSession;
import com.evrovan.scannersdk.core.session.bluetooth.utils.BluetoothPairCtl;
import com.selsaro.mobile.R;
import com.selsaro.mobile.SharedPreference;

/**
 * Holds one connect session at a time and keeps the view state in step with the adapter and the
 * saved scanner.
 */
public class BluetoothScannerMainActivity extends BaseActivity {
    private ViewGroup mLayConnect;
    private ViewGroup mLaySetting;
    private TextView mBtnTurnBluetooth;
    private TextView mBtnSelectDevice;
    private TextView mBtnTest;
    private Button mBtnSendContent;
    private EditText mTxtReceiveData;
    private EditText mTxtCommand;
    private TextView txtConnectedScanner;
    private Button buttonRemoveScanner;
    /**
     * Set only by a test pick; pairDevice and connectDevice both read it.
     */
    private String mSelectedDeviceAddress;
    /**
     * Looked up lazily in updateView, which runs from onResume before any picker result can
     * arrive, so connectDevice can use it.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Replaced on each test pick in initBluetooth and ended in onDestroy.
     */
    private BluetoothConnectSession mBluetoothConnectSession;
    /**
     * Created on the first pair and reused for later pairs; its registration is released in
     * onDestroy.
     */
    private BluetoothPairCtl mPairController;
    private ViewGroup layoutSavedScanner;

    /**
     * Three request codes that onActivityResult uses to tell the selection, test and enable flows
     * apart.
     */
    private final int REQUEST_SELECT_BLUETOOTH_DEVICE = 10;
    private final int REQUEST_SELECT_BLUETOOTH_DEVICE_FOR_TEST = 11;
    private final int REQUEST_BLUETOOTH_SETTINGS = 20;
    private SharedPreference sharedPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_scanner_main);

        // Source of the saved scanner address that updateView shows and the remove button clears.
        sharedPreference = new SharedPreference(this);

        mBtnTurnBluetooth = findViewById(R.id.btnTurnBluetooth);
        mBtnSelectDevice = findViewById(R.id.btnSelectDevice);
        mBtnTest = findViewById(R.id.btnTest);
        mLayConnect = findViewById(R.id.layConnect);
        mLaySetting = findViewById(R.id.laySetting);
        mBtnSendContent = findViewById(R.id.btnSendContent);
        mTxtReceiveData = findViewById(R.id.txtReceiveData);
        mTxtCommand = findViewById(R.id.txtCommand);

        layoutSavedScanner = findViewById(R.id.layout_saved_scanner);
        buttonRemoveScanner = findViewById(R.id.button_remove_scanner);
        txtConnectedScanner = findViewById(R.id.txt_connected_scanner);

        // The connect panel shows first; the settings panel appears only once onConnected fires.
        mLayConnect.setVisibility(View.VISIBLE);
        mLaySetting.setVisibility(View.GONE);

        mBtnTurnBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!checkMandatoryPermissionBluetooth())
                    return;
                // Asks the system to enable Bluetooth; the answer comes back under
                // REQUEST_BLUETOOTH_SETTINGS.
                Intent bluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(bluetoothIntent, REQUEST_BLUETOOTH_SETTINGS);
            }
        });

        mBtnSelectDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!checkMandatoryPermissionBluetooth())
                    return;
                // Disabled so a second tap cannot open another picker; updateView enables it again
                // on resume while the adapter is on.
                mBtnSelectDevice.setEnabled(false);
                final Intent intent = new Intent(BluetoothScannerMainActivity.this, BluetoothDeviceListActivity.class);
                intent.putExtra(BluetoothDeviceListActivity.DEVICE_TYPE_EXTRA, BluetoothDeviceListActivity.DeviceType.SCANNER);
                startActivityForResult(intent, REQUEST_SELECT_BLUETOOTH_DEVICE);
            }
        });

        // Opens the same picker as device selection, but its own request code makes the result
        // connect here instead of being returned.
        mBtnTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!checkMandatoryPermissionBluetooth())
                    return;
                final Intent intent = new Intent(BluetoothScannerMainActivity.this, BluetoothDeviceListActivity.class);
                intent.putExtra(BluetoothDeviceListActivity.DEVICE_TYPE_EXTRA, BluetoothDeviceListActivity.DeviceType.SCANNER);
                startActivityForResult(intent, REQUEST_SELECT_BLUETOOTH_DEVICE_FOR_TEST);
            }
        });

        mBtnSendContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the typed text as it is and moves focus to the received-data field to show
                // the reply.
                String cmds = mTxtCommand.getText().toString();
                mTxtReceiveData.requestFocus();
                mBluetoothConnectSession.sendData(cmds);
            }
        });

        buttonRemoveScanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After the saved entry is cleared, updateView reads the preference again and
                // refreshes the saved-scanner row.
                sharedPreference.removeSavedScanner();
                updateView();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, because the adapter state or the saved scanner may have changed
        // while another screen was showing.
        updateView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_SELECT_BLUETOOTH_DEVICE:
                // Copies the picked address and name back to the caller under the same keys, then
                // closes this screen.
                if (resultCode == Activity.RESULT_OK) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("Address", data.getStringExtra("Address"));
                    returnIntent.putExtra("DeviceName", data.getStringExtra("DeviceName"));
                    setResult(Activity.RESULT_OK,returnIntent);
                    finish();
                }
                break;
            case REQUEST_SELECT_BLUETOOTH_DEVICE_FOR_TEST:
                if (resultCode == Activity.RESULT_OK) {
                    // Only the address is kept for the test path; the name is not needed to pair
                    // or connect.
                    mSelectedDeviceAddress = data.getStringExtra("Address");
                    initBluetooth();
                }
                break;
            case REQUEST_BLUETOOTH_SETTINGS:
                // A declined request leaves the view as it is, though the next onResume refreshes
                // it anyway.
                if (resultCode == Activity.RESULT_OK) {
                    updateView();
                }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the pair registration and ends the session; exceptions are only printed, so
        // teardown cannot crash the screen.
        try {
            if (mPairController != null) {
                mPairController.releaseRegister();
            }

            if (mBluetoothConnectSession != null) {
                mBluetoothConnectSession.endSession();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initBluetooth(){

        // A new session is created on every test pick, after the previous one is ended; each step
        // from here needs mSelectedDeviceAddress to be set.
        if (mBluetoothConnectSession != null) {
            mBluetoothConnectSession.endSession();
        }
        mBluetoothConnectSession = new BluetoothConnectSession(this);
        mBluetoothConnectSession.setSessionListener(new SessionListener() {

            @Override
            public void onSessionReady(IConnectSession session) {

                // The connect listener is attached only after the session reports it is ready.
                mBluetoothConnectSession.setConnectListener(new CommunicateListener() {
                    @Override
                    public void onConnected() {
                        showMessage(R.string.B_Connected);
                        // Once connected, device selection stays off and the command panel
                        // replaces the connect panel.
                        mBtnSelectDevice.setEnabled(false);
                        mLayConnect.setVisibility(View.GONE);
                        mLaySetting.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onConnectFailure(String message) {
                        // A failed connect enables selection again so the user can try another
                        // device.
                        mBtnSelectDevice.setEnabled(true);
                        showMessage(message);
                    }

                    @Override
                    public void onDisconnected() {
                        showMessage(R.string.B_Disconnected);
                    }

                    @Override
                    public void onDataReceived(String data) {
                        // The scroll is posted so it runs after the field has laid out the new
                        // text; the cast needs the field's parent to be a ScrollView.
                        mTxtReceiveData.append(data);
                        final ScrollView scrollView = (ScrollView) mTxtReceiveData.getParent();
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }

                    @Override
                    public void onCommandCallback(String command, String data) {
                        // Command and data are joined with a colon, so command "X" with data "1"
                        // appends "X:1".
                        mTxtReceiveData.append(command + ":" + data);
                        final ScrollView scrollView = (ScrollView) mTxtReceiveData.getParent();
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }

                    @Override
                    public void onCommandNoResponse(String command) {
                    }

                    @Override
                    public void onRawDataReceiveError(String error, String tips) {
                    }

                    @Override
                    public void onRawDataReceived(byte data) {
                    }

                    @Override
                    public void onBatteryDataReceived(String voltage, String percent) {
                        // Battery readings are joined as voltage:percent and, unlike the other
                        // callbacks, do not scroll the view.
                        mTxtReceiveData.append(voltage + ":" + percent);
                    }
                });
                // Pairing waits a fixed 5000 ms after the session is ready, so the connect
                // listener is in place when pairing starts; a closed screen pairs nothing.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("APP", getClass() + ".wait.5000");
                        // Guards against pairing after the screen has been closed during the 5000
                        // ms wait.
                        if (isDestroyed()) return;
                        pairDevice();
                    }
                }, 5000);
            }

            @Override
            public void onSessionStartTimeOut(IConnectSession session) {
                // A timeout only shows a message; the session is not retried.
                showMessage("Session Timeout");
            }
        });
        mBluetoothConnectSession.startSession();
        // Sets the charset code on the SDK's shared config object, so it applies beyond this
        // session.
        SdkReceiveConfig.INSTANCE.setCurrentCharsetCode(2);
    }

    private void pairDevice() {
        if (mPairController == null) {
            // The controller is built once, and its listener drives the rest of the connect flow.
            mPairController = new BluetoothPairCtl(this, new PairListener());
        }
        // The pairing result comes back through PairListener, not as a return value.
        mPairController.tryPairDevice(mSelectedDeviceAddress,"");
    }

    /**
     * Moves the flow forward after pairing: success leads to connecting, failure re-enables device
     * selection.
     */
    private class PairListener implements BluetoothPairListener {
        @Override
        public void onRequestPin() {

        }

        @Override
        public void onPairSuccess(boolean isBle) {

            // The paired-device label text is joined with the selected address into one toast.
            showMessage(getText(R.string.B_PairedDevice).toString() + mSelectedDeviceAddress);
            Log.d("APP", getClass() + ".onPairSuccess");
            // Connecting starts only after pairing succeeds.
            connectDevice();
        }

        @Override
        public void onFailure(String msg) {
            // Lets the user pick again after a failed pair.
            mBtnSelectDevice.setEnabled(true);
            showMessage(msg);
        }
    }

    private void connectDevice(){
        Log.d("APP", getClass() + ".connectDevice");
        // Needs mBluetoothAdapter from updateView and the address from the test pick.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mSelectedDeviceAddress);
        mBluetoothConnectSession.setBluetoothDeviceToConnect(device);
        mBluetoothConnectSession.connect();
    }

    private void updateView() {
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // Device selection is allowed only while the adapter is on. Once on, the turn-on button is
        // disabled and relabelled; while off, it is enabled with its first label.
        if (mBluetoothAdapter.isEnabled()) {
            mBtnTurnBluetooth.setEnabled(false);
            mBtnTurnBluetooth.setText(R.string.B_HadTurnOn);
            mBtnSelectDevice.setEnabled(true);

        } else {
            mBtnSelectDevice.setEnabled(false);
            mBtnTurnBluetooth.setEnabled(true);
            mBtnTurnBluetooth.setText(R.string.B_TurnOn);
        }

        // A saved address is shown as name and address, e.g. "Scan1 (00:11:22:33:44:55)", with the
        // device name looked up through the adapter.
        String scanner_address = sharedPreference.getScannerAddress();
        if (scanner_address != null) {
            BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(scanner_address);
            txtConnectedScanner.setText(String.format("%s (%s)", bluetoothDevice.getName(), scanner_address));
            layoutSavedScanner.setVisibility(View.VISIBLE);
        } else {
            layoutSavedScanner.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves the string resource and hands it to the CharSequence overload.
     */
    private void showMessage(int strId) {
        showMessage(getText(strId));
    }

    private void showMessage(CharSequence msg){
        // Every message in this screen is shown as a long toast.
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

}
