package com.evrovan.scannersdk.core.basic.service

import android.app.Service

import com.evrovan.scannersdk.core.basic.connect.BaseCommController
import com.evrovan.scannersdk.core.basic.connect.ConnectThread

/**
 * 连接服务基类(Base connection service): holds the controller and the running connection thread.
 */
abstract class BasicService : Service() {
    protected var mCommController: BaseCommController? = null
    protected var mConnectThread: ConnectThread? = null

    fun isRunning(): Boolean = mConnectThread?.isAlive == true

    fun sendData(data: ByteArray): Boolean = mConnectThread?.sendData(data) ?: false

    fun disconnect() {
        mConnectThread?.dispose()
    }

    fun stopService() {
        disconnect()
        mConnectThread = null
    }
}
