package com.evrovan.scannersdk.support.utils

import android.content.Context

/**
 * 资源工具(Resource utilities)
 */
object ResourceUtils {
    /**
     * 按名称取字符串(A string resource by its name); null when there is none.
     */
    fun getString(context: Context, name: String): String? {
        val id = context.resources.getIdentifier(name, "string", context.packageName)
        return if (id == 0) null else context.getString(id)
    }
}
