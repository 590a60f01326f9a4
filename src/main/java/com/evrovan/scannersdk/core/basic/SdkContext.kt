package com.evrovan.scannersdk.core.basic

/**
 * SDK 设置(SDK settings)
 */
object SdkContext {
    /**
     * 指令无响应时显示提示(Show a message when a command gets no response)
     */
    var isShowCommandNoResponseMsg = false

    /**
     * 发送指令时显示等待框(Show a wait box while a command is sent)
     */
    var isShowCommandSendingMask = false
}
