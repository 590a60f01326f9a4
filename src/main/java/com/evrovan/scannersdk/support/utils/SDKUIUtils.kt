package com.evrovan.scannersdk.support.utils

import android.view.WindowManager

/**
 * 界面工具(UI utilities)
 */
object SDKUIUtils {
    /**
     * 对话框窗口类型(Window type of the SDK's dialogs): an ordinary application window.
     */
    fun getDialogType(): Int = WindowManager.LayoutParams.TYPE_APPLICATION
}
