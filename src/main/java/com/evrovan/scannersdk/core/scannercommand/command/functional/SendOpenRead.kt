package com.evrovan.scannersdk.core.scannercommand.command.functional

/**
 * 打开读取(Open reading): sent after every command, so the scanner reads barcodes again.
 */
class SendOpenRead {
    companion object {
        /**
         * 数据的文本
         */
        var command = "{1001}"
            private set
    }
}
