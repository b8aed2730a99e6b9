package com.common.ktx

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Checks runtime permissions and asks for the missing ones. Made in a property initialiser, so
 * it only keeps the host until run(). The host forwards onRequestPermissionsResult to it;
 * a permission refused with "don't ask again" (no rationale to show) calls onNeverAskAgain,
 * another refusal onDenied.
 */
class PermissionHelper private constructor(private val activity: Activity?, private val fragment: Fragment?) {

    private var permissions: Array<out String> = emptyArray()
    private var onSuccess: (() -> Unit)? = null
    private var onDenied: (() -> Unit)? = null
    private var onNeverAskAgain: (() -> Unit)? = null

    companion object {
        /**
         * Results with any other request code are ignored, so the host may forward every result
         * here.
         */
        private const val REQUEST_CODE = 0x5E1F

        @JvmStatic
        fun with(activity: Activity) = PermissionHelper(activity, null)

        @JvmStatic
        fun with(fragment: Fragment) = PermissionHelper(null, fragment)
    }

    /**
     * A fragment host must be attached, because requireActivity throws otherwise.
     */
    private val host: Activity get() = activity ?: fragment!!.requireActivity()

    fun check(vararg permissions: String): PermissionHelper {
        this.permissions = permissions
        return this
    }

    fun onSuccess(callback: () -> Unit): PermissionHelper {
        onSuccess = callback
        return this
    }

    fun onDenied(callback: () -> Unit): PermissionHelper {
        onDenied = callback
        return this
    }

    fun onNeverAskAgain(callback: () -> Unit): PermissionHelper {
        onNeverAskAgain = callback
        return this
    }

    /** Calls onSuccess at once if all are granted, else asks for the missing ones. */
    fun run() {
        // Only the missing permissions are requested. An empty check() list counts as all granted.
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(host, it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()
        when {
            missing.isEmpty() -> onSuccess?.invoke()
            // Requested through the fragment, so that the result arrives in the fragment's
            // onRequestPermissionsResult.
            fragment != null -> fragment.requestPermissions(missing, REQUEST_CODE)
            else -> ActivityCompat.requestPermissions(host, missing, REQUEST_CODE)
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An empty permissions array comes from an interrupted request and is ignored.
        if (requestCode != REQUEST_CODE || permissions.isEmpty()) return
        // A missing grant result counts as refused.
        val refused = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
        when {
            refused.isEmpty() -> onSuccess?.invoke()
            // No rationale after a refusal means it won't be asked again. One such permission
            // outweighs any ordinary refusals.
            refused.any { !ActivityCompat.shouldShowRequestPermissionRationale(host, it) } -> onNeverAskAgain?.invoke()
            else -> onDenied?.invoke()
        }
    }

    /** Drops the callbacks, so a result arriving after the host is gone calls nothing. */
    fun unsubscribe() {
        onSuccess = null
        onDenied = null
        onNeverAskAgain = null
    }
}
