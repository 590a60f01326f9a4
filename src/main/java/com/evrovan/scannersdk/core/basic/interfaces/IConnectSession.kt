package com.evrovan.scannersdk.core.basic.interfaces

import com.evrovan.scannersdk.core.basic.connect.BaseCommController

/**
 * 数据连接接口(Data connection interface)
 */
interface IConnectSession {
    val commController: BaseCommController

    fun sendData(data: String)
}
