package com.evrovan.scannersdk.core.basic.consts

import java.nio.charset.Charset

/**
 * 接收数据的字符编码(Charset of the received data); code 2 is UTF-8, any other one byte a character.
 */
object SdkReceiveConfig {
    var currentCharsetCode = 0

    val charset: Charset
        get() = if (currentCharsetCode == 2) Charsets.UTF_8 else Charsets.ISO_8859_1
}
