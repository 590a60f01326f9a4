package com.evrovan.scannersdk.core.session.bluetooth.connect.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context

import cn.jimex.fms.support.utils.SdkLogUtils

import com.evrovan.scannersdk.core.basic.connect.BaseCommController
import com.evrovan.scannersdk.core.basic.connect.ConnectThread

import java.util.UUID
import java.util.concurrent.CountDownLatch

/**
 * BLE connect thread: connects over GATT, turns on the notifying characteristic and hands each
 * notified byte to the controller; sendData writes the writable characteristic. The thread lives
 * until dispose.
 */
@SuppressLint("MissingPermission")
class BluetoothLeConnectThread(context: Context, device: BluetoothDevice, commController: BaseCommController) : ConnectThread(context, commController) {

    private val TAG = "BTLeConnectThread"
    private val CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    private val mBluetoothDevice = device
    private var mBluetoothGatt: BluetoothGatt? = null
    private var mWriteCharacteristic: BluetoothGattCharacteristic? = null
    private var mIsConnected = false
    private val mClosed = CountDownLatch(1)

    private val mGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            SdkLogUtils.d("GATT state $newState, status $status", TAG)
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (mIsConnected) {
                    mCommController.onDisconnected()
                } else {
                    mCommController.onConnectFailed("[GS]GATT connection failed, status $status")
                }
                dispose()
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            var notifyCharacteristic: BluetoothGattCharacteristic? = null
            for (service in gatt.services) {
                for (characteristic in service.characteristics) {
                    val properties = characteristic.properties
                    if (notifyCharacteristic == null && properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
                        notifyCharacteristic = characteristic
                    }
                    if (mWriteCharacteristic == null && properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                        mWriteCharacteristic = characteristic
                    }
                }
            }
            if (status != BluetoothGatt.GATT_SUCCESS || notifyCharacteristic == null) {
                mCommController.onConnectFailed("[GS]No notifying characteristic, status $status")
                dispose()
                return
            }
            gatt.setCharacteristicNotification(notifyCharacteristic, true)
            notifyCharacteristic.getDescriptor(CLIENT_CONFIG_UUID)?.let { descriptor ->
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(descriptor)
            }
            mIsConnected = true
            mCommController.onConnected()
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            for (data in characteristic.value ?: return) {
                mCommController.onRawDeviceDataReceived(data)
            }
        }
    }

    override fun run() {
        mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback)
        try {
            mClosed.await()
        } catch (e: InterruptedException) {
            SdkLogUtils.e("interrupted", TAG)
        }
    }

    override fun sendData(data: ByteArray): Boolean {
        val gatt = mBluetoothGatt ?: return false
        val characteristic = mWriteCharacteristic ?: return false
        characteristic.value = data
        return gatt.writeCharacteristic(characteristic)
    }

    override fun dispose(): Boolean {
        // The field is cleared first, so a disconnect callback from inside disconnect() finds no
        // GATT to close again.
        val gatt = mBluetoothGatt
        mBluetoothGatt = null
        gatt?.disconnect()
        gatt?.close()
        mClosed.countDown()
        return true
    }
}
