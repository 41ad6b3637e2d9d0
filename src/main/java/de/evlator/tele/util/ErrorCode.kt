/*
 * Maps numeric error codes to localized message strings, read through the context that
 * ContextProvider.anyContext supplies. Each listed code, plus ERROR_CODE_NONE, has its own string
 * resource. Any other value gets the unknown-error text.
 */
package de.evlator.tele.util

import de.evlator.tele.app.ContextProvider
import de.jalvevia.R

object ErrorCode {
    const val ERROR_CODE_NONE = -1

    /**
     * Each name repeats its hex value padded to eight digits. For example, 0x1001 is 4097 in
     * decimal.
     */
    const val ERROR_CODE_00001001 = 0x1001
    const val ERROR_CODE_00001002 = 0x1002
    const val ERROR_CODE_00001003 = 0x1003
    const val ERROR_CODE_00001004 = 0x1004
    const val ERROR_CODE_00001005 = 0x1005
    const val ERROR_CODE_00001006 = 0x1006

    @JvmStatic
    fun toString(errorCode: Int): String {
        val context = ContextProvider.anyContext

        return when (errorCode) {
            ERROR_CODE_NONE -> context.getString(R.string.error_code_none)

            ERROR_CODE_00001001 -> context.getString(R.string.error_code_00001001)
            ERROR_CODE_00001002 -> context.getString(R.string.error_code_00001002)
            ERROR_CODE_00001003 -> context.getString(R.string.error_code_00001003)
            ERROR_CODE_00001004 -> context.getString(R.string.error_code_00001004)
            ERROR_CODE_00001005 -> context.getString(R.string.error_code_00001005)
            ERROR_CODE_00001006 -> context.getString(R.string.error_code_00001006)

            else -> context.getString(R.string.error_code_unknown)
        }
    }
}
