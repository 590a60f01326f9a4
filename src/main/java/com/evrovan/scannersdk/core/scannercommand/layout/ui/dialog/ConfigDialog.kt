package com.evrovan.scannersdk.core.scannercommand.layout.ui.dialog

import android.app.AlertDialog
import android.content.Context

import com.evrovan.scannersdk.core.basic.interfaces.IConnectSession
import com.evrovan.scannersdk.core.scannercommand.command.basic.ScannerConfigCommand

/**
 * 配置对话框(Config dialog): shows what the config command read back from the scanner.
 */
class ConfigDialog(private val mContext: Context, private val mSession: IConnectSession, private val mCommand: ScannerConfigCommand) {
    fun show() {
        AlertDialog.Builder(mContext)
            .setTitle(mCommand.displayName)
            .setMessage(mCommand.configInputs)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
