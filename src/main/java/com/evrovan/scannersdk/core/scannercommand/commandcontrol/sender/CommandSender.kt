package com.evrovan.scannersdk.core.scannercommand.commandcontrol.sender

import android.content.Context

import com.evrovan.scannersdk.core.basic.interfaces.IConnectSession
import com.evrovan.scannersdk.core.scannercommand.command.basic.ScannerCommand
import com.evrovan.scannersdk.core.scannercommand.command.basic.ScannerConfigCommand
import com.evrovan.scannersdk.core.scannercommand.commandcontrol.CommandController

/**
 * 单个指令发送器(Single command sender): sends "{commandId}" and listens for its reply.
 */
class CommandSender(private val mContext: Context, private val mController: CommandController, private val mType: Int) {
    var connectSession: IConnectSession? = null

    fun sendCommand(commandId: Int) {
        val command = if (mType == 0) ScannerConfigCommand(mContext) else ScannerCommand(mContext)
        command.displayName = commandId.toString()
        command.commandText = "{$commandId}"
        mController.startCommandListeners(mContext, command, mType)
        connectSession!!.sendData(command.commandText)
    }
}
