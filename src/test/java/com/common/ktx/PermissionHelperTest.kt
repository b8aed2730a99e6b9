/*
 * Drives PermissionHelper against a Robolectric activity asking for CALL_PHONE and CAMERA. When
 * both are granted it succeeds without a request; otherwise only the missing permissions are
 * requested, and each answer picks one callback.
 */
package com.common.ktx

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PermissionHelperTest {

    /**
     * Built fresh for each test, since JUnit creates a new instance per test method.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val log = ArrayList<String>()
    private val helper = PermissionHelper.with(activity)
        .check(Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA)
        .onSuccess { log += "success" }.onDenied { log += "denied" }.onNeverAskAgain { log += "never" }

    @Test
    fun grantedPermissionsSucceedAtOnce() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA)
        helper.run()
        assertEquals(listOf("success"), log)
        // No permission request was made.
        assertEquals(null, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun missingPermissionsAreRequestedAndTheAnswerPicksTheCallback() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        helper.run()
        val request = shadowOf(activity).lastRequestedPermission
        // CAMERA is already granted, so only CALL_PHONE is requested.
        assertEquals(listOf(Manifest.permission.CALL_PHONE), request.requestedPermissions.toList())
        val code = request.requestCode
        val perms = arrayOf(Manifest.permission.CALL_PHONE)
        // A foreign request code adds nothing to the log.
        helper.onRequestPermissionsResult(code + 1, perms, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // A denial with no rationale to show counts as never ask again.
        helper.onRequestPermissionsResult(code, perms, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true)
        // With a rationale showing, the same denial counts as a plain denial.
        helper.onRequestPermissionsResult(code, perms, intArrayOf(PackageManager.PERMISSION_DENIED))
        helper.onRequestPermissionsResult(code, perms, intArrayOf(PackageManager.PERMISSION_GRANTED))
        helper.unsubscribe()
        // After unsubscribe, a grant adds no second success.
        helper.onRequestPermissionsResult(code, perms, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf("never", "denied", "success"), log)
    }
}
