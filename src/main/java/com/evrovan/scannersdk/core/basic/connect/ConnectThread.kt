package com.evrovan.scannersdk.core.basic.connect

import android.content.Context

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * 连接线程(Connection thread): opens the link to one device and reports to mCommController.
 */
abstract class ConnectThread(protected val mContext: Context, protected val mCommController: BaseCommController) : Thread() {
    protected var mInputStream: InputStream? = null
    protected var mOutputStream: OutputStream? = null
    protected var mMaxReceivePacketSize = 0
    protected var mMaxTransmitPacketSize = 0

    /**
     * 发送数据到设备(Sends data to the device); false when there is no link.
     */
    open fun sendData(data: ByteArray): Boolean {
        val outputStream = mOutputStream ?: return false
        return try {
            outputStream.write(data)
            outputStream.flush()
            true
        } catch (e: IOException) {
            mCommController.onRawDataReceiveError(e.message ?: e.toString(), "sendData")
            false
        }
    }

    abstract fun dispose(): Boolean
}
