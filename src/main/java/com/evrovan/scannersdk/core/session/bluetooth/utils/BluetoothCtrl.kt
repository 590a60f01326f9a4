package com.evrovan.scannersdk.core.session.bluetooth.utils

import android.bluetooth.BluetoothDevice

/**
 * 选中的设备(The selected device), connected when the service is given none.
 */
object BluetoothCtrl {
    var selectedBluetoothDevice: BluetoothDevice? = null
}
