package com.evrovan.scannersdk.core.basic.interfaces

/**
 * 配对结果监听(Pairing result listener)
 */
interface BluetoothPairListener {
    fun onRequestPin()

    fun onPairSuccess(isBle: Boolean)

    fun onFailure(message: String)
}
