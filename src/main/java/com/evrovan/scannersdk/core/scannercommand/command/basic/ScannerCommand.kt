package com.evrovan.scannersdk.core.scannercommand.command.basic

import android.content.Context

/**
 * 扫描器指令(Scanner command): its shown name and the text sent to the scanner, set by the
 * init methods that the constructor runs.
 */
open class ScannerCommand(protected val mContext: Context) {
    var displayName: String? = null

    var commandText = ""

    init {
        init()
        initM500()
        initM300()
    }

    open fun init() {}

    open fun initM500() {}

    open fun initM300() {}
}
