/*
 * Tracks the BluetoothConnectService reached through its binder, storing it on connect and
 * stopping and clearing it on disconnect. isRunning reports false when no service is held or when
 * the call throws.
 */
package com.evrovan.scannersdk.core.session.bluetooth.service

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

class BluetoothServiceConnection : ServiceConnection {

    private var service: BluetoothConnectService? = null

    fun isRunning(): Boolean {
        try {
            if (service != null) {
                return service!!.isRunning()
            }
        } catch (e: Exception) {
        }
        return false
    }

    fun getService(): BluetoothConnectService? {
        return service

    }

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        // The cast requires the binder to come from BluetoothConnectService in this same process.
        val binder = service as BluetoothConnectService.BluetoothConnectServiceBinder
        this.service = binder.getService()
    }

    override fun onServiceDisconnected(name: ComponentName) {
        service!!.stopService()
        service = null
    }
}
