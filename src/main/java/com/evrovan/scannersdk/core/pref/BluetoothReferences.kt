package com.evrovan.scannersdk.core.pref

/**
 * 选中设备的类型(Type of the selected device): 2 is a classic (SPP) device, 1 an LE one.
 */
object BluetoothReferences {
    var selectedBluetoothDeviceType = 2L
}
