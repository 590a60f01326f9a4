/*
 * Provides bonding helpers for BluetoothDevice. createBond and setPin use the public API, while
 * removeBond, cancelPairingUserInput and cancelBondProcess invoke methods looked up by name
 * through reflection. Most helpers pass exceptions to the caller; cancelBondProcess logs them and
 * returns false. convertPinToBytes encodes a PIN as UTF-8 and accepts only 1 to 16 bytes.
 */
package com.evrovan.scannersdk.core.session.bluetooth.utils

import android.bluetooth.BluetoothDevice
import android.content.ContentValues
import android.util.Log

import cn.jimex.fms.support.utils.SdkLogUtils

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

object BluetoothUtils {
    /**
     * BluetoothPairCtl adds this action to its receiver's filter to catch pairing requests.
     */
    val PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST"
    @Throws(Exception::class)
    fun createBond(btDevice: BluetoothDevice): Boolean {
        val result = btDevice.createBond()
        SdkLogUtils.d("createBond Result:$result")
        return result
    }

    @Throws(Exception::class)
    fun removeBond(btDevice: BluetoothDevice): Boolean {
        // getMethod finds only public methods; a missing method raises NoSuchMethodException to
        // the caller, and the invoke result is cast to Boolean.
        val method = btDevice.javaClass.getMethod("removeBond")
        return method.invoke(btDevice) as Boolean
    }

    @Throws(Exception::class)
    fun setPin(device: BluetoothDevice, pin: String): Boolean {
        // An empty PIN or one over 16 bytes becomes null before it reaches setPin.
        return device.setPin(convertPinToBytes(pin))
    }

    @Throws(Exception::class)
    fun cancelPairingUserInput(btDevice: BluetoothDevice): Boolean {
        val m = btDevice.javaClass.getMethod("cancelPairingUserInput")
        return m.invoke(btDevice) as Boolean
    }

    /**
     * Any failure in the lookup or the call is logged, and the result stays false.
     */
    fun cancelBondProcess(btDevice: BluetoothDevice): Boolean {
        var result = false
        try {
            val m = btDevice.javaClass.getMethod("cancelBondProcess")
            result = m.invoke(btDevice) as Boolean
        } catch (e: SecurityException) {
            SdkLogUtils.e("Bluetooth>>cancelBondProcess:" + e.message)
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            SdkLogUtils.e("Bluetooth>>cancelBondProcess:" + e.message)
            e.printStackTrace()
        } catch (e: Exception) {
            SdkLogUtils.e("Bluetooth>>cancelBondProcess:" + e.message)
            e.printStackTrace()
        }

        return result
    }

    /**
     * For example, "1234" gives 4 bytes and is accepted, while 17 ASCII digits or "" give null.
     * Length counts bytes, not characters, so six 3-byte characters (18 bytes) are rejected.
     */
    fun convertPinToBytes(pin: String?): ByteArray? {
        if (pin == null) {
            return null
        }
        var pinBytes: ByteArray
        try {
            pinBytes = pin.toByteArray(charset("UTF-8"))
        } catch (uee: UnsupportedEncodingException) {
            Log.e(ContentValues.TAG, "UTF-8 not supported?!?")
            return null
        }

        if (pinBytes.size <= 0 || pinBytes.size > 16) {
            return null
        }
        return pinBytes
    }
}
