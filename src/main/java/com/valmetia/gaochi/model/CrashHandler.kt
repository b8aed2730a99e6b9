/*
 * Writes crash details to a log file when the crash-reporting library starts handling a crash. The
 * file goes in the temporary directory and is named after the current time in milliseconds. Crash
 * type, message and stack go on one line, and a null message or stack is left out. Failures while
 * writing or closing are swallowed, and no extra data goes back to the reporter.
 */
package com.valmetia.gaochi.model

import com.tencent.bugly.crashreport.CrashReport
import com.valmetia.gaochi.app.core.DirContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Collections

class CrashHandler : CrashReport.CrashHandleCallback() {

    override fun onCrashHandleStart(crashType: Int, errorType: String?, errorMessage: String?, errorStack: String?): MutableMap<String, String> {
        val crashLog = File(DirContext.getTmpDir(), "${System.currentTimeMillis()}.log")
        // A file that already has the same millisecond name is replaced rather than appended to.
        if (crashLog.exists()) crashLog.delete()

        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(crashLog)
            fos.write("crashType:$crashType   ".toByteArray())
            if (errorMessage != null) {
                fos.write("   errorMessage: $errorMessage".toByteArray())
            }
            if (errorStack != null) {
                fos.write("   errorStack: $errorStack".toByteArray())
            }
            fos.flush()
        } catch (e: Exception) {
        } finally {
            try {
                fos?.close()
            } catch (n: IOException) {
            }
        }
        // No extra key-value pairs are attached to the crash report.
        return Collections.emptyMap()
    }
}
