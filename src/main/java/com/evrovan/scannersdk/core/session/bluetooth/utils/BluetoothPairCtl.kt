/*
 * Pairs with a Bluetooth device by address and reports the outcome to a BluetoothPairListener.
 * tryPairDevice registers a receiver for pairing-request and bond-state broadcasts, then either
 * finishes at once (LE devices, already bonded devices, or errors) or starts bonding. The receiver
 * uses the shared selectedDevice and mPairingPin to answer PIN requests and to finish on
 * bond-state transitions. Every outcome goes through onPairDone, which cancels discovery,
 * unregisters the receiver and notifies the listener.
 */
package com.evrovan.scannersdk.core.session.bluetooth.utils

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import cn.jimex.applibrary.common.utils.SdkUtils
import cn.jimex.fms.support.utils.SdkLogUtils

import com.evrovan.scannersdk.core.basic.interfaces.BluetoothPairListener

class BluetoothPairCtl(private var mContext: Context, private var mPairListener: BluetoothPairListener) {

    private var mBluetoothAdapter: BluetoothAdapter? = null
    private var mPairedDevices: Set<BluetoothDevice>? = null
    private var selectedDevice: BluetoothDevice? = null
    private var shouldPair = false
    private var mPairingPin = ""
    private var mDeviceAddress = ""

    init {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    }

    /**
     * The receiver is registered before bonding starts, so pairing broadcasts sent after
     * createBond reach it; an empty pin leaves PIN entry to the user.
     */
    fun tryPairDevice(address: String, pin: String = "") {
        val filter = IntentFilter()
        filter.addAction(BluetoothUtils.PAIRING_REQUEST)
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        mContext.registerReceiver(mPairReceiver, filter)

        mPairingPin = pin
        mDeviceAddress = address
        try {
            mPairedDevices = mBluetoothAdapter!!.getBondedDevices()
            selectedDevice = mBluetoothAdapter!!.getRemoteDevice(mDeviceAddress)
            // LE devices are reported as success with isBle true, with no bonding step.
            if (selectedDevice!!.type == BluetoothDevice.DEVICE_TYPE_LE) {
                onPairDone(true, true)
                return
            }

            // A device whose address is already in the bonded set succeeds at once, without
            // calling createBond.
            shouldPair = true
            for (device in mPairedDevices!!) {
                if (device.address == mDeviceAddress) {
                    shouldPair = false
                    break
                }
            }
            if (selectedDevice == null) {
                onPairDone(false, false, "Device with address ${mDeviceAddress} not found")
            }
            if (shouldPair) {
                SdkLogUtils.d("Create Bond")
                BluetoothUtils.createBond(selectedDevice!!)
            } else {
                onPairDone(true, false)
            }
        } catch (ex: Exception) {
            // getBondedDevices throws without an adapter or the connect permission, and
            // getRemoteDevice for an invalid address; that failure reaches the listener here.
            ex.printStackTrace()
            onPairDone(false, false, SdkUtils.getErrorMessage(ex))
        }

    }

    /**
     * Teardown runs before the listener is called; errorMessage is only passed on failure and is
     * empty by default.
     */
    fun onPairDone(success: Boolean, isBle: Boolean, errorMessage: String = "") {
        try {
            mBluetoothAdapter?.cancelDiscovery()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        releaseRegister()
        if (success) {
            mPairListener.onPairSuccess(isBle)
        } else {
            mPairListener.onFailure(errorMessage)
        }
    }

    /**
     * unregisterReceiver throws when the receiver is not registered, so the catch makes repeated
     * calls harmless.
     */
    fun releaseRegister() {
        try {
            mContext.unregisterReceiver(mPairReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private val mPairReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // Broadcasts for any other device are ignored; BluetoothDevice equality compares
            // addresses.
            if (selectedDevice != intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)) {
                return
            }
            if (BluetoothUtils.PAIRING_REQUEST == intent.action) {
                // A missing variant yields -1, which matches no variant, so that request is
                // ignored.
                val type = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, -1)
                if (type == BluetoothDevice.PAIRING_VARIANT_PIN) {
                    SdkLogUtils.d("Request Pin")
                    // The listener hears of the request even when a PIN was given. For example,
                    // "0000" is sent automatically, while "" or "  " leaves entry to the user.
                    mPairListener.onRequestPin()


                    if (mPairingPin.isNotBlank()) {
                        BluetoothUtils.setPin(selectedDevice!!, mPairingPin)
                    }
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED == action) {
                // A missing extra yields ERROR, which matches none of the handled transitions.
                val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)
                val oldState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR)
                SdkLogUtils.d("State changed from $oldState to $state")
                // Only BONDING to BONDED counts as success; BONDING (a refused or failed pairing) or
                // BONDED to NONE counts as failure; other transitions are logged and leave the
                // attempt open.
                if (state == BluetoothDevice.BOND_BONDED && oldState == BluetoothDevice.BOND_BONDING) {
                    onPairDone(true, false)
                } else if (state == BluetoothDevice.BOND_NONE && (oldState == BluetoothDevice.BOND_BONDED || oldState == BluetoothDevice.BOND_BONDING)) {
                    onPairDone(false, false)
                }
            }
        }
    }
}
