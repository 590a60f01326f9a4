/*
 * Runs one scanner command exchange and its feedback. sendCommand resets the shared feedback state
 * and either opens a command-list dialog for ids 0..9 or passes the id to a CommandSender with a
 * type picked by range. startCommandListeners registers a config or read listener on the session's
 * data process unit, and the listener forwards each chunk to a myHandler that buffers text until
 * an end marker arrives. A 3-second timer then checks mCommandFeedback and mIsCommandFinish, which
 * are written from the listener, the handler and the timer thread. stopCommandListeners clears
 * both listeners, sends the open-read command and hides the progress dialog.
 */
package com.evrovan.scannersdk.core.scannercommand.commandcontrol

import android.app.ProgressDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log

import com.evrovan.scannersdk.core.basic.SdkContext
import com.evrovan.scannersdk.core.basic.interfaces.IConnectSession
import com.evrovan.scannersdk.core.basic.interfaces.dataprocess.OnConfigDataListener
import com.evrovan.scannersdk.core.basic.interfaces.dataprocess.OnReadDataListener
import com.evrovan.scannersdk.core.scannercommand.command.basic.ScannerCommand
import com.evrovan.scannersdk.core.scannercommand.command.basic.ScannerConfigCommand
import com.evrovan.scannersdk.core.scannercommand.command.functional.SendOpenRead
import com.evrovan.scannersdk.core.scannercommand.commandcontrol.sender.CommandListSender
import com.evrovan.scannersdk.core.scannercommand.commandcontrol.sender.CommandSender
import com.evrovan.scannersdk.core.scannercommand.layout.ui.dialog.ConfigDialog
import com.evrovan.scannersdk.core.scannercommand.layout.ui.dialog.DialogOK
import com.evrovan.scannersdk.support.utils.ResourceUtils
import com.evrovan.scannersdk.support.utils.SDKUIUtils

import java.util.Timer
import java.util.TimerTask

/**
 * 单个扫描器指令的收发控制器(Sending and receiving Controller of the Single Scanner Command)
 */
class CommandController(connector: IConnectSession) {
    /**
     * 对话框(Dialog box)
     */
    protected var mCommandProgressDialog: ProgressDialog? = null

    /**
     * 消息反馈(Message feedback)
     */
    protected var mCommandFeedback = ""

    /**
     * 消息反馈是否结束(Whether the message feedback is completed)
     */
    protected var mIsCommandFinish = false

    /**
     * 指令的计时器(Direction Timer)
     */
    private var commandTimer: Timer? = null

    /**
     * 监听指令读取成功(Listening instruction reads successfully)
     */
    private val COMMAND_LISTENING_MODE_READ = 10

    /**
     * 监听指令回读成功(Listening instruction read back success)
     */
    private val COMMAND_LISTENING_MODE_CONFIG = 20

    /**
     * 调试标记(debugging flags)
     */
    private val TAG = "GS-CommandController"

    /**
     * 数据连接接口(Data connection interface)
     */
    private val mConnectSession: IConnectSession

    /**
     * 显示指令列表(Displayed instruction list)
     *
     * @param context       context
     * @param commandGroup  command group
     * @param listName      list name
     * @param isShowCommand is show command in gs center
     * @see CommandController.sendCommand
     */
    private fun showCommandList(context: Context, commandGroup: Int, listName: String?, isShowCommand: Boolean) {
        // commandGroup is the raw id (0..9) from sendCommand; the list sender gets this controller
        // and the session before its dialog is shown.
        val commandListSender = CommandListSender(context, this, commandGroup)
        commandListSender.connectSession = mConnectSession
        commandListSender.listName = listName
        commandListSender.isShowCommand = isShowCommand
        commandListSender.showListDialog()
    }

    /**
     * 根据类别，选择发送指令
     * @param context       context
     * @param commandId     command id
     * @param listName      list name
     * @param isShowCommand is show command in gs center
     */
    fun sendCommand(context: Context, commandId: Int, listName: String = "", isShowCommand: Boolean = false) {
        // The value stays -1 only for ids outside every range below, such as 10 or 20000, and is
        // still passed to CommandSender.
        var type = -1
        //重置判断标记(Reset decision tag)
        mCommandFeedback = ""
        // Both markers are reset so feedback left from an earlier command cannot satisfy the next
        // timeout check.
        mIsCommandFinish = false
        // A pending 3-second check from the previous command is cancelled so it cannot fire during
        // this one.
        if (commandTimer != null) {
            commandTimer!!.cancel()
            commandTimer = null
        }
        // Examples: an id of 50 gives type 1, 500 gives type 2, and 5000 gives type 0.
        when (commandId) {
            in 0..9 -> showCommandList(context, commandId, listName, isShowCommand)
            in 11..100 -> type = 1
            in 101..1000 -> type = 2
            in 1001..10000 -> type = 0
            else -> {}
        }
        // List ids only open the dialog; returning here keeps them from also being sent as a
        // single command.
        if (commandId in 0..9) {
            return
        }
        val commandSender = CommandSender(context, this, type)
        commandSender.connectSession = mConnectSession
        commandSender.sendCommand(commandId)
    }

    /**
     * 发送指令等待框(Send instruction wait box)
     */
    private fun showCommandProcessDialog(context: Context) {
        // A new dialog is created on each call, and the field is overwritten with it.
        mCommandProgressDialog = ProgressDialog(context)
        mCommandProgressDialog!!.setMessage(ResourceUtils.getString(context, "gs_reading_scanner"))
        val window = mCommandProgressDialog?.window
        // The window type is set before show() so that it applies when the dialog appears.
        window!!.setType(SDKUIUtils.getDialogType())
        mCommandProgressDialog?.show()
    }

    /**
     * 启动扫描器指令反馈验证(Start the scanner command feedback validation)
     *
     * @param context context
     */
    private fun startCommandCheckTimer(context: Context) {
        // An existing timer is reused, so several pending checks can share it until it is
        // cancelled.
        if (commandTimer == null) {
            commandTimer = Timer()
        }

        //3秒后检查指令是否有反馈(Check after 3 seconds whether the command got a response)
        commandTimer!!.schedule(object : TimerTask() {
            override fun run() {
                // The check fails when nothing arrived at all, or when data arrived but no end
                // marker set mIsCommandFinish; for example, a partial "ABC" with no newline still
                // counts as no response.
                if ("" == mCommandFeedback || !mIsCommandFinish) {
                    if (SdkContext.isShowCommandNoResponseMsg) {
                        // The Timer thread has no Looper, so one is prepared before building the
                        // dialog. Looper.loop() then blocks this thread until the dialog is closed
                        // and quits that looper; the no-response callback below runs after it.
                        Looper.prepare()
                        val msg = ResourceUtils.getString(context, "gs_read_command_response_timeout")
                        DialogOK(context, msg!!) { _, _ -> Looper.myLooper()?.quitSafely() }.show()
                        // Listeners are stopped before loop() because loop() blocks this thread
                        // until the dialog quits the looper.
                        stopCommandListeners()
                        Looper.loop()
                    } else {
                        stopCommandListeners()
                    }
                    // Both branches reach this line; in the dialog branch it runs only after the
                    // user closes the dialog.
                    mConnectSession.commController.onCommandNoResponse("")
                }
            }
        }, 3000L)
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs it, so messages
     * run there; each listener registration creates a fresh instance, which starts with an empty
     * buffer and a cleared flag.
     */
    inner class myHandler(private val myContext: Context, private val command: ScannerCommand) : Handler() {
        /**
         * 数据末尾标志收到(The data end flag was received)
         */
        var isStopFlagReceived: Boolean = false

        /**
         * 文本缓存器(Text buffer)
         */
        private val mStringBuilder = StringBuilder()


        override fun handleMessage(msg: Message) {
            val type = msg.what
            val data = msg.obj.toString()
            if (type == COMMAND_LISTENING_MODE_READ) {
                // Only the first character is tested, so a chunk that begins with CR or LF ends
                // the response and the rest of that chunk is not buffered.
                if (data[0] == '\n' || data[0] == '\r') {
                    Log.d(TAG, "sendCommand sendCommand data-1")
                    //收取到空行
                    if (!isStopFlagReceived) {
                        val text = mStringBuilder.toString()
                        // The response is reported once with CRLF appended; later line-break
                        // chunks only set the flags again because isStopFlagReceived is already
                        // true.
                        mConnectSession.commController.onCommandResponse(command.displayName, text + "\r\n")
                        stopCommandListeners()
                    }
                    isStopFlagReceived = true
                    // Setting this lets the pending timer check pass without reporting a timeout.
                    mIsCommandFinish = true
                } else {
                    Log.d(TAG, "Received data：$data Char:" + data[0].code)
                    mStringBuilder.append(data)
                }
            } else if (type == COMMAND_LISTENING_MODE_CONFIG) {
                // The end marker must arrive as a chunk exactly equal to "}"; the buffered text
                // before it, without the brace, is what configCommandInputs receives.
                when (data) {
                    "}" -> { //结束标识(End the logo)
                        isStopFlagReceived = true
                        mIsCommandFinish = true
                        (command as ScannerConfigCommand).configCommandInputs(mStringBuilder.toString())
                        val configDialog = ConfigDialog(myContext, mConnectSession, command)
                        configDialog.show()
                        // Listeners are not stopped here; they stay registered until a later "\n"
                        // chunk arrives.
                        endTimer()
                    }

                    else -> {
                        mStringBuilder.append(data)
                        // A newline counts only after "}" has set the flag; it resets the flag and
                        // then stops the listeners.
                        if (isStopFlagReceived && data == "\n") {
                            isStopFlagReceived = false
                            stopCommandListeners()
                        }
                    }
                }
            }
        }

        private fun endTimer() {
            // 延迟执行(delayed execution)
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    commandTimer?.cancel()
                    commandTimer = null
                }
            }, 200L)
        }
    }

    /**
     * 启动指令结果监听(Start command result listener)
     * @param context context
     * @param command command
     */
    fun startCommandListeners(context: Context, command: ScannerCommand, commandType: Int) {
        // The mask dialog is shown before any listener is registered.
        if (SdkContext.isShowCommandSendingMask) {
            showCommandProcessDialog(context)
        }
        when (commandType) {
            // Type 0 feeds CONFIG messages and type 2 feeds READ messages; any other type
            // registers nothing, so mIsCommandFinish stays false and the timer always reports no
            // response after 3 seconds.
            0 -> {
                val handler = myHandler(context, command)
                mConnectSession.commController.dataProcessUnit
                        .setOnConfigListener(object : OnConfigDataListener {
                            override fun ConfigData(data: String) {
                                //记录指令收取(Direction record)
                                mCommandFeedback = data
                                handler.obtainMessage(COMMAND_LISTENING_MODE_CONFIG, data).sendToTarget()
                            }
                        })
            }

            2 -> {
                val handler = myHandler(context, command)
                mConnectSession.commController.dataProcessUnit
                        .setOnReadListener(object : OnReadDataListener {
                            override fun Read(data: String) {
                                //记录指令收取情况(Instruction record)
                                mCommandFeedback = data
                                handler.obtainMessage(COMMAND_LISTENING_MODE_READ, data).sendToTarget()
                            }
                        })
            }

            else -> {}
        }
        // Each call schedules its own 3-second check, after the listener is in place.
        startCommandCheckTimer(context)
    }

    /**
     * 停止接收指令，回收资源(Stop receiving instructions and recycling resources)
     */
    fun stopCommandListeners() {
        // Both listeners are cleared because the caller does not say which of them was registered.
        mConnectSession.commController.dataProcessUnit.setOnConfigListener(null)
        mConnectSession.commController.dataProcessUnit.setOnReadListener(null)
        // The open-read command is sent on every stop, including after a timeout.
        mConnectSession.sendData(SendOpenRead.command)
        //隐藏对话框(Hidden dialog)
        if (mCommandProgressDialog != null) {
            // The dialog is cancelled only while it is showing; a dialog that was never created or
            // is already closed is left alone.
            if (mCommandProgressDialog!!.isShowing) {
                mCommandProgressDialog!!.cancel()
            }
        }
    }

    /**
     * 初始化指令构造其
     *
     * @param connector 连接界面(connection interface)
     */
    init {
        // The session is fixed at construction and is shared with every sender and dialog this
        // controller creates.
        mConnectSession = connector
    }
}
