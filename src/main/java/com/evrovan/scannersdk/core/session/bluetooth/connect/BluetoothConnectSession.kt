package com.evrovan.scannersdk.core.session.bluetooth.connect

import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import com.evrovan.scannersdk.core.basic.connect.BaseCommController
import com.evrovan.scannersdk.core.basic.consts.SdkReceiveConfig
import com.evrovan.scannersdk.core.basic.interfaces.CommunicateListener
import com.evrovan.scannersdk.core.basic.interfaces.IConnectSession
import com.evrovan.scannersdk.core.basic.interfaces.SessionListener
import com.evrovan.scannersdk.core.pref.BluetoothReferences
import com.evrovan.scannersdk.core.session.bluetooth.service.BluetoothConnectService
import com.evrovan.scannersdk.core.session.bluetooth.service.BluetoothServiceConnection
import com.evrovan.scannersdk.core.session.bluetooth.utils.BluetoothCtrl

/**
 * 蓝牙连接会话(Bluetooth connect session): binds BluetoothConnectService and connects one device
 * through it, SPP for a classic device and GATT for an LE one.
 */
class BluetoothConnectSession(private val mContext: Context) : IConnectSession {
    override val commController = BaseCommController()

    private val mServiceConnection = BluetoothServiceConnection()
    private var mSessionListener: SessionListener? = null
    private var mDevice: BluetoothDevice? = null
    private var mIsBound = false

    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mServiceConnection.onServiceConnected(name, service)
            mServiceConnection.getService()?.setCommController(commController)
            mSessionListener?.onSessionReady(this@BluetoothConnectSession)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mServiceConnection.onServiceDisconnected(name)
        }
    }

    fun setSessionListener(listener: SessionListener) {
        mSessionListener = listener
    }

    fun setConnectListener(listener: CommunicateListener) {
        commController.communicateListener = listener
    }

    fun startSession() {
        mIsBound = mContext.bindService(Intent(mContext, BluetoothConnectService::class.java), mConnection, Context.BIND_AUTO_CREATE)
        if (!mIsBound) {
            mSessionListener?.onSessionStartTimeOut(this)
        }
    }

    fun setBluetoothDeviceToConnect(device: BluetoothDevice) {
        mDevice = device
        BluetoothCtrl.selectedBluetoothDevice = device
        BluetoothReferences.selectedBluetoothDeviceType = if (device.type == BluetoothDevice.DEVICE_TYPE_LE) 1L else 2L
    }

    fun connect(): Boolean {
        return mServiceConnection.getService()?.connectDevice(mDevice) ?: false
    }

    override fun sendData(data: String) {
        mServiceConnection.getService()?.sendData(data.toByteArray(SdkReceiveConfig.charset))
    }

    fun endSession() {
        mServiceConnection.getService()?.disconnect()
        if (mIsBound) {
            mIsBound = false
            mContext.unbindService(mConnection)
        }
    }
}
