package com.evrovan.scannersdk.core.basic.interfaces.dataprocess

/**
 * 配置指令的数据监听(Data listener of a config command)
 */
interface OnConfigDataListener {
    fun ConfigData(data: String)
}
