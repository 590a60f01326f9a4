package com.evrovan.scannersdk.core.basic.interfaces.dataprocess

/**
 * 读取指令的数据监听(Data listener of a read command)
 */
interface OnReadDataListener {
    fun Read(data: String)
}
