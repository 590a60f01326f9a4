package com.evrovan.scannersdk.core.basic.interfaces

/**
 * 连接与数据监听(Connection and data listener); called on the main thread.
 */
interface CommunicateListener {
    fun onConnected()

    fun onConnectFailure(message: String)

    fun onDisconnected()

    fun onDataReceived(data: String)

    fun onRawDataReceived(data: Byte)

    fun onRawDataReceiveError(error: String, tips: String)

    fun onCommandCallback(command: String?, data: String)

    fun onCommandNoResponse(command: String)

    fun onBatteryDataReceived(voltage: String, percent: String)
}
