package com.evrovan.scannersdk.core.scannercommand.commandcontrol.sender

import android.app.AlertDialog
import android.content.Context

import com.evrovan.scannersdk.core.basic.interfaces.IConnectSession
import com.evrovan.scannersdk.core.scannercommand.command.basic.ScannerCommand
import com.evrovan.scannersdk.core.scannercommand.command.functional.SendWakeUp
import com.evrovan.scannersdk.core.scannercommand.commandcontrol.CommandController

/**
 * 指令列表发送器(Command list sender): a dialog of the commands of one group; a pick is sent and
 * its reply read.
 */
class CommandListSender(private val mContext: Context, private val mController: CommandController, private val mGroup: Int) {
    var connectSession: IConnectSession? = null
    var listName: String? = null
    var isShowCommand = false

    /**
     * 组 0 为功能指令(Group 0 holds the functional commands)
     */
    private fun commands(): List<ScannerCommand> = if (mGroup == 0) listOf(SendWakeUp(mContext)) else emptyList()

    fun showListDialog() {
        val commands = commands()
        val names = commands.map { if (isShowCommand) "${it.displayName}\n${it.commandText}" else it.displayName }
        AlertDialog.Builder(mContext)
            .setTitle(listName)
            .setItems(names.toTypedArray()) { _, which ->
                val command = commands[which]
                mController.startCommandListeners(mContext, command, 2)
                connectSession!!.sendData(command.commandText)
            }
            .show()
    }
}
