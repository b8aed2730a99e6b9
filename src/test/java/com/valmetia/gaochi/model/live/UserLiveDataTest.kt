/*
 * Verifies that setting UserLiveData's value stores the user under login_user in DataProvider. It
 * then checks that an in-place edit reaches storage through updateLocal, and that setting null
 * logs out and leaves nothing for a later load. newLoad builds a separate instance through the
 * private constructor by reflection, which mimics the next app start.
 */
package com.valmetia.gaochi.model.live

import com.valmetia.gaochi.model.DataProvider
import com.valmetia.gaochi.model.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserLiveDataTest {

    /** What the next app start does: a new UserLiveData loads the stored user. */
    private fun newLoad(): UserLiveData =
        UserLiveData::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()

    @Test
    fun loggedInUserIsKeptAcrossALoadUntilLogout() {
        val user = User("7", "2", "3", "A007", "", "张三", "13800000007", "高驰", "办公室", "主任", "tok-7", 1, "http://127.0.0.1")
        UserLiveData.get().value = user
        assertTrue(UserLiveData.isLogin())
        assertEquals(user, DataProvider.getModel("login_user", User::class.java))
        assertEquals(user, newLoad().value)

        // a change made in place (ModifyUsernameActivity) is stored by updateLocal
        UserLiveData.get().value!!.name = "张三丰"
        // The name was changed on the held object without setting a new value. The reload below
        // checks that this call is what writes the change to storage.
        UserLiveData.get().updateLocal()
        assertEquals("张三丰", newLoad().value!!.name)

        UserLiveData.get().value = null
        assertFalse(UserLiveData.isLogin())
        assertNull(newLoad().value)
    }
}
