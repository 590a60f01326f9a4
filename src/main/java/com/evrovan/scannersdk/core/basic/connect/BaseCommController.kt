package com.evrovan.scannersdk.core.basic.connect

import android.os.Handler
import android.os.Looper

import com.evrovan.scannersdk.core.basic.interfaces.CommunicateListener

/**
 * 通讯控制器(Communication controller): takes the connection's events on any thread and relays them
 * to the session's CommunicateListener on the main thread.
 */
open class BaseCommController {
    var communicateListener: CommunicateListener? = null

    private val mHandler = Handler(Looper.getMainLooper())

    val dataProcessUnit = DataProcessUnit { data -> communicateListener?.onDataReceived(data) }

    private fun relay(event: (CommunicateListener) -> Unit) {
        mHandler.post { communicateListener?.let(event) }
    }

    fun onConnected() {
        mHandler.post {
            dataProcessUnit.reset()
            communicateListener?.onConnected()
        }
    }

    fun onConnectFailed(message: String) = relay { it.onConnectFailure(message) }

    fun onDisconnected() = relay { it.onDisconnected() }

    fun onRawDeviceDataReceived(data: Byte) {
        mHandler.post {
            communicateListener?.onRawDataReceived(data)
            dataProcessUnit.process(data)
        }
    }

    fun onRawDataReceiveError(error: String, tips: String) = relay { it.onRawDataReceiveError(error, tips) }

    fun onCommandResponse(command: String?, data: String) = relay { it.onCommandCallback(command, data) }

    fun onCommandNoResponse(command: String) = relay { it.onCommandNoResponse(command) }

    /**
     * 释放(Release): pending events are dropped and the listener let go.
     */
    fun dispose() {
        mHandler.removeCallbacksAndMessages(null)
        communicateListener = null
    }
}
