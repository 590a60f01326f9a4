package com.evrovan.scannersdk.core.scannercommand.layout.ui.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

/**
 * 确认对话框(A message with an OK button)
 */
class DialogOK(private val mContext: Context, private val mMessage: String, private val mListener: DialogInterface.OnClickListener?) {
    fun show() {
        AlertDialog.Builder(mContext)
            .setMessage(mMessage)
            .setPositiveButton(android.R.string.ok, mListener)
            .setOnCancelListener { mListener?.onClick(it, DialogInterface.BUTTON_POSITIVE) }
            .show()
    }
}
