// Stand-in for the scanner SDK's outside utility library (cn.jimex), which no registry serves:
// only the call that the SDK files make.
package cn.jimex.applibrary.common.utils

object SdkUtils {
    fun getErrorMessage(e: Throwable): String = e.message ?: e.javaClass.simpleName
}
