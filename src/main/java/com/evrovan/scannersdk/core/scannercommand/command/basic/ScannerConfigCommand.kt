package com.evrovan.scannersdk.core.scannercommand.command.basic

import android.content.Context

/**
 * 配置指令(Config command): keeps what the scanner read back for it.
 */
open class ScannerConfigCommand(context: Context) : ScannerCommand(context) {
    var configInputs = ""

    open fun configCommandInputs(inputs: String) {
        configInputs = inputs
    }
}
