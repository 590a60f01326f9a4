/*
 * Lets the user pick a nearby Bluetooth device of one kind and returns its address and name to the
 * caller. The caller passes a DeviceType in the DEVICE_TYPE_EXTRA extra. onCreate only binds
 * views, and onPostCreate then runs scanLeDevice, which checks permissions, wires the list and
 * scan button, registers mReceiver and starts discovery. mReceiver adds each found device that
 * passes the type's filter to mDeviceList, the list shared with DeviceListAdapter, and resets the
 * scan controls when discovery ends. Tapping an entry sets RESULT_OK with "Address" and
 * "DeviceName" extras and finishes; leaving any other way returns RESULT_CANCELED.
 */
package com.selsaro.mobile.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsaro.mobile.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists devices of the requested type that are detected in the area
 * during discovery and returns the selected one.
 */
public class BluetoothDeviceListActivity extends BaseActivity {
    /**
     * Extra key for the DeviceType to filter by; it must be present, because the receiver calls
     * filter on it for every found device.
     */
    public static final String DEVICE_TYPE_EXTRA = "device_type";
    private static final String TAG = "DeviceList";

    private BluetoothAdapter mBluetoothAdapter;

    private ListView mListView;
    private ProgressBar mProgressBar;
    private DeviceListAdapter mListAdapter;
    /**
     * ListView positions index straight into this list, and every change to it is followed by
     * notifyDataSetChanged on the adapter.
     */
    private final List<BluetoothDevice> mDeviceList = new ArrayList<>();
    private TextView mScanButton;
    /**
     * True from doDiscovery until stopDiscovery runs or the discovery-finished broadcast arrives;
     * the scan button reads it to choose between stopping and restarting.
     */
    private boolean mScanning;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_scanner_device_list);

        deviceType = (DeviceType) getIntent().getSerializableExtra(DEVICE_TYPE_EXTRA);

        mProgressBar = findViewById(R.id.progressBar);
        mScanButton = findViewById(R.id.button_scan);
        mListView = findViewById(R.id.list_devices);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Scanning starts here, after onCreate has bound the views that scanLeDevice uses.
        scanLeDevice();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(!checkMandatoryPermissionBluetooth()) {
            return;
        }

        // scanLeDevice sets mBluetoothAdapter only after it has registered mReceiver.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
            unregisterReceiver(mReceiver);
        }
    }

    /**
     * Each constant decides from the device's major Bluetooth class whether it belongs in the
     * list; BluetoothPrinterMainActivity.listPrinters reuses PRINTER for bonded devices.
     */
    public enum DeviceType implements Serializable {
        SCANNER {
            @Override
            public boolean filter(BluetoothDevice device) {
                BluetoothClass bluetoothClass = device.getBluetoothClass();
                int majorDeviceClass = bluetoothClass.getMajorDeviceClass();
                // A scanner is accepted when its major class is MISC, PERIPHERAL or UNCATEGORIZED,
                // so devices that report no specific class still appear.
                return majorDeviceClass == BluetoothClass.Device.Major.MISC || majorDeviceClass == BluetoothClass.Device.Major.PERIPHERAL || majorDeviceClass == BluetoothClass.Device.Major.UNCATEGORIZED;
            }
        },
        PRINTER {
            @Override
            public boolean filter(BluetoothDevice device) {
                BluetoothClass bluetoothClass = device.getBluetoothClass();
                int majorDeviceClass = bluetoothClass.getMajorDeviceClass();
                // Only the IMAGING major class counts as a printer.
                return majorDeviceClass == BluetoothClass.Device.Major.IMAGING;
            }
        };

        public abstract boolean filter(BluetoothDevice device);
    }

    private DeviceType deviceType;

    /**
     * Without the Bluetooth permissions this returns before wiring anything: the scan button gets
     * no listener, the list has no adapter and no receiver is registered.
     */
    private void scanLeDevice() {

        if(!checkMandatoryPermissionBluetooth()) {
            return;
        }

        // This stays the result unless an item click replaces it, so a back press tells the caller
        // that nothing was chosen.
        setResult(Activity.RESULT_CANCELED);

        mScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // While discovering, a press stops the scan; otherwise it clears the list and
                // starts a fresh discovery.
                if (mScanning) {
                    stopDiscovery();
                } else {
                    initDeviceList();
                    doDiscovery();
                }
            }
        });

        mListAdapter = new DeviceListAdapter();
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The clicked position maps directly into mDeviceList because the adapter's
                // getItem uses the same index.
                BluetoothDevice device = mDeviceList.get(position);
                if (mBluetoothAdapter.isDiscovering()) {
                    mBluetoothAdapter.cancelDiscovery();
                }

                Intent intent = new Intent();
                // The caller reads these keys by name; BluetoothPrinterMainActivity reads
                // "Address".
                intent.putExtra("Address", device.getAddress());
                intent.putExtra("DeviceName", device.getName());

                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        this.registerReceiver(mReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(mReceiver, filter);

        // Get the local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();


        // Populate list device
        initDeviceList();
        doDiscovery();
    }

    /**
     * Empties the shared list and tells the adapter, so a restarted scan shows only the devices
     * found in that run.
     */
    private void initDeviceList() {
        mDeviceList.clear();
        mListAdapter.notifyDataSetChanged();
    }

    /* Start Discovery */
    private void doDiscovery() {
        Log.d(TAG, "doDiscovery()");

        if(!checkMandatoryPermissionBluetooth()) {
            return;
        }

        mProgressBar.setVisibility(View.VISIBLE);
        mScanning = true;

        setTitle(R.string.B_Scanning_title);

        // Any discovery already in progress is cancelled first, so that startDiscovery begins a
        // full new run.
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        mBluetoothAdapter.startDiscovery();
    }

    /* Stop Discovery*/
    private void stopDiscovery() {
        if(!checkMandatoryPermissionBluetooth()) {
            return;
        }

        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        mScanning = false;
        mScanButton.setText(R.string.B_Scan_start);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Reads mDeviceList directly and keeps no copy of its own.
     */
    private class DeviceListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        private DeviceListAdapter() {
            super();
            mInflater = LayoutInflater.from(BluetoothDeviceListActivity.this);
        }

        @Override
        public int getCount() {
            return mDeviceList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDeviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BluetoothDevice device = mDeviceList.get(position);
            // General ListView optimization code.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.bluetooth_device_list_item, null);
            }
            TextView tvName = convertView.findViewById(android.R.id.text1);
            TextView tvAddress = convertView.findViewById(android.R.id.text2);
            boolean isBleDevice = false;
            // Only DEVICE_TYPE_LE adds the " (LE)" suffix; classic and dual-mode devices are shown
            // by name alone.
            if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE)
                isBleDevice = true;

            tvName.setText(device.getName() + (isBleDevice ? " (LE)" : ""));
            tvAddress.setText(device.getAddress());

            return convertView;
        }
    }

    // The BroadcastReceiver that listens for discovered devices and
    // changes the title when discovery is finished
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if(action != null)
            switch (action) {
                case BluetoothDevice.ACTION_FOUND:
                    // When discovery finds a device
                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // The contains check keeps a device that is reported more than once during a
                    // run from being listed twice; devices that fail the type filter are dropped.
                    if (deviceType.filter(device) && !mDeviceList.contains(device)) {
                        mDeviceList.add(device);
                        mListAdapter.notifyDataSetChanged();
                    }
                    break;

                // When discovery is finished, change the Activity title
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    setTitle(R.string.B_Scan_title);
                    mScanning = false;
                    mScanButton.setText(R.string.B_Scan_start);
                    mProgressBar.setVisibility(View.GONE);
                    break;
            }

        }
    };
}
