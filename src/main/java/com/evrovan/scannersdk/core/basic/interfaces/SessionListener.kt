package com.evrovan.scannersdk.core.basic.interfaces

/**
 * 会话监听(Session listener)
 */
interface SessionListener {
    fun onSessionReady(session: IConnectSession)

    fun onSessionStartTimeOut(session: IConnectSession)
}
