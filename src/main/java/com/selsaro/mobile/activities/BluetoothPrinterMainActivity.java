/*
 * Shows the printers already bonded with this phone and lets the user turn Bluetooth on, pair a
 * new printer or remove one. Choosing a printer opens BluetoothDeviceListActivity with the PRINTER
 * type, and the returned address goes to BluetoothPairCtl, whose listener reloads the list on
 * success. The list is PairedPrintersAdapter, filled from listPrinters. It is reloaded after
 * pairing, after removal, after Bluetooth is switched on and whenever bondReceiver hears of a bond
 * change. updateView, run in onResume and after the enable request, keeps the two buttons in step
 * with whether Bluetooth is on.
 */
package com.selsaro.mobile.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrovan.scannersdk.core.basic.interfaces.BluetoothPairListener;
import com.evrovan.scannersdk.core.session.bluetooth.utils.BluetoothPairCtl;
import com.selsaro.mobile.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class BluetoothPrinterMainActivity extends BaseActivity {

    private BluetoothAdapter bluetoothAdapter;

    private Button turnBluetoothButton;
    private Button selectDeviceButton;

    private BluetoothPairCtl pairController;

    private PairedPrintersAdapter adapter;
    private RecyclerView pairedPrintersView;

    /**
     * Request codes for the two activities started from here; onActivityResult tells their results
     * apart by these codes.
     */
    private final int REQUEST_SELECT_BLUETOOTH_DEVICE = 10;
    private final int REQUEST_BLUETOOTH_SETTINGS = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_printer_main);

        turnBluetoothButton = findViewById(R.id.btnTurnBluetooth);
        selectDeviceButton = findViewById(R.id.btnSelectDevice);

        pairedPrintersView = findViewById(R.id.paired_printers_view);
        adapter = new PairedPrintersAdapter();
        pairedPrintersView.setLayoutManager(new LinearLayoutManager(this));
        pairedPrintersView.setAdapter(adapter);

        turnBluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBTIntent, REQUEST_BLUETOOTH_SETTINGS);
            }
        });

        selectDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so that a second tap cannot open the list twice; updateView in onResume
                // enables it again when the user comes back with Bluetooth on.
                selectDeviceButton.setEnabled(false);
                Intent intent = new Intent(BluetoothPrinterMainActivity.this, BluetoothDeviceListActivity.class);
                intent.putExtra(BluetoothDeviceListActivity.DEVICE_TYPE_EXTRA, BluetoothDeviceListActivity.DeviceType.PRINTER);
                startActivityForResult(intent, REQUEST_SELECT_BLUETOOTH_DEVICE);

            }
        });

        // Pairing goes through BluetoothPairCtl: onPairSuccess reloads the list, onFailure only
        // shows a toast, and a PIN request does nothing.
        pairController = new BluetoothPairCtl(this, new BluetoothPairListener() {

            @Override
            public void onPairSuccess(boolean isBle) {
                adapter.reload();
                Toast.makeText(BluetoothPrinterMainActivity.this, "Tiskárna spárována", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String msg) {
                Toast.makeText(BluetoothPrinterMainActivity.this, "Spárování se nezdařilo", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRequestPin() {

            }

        });

        // Registered here and unregistered in onDestroy, so the list follows bond changes for the
        // activity's whole life, including while it is in the background.
        registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    /**
     * removeBond returns before the bond is gone, so the list is reloaded when the system says
     * that a bond has changed.
     */
    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.reload();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        updateView();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_SELECT_BLUETOOTH_DEVICE:
                // data is read only on RESULT_OK, which the list activity sets together with the
                // "Address" extra.
                if (resultCode == Activity.RESULT_OK ) {

                    final String address = data.getStringExtra("Address");
                    Toast.makeText(BluetoothPrinterMainActivity.this, "Probíhá párování...", Toast.LENGTH_LONG).show();
                    pairController.tryPairDevice(address, "");

                }
                break;

            case REQUEST_BLUETOOTH_SETTINGS:
                // The bonded printers are listed only while Bluetooth is on, so they are read again.
                if (resultCode == RESULT_OK) {
                    updateView();
                    adapter.reload();
                }

                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistering and releasing are wrapped so that a failure during teardown is printed
        // instead of thrown.
        try {
            unregisterReceiver(bondReceiver);
            if (pairController != null)
                pairController.releaseRegister();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With Bluetooth on, the turn-on button is disabled and selection is allowed. With Bluetooth
     * off, selection is disabled and the turn-on button is enabled with its first label.
     */
    private void updateView() {
        // The adapter is fetched on the first call and reused on later calls.
        if (bluetoothAdapter == null)
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter.isEnabled()) {
            turnBluetoothButton.setEnabled(false);
            turnBluetoothButton.setText(R.string.B_HadTurnOn);
            selectDeviceButton.setEnabled(true);

        } else {
            selectDeviceButton.setEnabled(false);
            turnBluetoothButton.setEnabled(true);
            turnBluetoothButton.setText(R.string.B_TurnOn);

        }
    }

    /**
     * removeBond is a hidden BluetoothDevice method, so it is looked up and invoked by name. Any
     * failure, such as the method not being found, is printed and swallowed, so the caller gets no
     * sign that the removal failed.
     */
    private void unpairDevice(final BluetoothDevice device) {
        try {
            device.getClass().getMethod("removeBond", (Class[]) null).invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the bonded devices from the default adapter, keeps those that pass
     * DeviceType.PRINTER.filter and returns a new list on each call.
     */
    public static List<BluetoothDevice> listPrinters() {
        List<BluetoothDevice> printers = new ArrayList<>();

        Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        for (BluetoothDevice device : devices)
            if (BluetoothDeviceListActivity.DeviceType.PRINTER.filter(device))
                printers.add(device);

        // Sorting by address string keeps rows in the same order between reloads; for example, an
        // address starting "0A" comes before one starting "1F".
        Collections.sort(printers, (l, r) -> l.getAddress().compareTo(r.getAddress()));

        return printers;
    }

    /**
     * Holds its own snapshot list taken from listPrinters; reload replaces that list as a whole
     * and redraws every row.
     */
    private class PairedPrintersAdapter extends RecyclerView.Adapter<PairedPrintersAdapter.ViewHolder> {

        private LayoutInflater inflater;
        private List<BluetoothDevice> devices;

        private PairedPrintersAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Loading in the constructor means devices is never null when the RecyclerView first
            // asks for the count.
            reload();
        }

        private void reload() {
            devices = listPrinters();
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            View itemView = inflater.inflate(R.layout.bluetooth_device_list_item, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            holder.bind(devices.get(position));
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        private class ViewHolder extends RecyclerView.ViewHolder {

            private TextView name;
            private TextView address;

            public ViewHolder(final View itemView) {
                super(itemView);
                name = itemView.findViewById(android.R.id.text1);
                address = itemView.findViewById(android.R.id.text2);
            }

            /**
             * Each bind sets a new long-click listener that captures this row's device, replacing
             * the listener from any earlier bind of a recycled view.
             */
            private void bind(final BluetoothDevice device) {
                name.setText(device.getName());
                address.setText(device.getAddress());

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View view) {
                        // A long press asks for confirmation first. The negative button has no
                        // listener and only closes the dialog, and returning true consumes the
                        // long click.
                        new AlertDialog.Builder(BluetoothPrinterMainActivity.this)
                                .setTitle("Odebrat tiskárnu")
                                .setMessage("Opravdu si přejete odebrat tiskárnu " + device.getName() + " (" + device.getAddress() + ")?")
                                .setPositiveButton("Odebrat", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        Toast.makeText(BluetoothPrinterMainActivity.this, "Tiskárna odebrána", Toast.LENGTH_SHORT).show();
                                        unpairDevice(device);
                                        PairedPrintersAdapter.this.reload();
                                    }
                                })
                                .setNegativeButton("Zrušit", null).show();
                        return true;
                    }
                });
            }
        }
    }
}
