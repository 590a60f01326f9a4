/*
 * Opens a Bluetooth RFCOMM connection on its own thread and keeps it open while a separate reader
 * thread consumes incoming data. startDevice rejects unbonded devices, connects a socket, retries
 * through a reflective createRfcommSocket call if the first connect throws, and stores the streams
 * and packet sizes in fields inherited from ConnectThread. run passes those streams to a
 * BluetoothSppDataReceiveThread, reports onConnected, then polls every 500 ms until the reader or
 * the socket stops, and finally calls dispose. dispose stops the reader, closes the streams and
 * the socket, and reports onDisconnected to the same BaseCommController that receives all
 * connection events.
 */
package com.evrovan.scannersdk.core.session.bluetooth.connect.spp

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log

import cn.jimex.applibrary.common.utils.SdkUtils
import cn.jimex.fms.support.utils.SdkLogUtils

import com.evrovan.scannersdk.core.basic.connect.BaseCommController
import com.evrovan.scannersdk.core.basic.connect.ConnectThread

import java.io.IOException
import java.util.UUID

/**
 *
 * Bluetooth connect thread
 */
class BluetoothSppConnectThread(context: Context, device: BluetoothDevice, commController: BaseCommController) : ConnectThread(context, commController) {

    companion object {
        var address: String? = null
    }

    /**
     * Set in run and cleared in dispose, so it is null both before a connection and after
     * teardown.
     */
    private var mDataReceiveThread: BluetoothSppDataReceiveThread? = null

    private val MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    private val TAG = "BTSppConnectThread"
    protected var mBluetoothDevice: BluetoothDevice? = null
    protected var mBluetoothSocket: BluetoothSocket? = null

    init {
        this.mBluetoothDevice = device
    }

    /**
     * Returns true only when a socket is connected and both streams are obtained; on false the
     * controller has already been told why, so run simply returns.
     */
    private fun startDevice(): Boolean {
        // This message goes to the controller directly, without the "[GS]" prefix added by
        // sendConnectionFailedMessage.
        if (mBluetoothDevice!!.bondState == BluetoothDevice.BOND_NONE) {
            mCommController.onConnectFailed("Device is not paired yet")
            return false
        }

        try {
            // init socket
            mBluetoothSocket = mBluetoothDevice!!.createRfcommSocketToServiceRecord(MY_UUID)
        } catch (e: IOException) {
            e.printStackTrace()
            sendConnectionFailedMessage("Socket init failed ${SdkUtils.getErrorMessage(e)}")
            return false
        }

        // If this first connect throws, the socket is closed and replaced by the fallback socket
        // below.
        try {
            // connect
            mBluetoothSocket!!.connect()
        } catch (connectError: IOException) {
            connectError.printStackTrace()
            try {
                // close
                mBluetoothSocket?.close()
            } catch (closeError: Exception) {
                closeError.printStackTrace()
            }

            try {
                // try fallback
                SdkLogUtils.e("trying fallback...")
                // Looks up createRfcommSocket(int) by reflection and calls it with 1; a missing
                // method or a failed invoke falls into the same catch as a failed connect.
                mBluetoothSocket =
                    mBluetoothDevice!!.javaClass.getMethod("createRfcommSocket", Int::class.java)
                        .invoke(
                            mBluetoothDevice,
                            1
                        ) as BluetoothSocket
                mBluetoothSocket!!.connect()
            } catch (fallbackError: Exception) {
                fallbackError.printStackTrace()
                sendConnectionFailedMessage("Connection failed ${SdkUtils.getErrorMessage(fallbackError)}")
                try {
                    mBluetoothSocket!!.close()
                    mBluetoothSocket = null
                } catch (closeError: IOException) {
                    closeError.printStackTrace()
                    sendConnectionFailedMessage("Socket close failed")
                }
                return false
            }
        }

        // get input stream
        try {
            mInputStream = mBluetoothSocket!!.inputStream
            mMaxReceivePacketSize = mBluetoothSocket!!.maxReceivePacketSize
        } catch (error: IOException) {
            error.printStackTrace()
            sendConnectionFailedMessage("Get input stream failed")
            // dispose also calls onDisconnected, so on this path the controller receives
            // onConnectFailed followed by onDisconnected.
            dispose()
            return false
        }

        // get output stream
        try {
            mOutputStream = mBluetoothSocket!!.outputStream
            mMaxTransmitPacketSize = mBluetoothSocket!!.maxTransmitPacketSize
        } catch (error: Exception) {
            sendConnectionFailedMessage("Get output stream failed")
            dispose()
            return false
        }
        return true
    }

    override fun run() {
        if (!startDevice()) {
            return
        }

        // Create data receive thread
        mDataReceiveThread =
            BluetoothSppDataReceiveThread(mInputStream, mOutputStream, mCommController)
        // Reader is started before onConnected is reported.
        mDataReceiveThread!!.start()

        mCommController.onConnected()

        // Exits when the reader is null, no longer alive or flagged stopped, or when the socket
        // reports it is no longer connected; an interrupted sleep is only logged, so the loop
        // continues.
        while (true) {
            if (mDataReceiveThread == null || !mDataReceiveThread!!.isAlive || mDataReceiveThread!!.isStop) {
                break
            }
            if (mBluetoothSocket != null && !mBluetoothSocket!!.isConnected) {
                break
            }
            // wait
            try {
                sleep(500)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        dispose()
    }

    /**
     * Teardown runs in order: reader, input, output, socket. Errors closing the streams are
     * ignored; only a socket close failure returns false and skips onDisconnected.
     */
    override fun dispose(): Boolean {
        // stop reading thread
        try {
            // Setting the flag is checked by the reader only between reads; the short sleep gives
            // it a chance to leave its loop before it is interrupted.
            mDataReceiveThread?.isStop = true
            sleep(10)
            if (mDataReceiveThread != null) {
                // force stop
                if (mDataReceiveThread!!.isAlive) {
                    mDataReceiveThread!!.interrupt()
                }
                mDataReceiveThread = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            if (mInputStream != null) {
                mInputStream?.close()
                mInputStream = null
            }
        } catch (e: Exception) {
        }

        try {
            if (mOutputStream != null) {
                // Flushed before closing so buffered output is written first.
                mOutputStream?.flush()
                mOutputStream?.close()
                mOutputStream = null
            }
        } catch (e: Exception) {
        }

        try {
            mBluetoothSocket?.close()
        } catch (e: Exception) {
            Log.e(TAG, "close() of connect socket failed", e)
            return false
        }
        mCommController.onDisconnected()
        return true
    }

    /**
     * Prefixes "[GS]", e.g. "Get input stream failed" reaches the controller as "[GS]Get input
     * stream failed".
     */
    private fun sendConnectionFailedMessage(errorMessage: String) {
        mCommController.onConnectFailed("[GS]$errorMessage")
    }
}
