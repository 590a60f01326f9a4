/*
 * Reads the stream on its own thread in chunks of up to 1024 bytes and forwards each byte, except
 * carriage returns, one at a time to BaseCommController.onRawDeviceDataReceived. The loop ends
 * when isStop is set by the connect thread, by end of stream, or after an exception, which is
 * reported through onRawDataReceiveError.
 */
package com.evrovan.scannersdk.core.session.bluetooth.connect.spp

import cn.jimex.applibrary.common.utils.SdkUtils
import cn.jimex.fms.support.utils.SdkLogUtils

import com.evrovan.scannersdk.core.basic.connect.BaseCommController

import java.io.InputStream
import java.io.OutputStream

/**
 *
 * Bluetooth SPP data receive thread
 */

class BluetoothSppDataReceiveThread(
    inputStream: InputStream?,
    outputStream: OutputStream?,
    baseInterface: BaseCommController
) : Thread() {
    private val TAG = "GSBluetoothInputStream"
    private var mInputStream: InputStream? = null
    private var mOutputStream: OutputStream? = null
    private var commController: BaseCommController = baseInterface

    /**
     * Volatile so a stop request from the connect thread is seen by the reading loop.
     */
    @Volatile
    var isStop: Boolean = false

    init {
        mInputStream = inputStream
        mOutputStream = outputStream
    }

    override fun run() {
        readResult()
    }

    private fun readResult() {
        try {
            // read data
            val bytesToRead = 1024
            val readBuffer = ByteArray(bytesToRead)
            while (!isStop) {
                // Blocks until data arrives; returns the count read, or -1 at end of stream.
                val numberBytes = mInputStream!!.read(readBuffer)
                if (numberBytes > -1) {
                    // For a read returning 3 bytes 'A', '\r', 'B', only 'A' and 'B' are forwarded;
                    // a read of 0 forwards nothing and reads again.
                    for (i in 0 until numberBytes) {
                        // skip carriage returns
                        if (readBuffer[i] == '\r'.code.toByte()) {
                            continue
                        }
                        commController.onRawDeviceDataReceived(readBuffer[i])
                    }
                } else {
                    // End of stream ends the loop; the connect thread's poll then sees isStop and
                    // disposes.
                    isStop = true
                }
            }
        } catch (ioe: Exception) {
            // Any exception, including a null input stream, ends the thread after one error
            // report.
            SdkLogUtils.e("read failed" + ioe.message, TAG)
            commController.onRawDataReceiveError(
                SdkUtils.getErrorMessage(ioe),
                "BluetoothSppDataReceiveThread"
            )
            ioe.printStackTrace()
            isStop = true
        }
    }

    override fun interrupt() {
        try {
            super.interrupt()
            // The flag is set after interrupting, so the loop also exits once a pending read
            // returns.
            isStop = true
        } catch (e: Exception) {
        }
    }
}
