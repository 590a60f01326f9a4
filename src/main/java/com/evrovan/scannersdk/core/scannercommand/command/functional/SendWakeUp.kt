/*
 * Defines a scanner command whose display name comes from the gs_wake_up string resource and whose
 * command text is the shared companion value for both the M500 and M300 variants.
 */
package com.evrovan.scannersdk.core.scannercommand.command.functional

import android.content.Context

import com.evrovan.scannersdk.core.scannercommand.command.basic.ScannerCommand
import com.evrovan.scannersdk.support.utils.ResourceUtils

/**
 * 软件唤醒激光.(Software Wake-up Laser)
 */
class SendWakeUp(context: Context) : ScannerCommand(context) {
    override fun init() {
        displayName = ResourceUtils.getString(mContext, "gs_wake_up")
    }

    override fun initM500() {
        commandText = command
    }

    override fun initM300() {
        commandText = command
    }

    companion object {
        /**
         * 数据的文本
         */
        var command = "{1008}"
            /**
             * Callers can read this text but only this class can reassign it.
             */
            private set
    }
}
