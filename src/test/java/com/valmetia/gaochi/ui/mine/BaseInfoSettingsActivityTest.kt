/*
 * Checks BaseInfoSettingsActivity for user 101. An avatar picked from the gallery or taken with
 * the camera must be uploaded, end up in user("101")["pic"] and match UserLiveData. The name and
 * about rows must open their screens. pickAvatar reaches the photo dialog, and Robolectric's
 * receiveResult feeds the picked or captured image back to the activity.
 */
package com.valmetia.gaochi.ui.mine

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.valmetia.gaochi.OfficeStandIn
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.core.DirContext
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.ui.about.AboutActivity
import com.valmetia.gaochi.OfficeStandIn.base
import com.valmetia.gaochi.idleUntil
import com.valmetia.gaochi.OfficeStandIn.login
import com.valmetia.gaochi.OfficeStandIn.user
import com.valmetia.gaochi.withText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BaseInfoSettingsActivityTest {

    /**
     * Runs after each test, failed or not.
     */
    @After
    fun logOut() = OfficeStandIn.leave()

    private fun pickAvatar(activity: BaseInfoSettingsActivity, item: String) {
        activity.findViewById<View>(R.id.lml_modify_avatar).performClick()
        // The dialog appears under the tag photo only after the looper runs, so the test waits for
        // it.
        idleUntil { activity.supportFragmentManager.findFragmentByTag("photo") != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag("photo") as DialogFragment
        dialog.dialog!!.window!!.decorView.withText(item)!!.performClick()
    }

    @Test
    fun avatarFromTheGalleryOrTheCameraIsUploadedAndKeptByTheServer() {
        login("zhangwei")
        val activity = OfficeStandIn.launch(BaseInfoSettingsActivity::class.java)
        assertEquals("张伟", activity.findViewById<TextView>(R.id.tv_username).text)

        pickAvatar(activity, "从相册中选")
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT to 101, pick.intent.action to pick.requestCode)
        // Three bytes are enough for the upload. The file is placed in the app cache so its file
        // Uri can be returned as the pick.
        val picked = File(RuntimeEnvironment.getApplication().cacheDir, "me.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        idleUntil { user("101")["pic"].asString.endsWith("me.png") }
        // The first upload is stored as 1_ followed by the picked file name.
        assertEquals("$base/uploads/files/1_me.png", user("101")["pic"].asString)
        assertEquals(user("101")["pic"].asString, UserLiveData.get().value!!.pic)

        pickAvatar(activity, "拍照")
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE to 100, camera.intent.action to camera.requestCode)
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // No camera runs, so the test writes the file named by EXTRA_OUTPUT into the image
        // directory, as a camera would.
        File(DirContext.getImageDir(), output.lastPathSegment!!).writeBytes(byteArrayOf(4, 5))
        // The camera result carries no data; the image is the output file itself.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        idleUntil { user("101")["pic"].asString.startsWith("$base/uploads/files/2_") }

        // a reload (a new login) brings the camera's avatar back
        login("zhangwei", fresh = false)
        assertTrue(UserLiveData.get().value!!.pic.startsWith("$base/uploads/files/2_"))
    }

    @Test
    fun opensTheNameAndAboutScreens() {
        login("zhangwei")
        val activity = OfficeStandIn.launch(BaseInfoSettingsActivity::class.java)
        activity.findViewById<View>(R.id.lml_modify_username).performClick()
        val name = shadowOf(activity).nextStartedActivityForResult
        // The name screen is started for a result with request code 0.
        assertEquals(ModifyUsernameActivity::class.java.name to 0, name.intent.component!!.className to name.requestCode)
        activity.findViewById<View>(R.id.lml_about).performClick()
        assertEquals(AboutActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
