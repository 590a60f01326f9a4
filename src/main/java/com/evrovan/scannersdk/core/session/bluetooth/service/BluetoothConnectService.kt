/*
 * Runs as an Android bound service that starts a background thread to connect to a Bluetooth
 * device. Clients bind, get the service through the binder, and call setCommController before
 * connectDevice, because connectDevice passes the controller to the new thread with a non-null
 * assertion. connectDevice first disconnects any live thread and waits briefly for it to end, then
 * picks an SPP or LE thread from the stored device type and the device's own type. onDestroy
 * disposes the controller and then stops the service.
 */
package com.evrovan.scannersdk.core.session.bluetooth.service

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log

import com.evrovan.scannersdk.core.basic.connect.BaseCommController
import com.evrovan.scannersdk.core.basic.connect.ConnectThread
import com.evrovan.scannersdk.core.basic.service.BasicService
import com.evrovan.scannersdk.core.pref.BluetoothReferences
import com.evrovan.scannersdk.core.session.bluetooth.connect.ble.BluetoothLeConnectThread
import com.evrovan.scannersdk.core.session.bluetooth.connect.spp.BluetoothSppConnectThread
import com.evrovan.scannersdk.core.session.bluetooth.utils.BluetoothCtrl

class BluetoothConnectService : BasicService() {

    /**
     * One binder instance is returned to every client that binds, so each one reaches this same
     * service object.
     */
    private val myBinder = BluetoothConnectServiceBinder()

    override fun onBind(intent: Intent): IBinder? {
        return myBinder
    }

    inner class BluetoothConnectServiceBinder : Binder() {
        // Return instance of the service
        fun getService(): BluetoothConnectService {
            return this@BluetoothConnectService
        }
    }

    /**
     * The controller is handed to every connect thread started afterwards and is disposed in
     * onDestroy.
     */
    fun setCommController(commController: BaseCommController) {
        this.mCommController = commController
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        mCommController?.dispose()
        this.stopService()
        this.stopSelf()
        super.onDestroy()
    }

    /**
     * Returns true once a thread is started; a null argument falls back to
     * BluetoothCtrl.selectedBluetoothDevice, which must then be set.
     */
    fun connectDevice(device: BluetoothDevice? = null): Boolean {
        Log.d("BLE_DEBUG", "Connect to device")
        // Wait up to one second for the previous connection thread to finish
        if (mConnectThread != null && mConnectThread!!.isAlive()) {
            disconnect()
            // Polls every 100 ms and gives up after just over one second; the new thread is then
            // started even if the old one is still alive.
            var startTime = System.currentTimeMillis()
            while (mConnectThread!!.isAlive()) {
                Thread.sleep(100)
                if (System.currentTimeMillis() - startTime > 1000) {
                    Log.d("BLE_DEBUG", "Disconnect Timeout")
                    break
                }
            }
        }
        val btDevice = device ?: BluetoothCtrl.selectedBluetoothDevice!!
        val bleFlag = btDevice.type == BluetoothDevice.DEVICE_TYPE_LE
        if (btDevice != null) {
            // SPP is chosen only when the stored type is 2L and the device is not LE-only; for
            // example, a classic device with stored type 1L still gets the LE thread.
            if (BluetoothReferences.selectedBluetoothDeviceType == 2L && !bleFlag) {
                mConnectThread = BluetoothSppConnectThread(this, btDevice, mCommController!!)
            } else {
                mConnectThread = BluetoothLeConnectThread(this, btDevice, mCommController!!)
            }
            // A daemon thread does not keep the process alive on its own.
            mConnectThread?.setDaemon(true)
            mConnectThread?.start()
            return true
        }
        return false

    }

    override fun onUnbind(intent: Intent): Boolean {
        return super.onUnbind(intent)
    }

}
