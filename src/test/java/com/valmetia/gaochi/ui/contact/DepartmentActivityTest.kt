/*
 * Exercises DepartmentActivity, which lists a department's members followed by its sub-departments
 * and keeps a breadcrumb list above them. open() builds the activity from department_id and
 * department_name extras. shown() joins member names and then department labels, each in adapter
 * order, and crumbs() reads the breadcrumb RecyclerView. Tapping a sub-department is expected to
 * push a crumb and reload the list and title, and tapping an earlier crumb to pop back to it.
 */
package com.valmetia.gaochi.ui.contact

import android.Manifest
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.valmetia.gaochi.OfficeStandIn
import com.valmetia.gaochi.R
import com.valmetia.gaochi.idleUntil
import com.valmetia.gaochi.model.DataProvider
import com.valmetia.gaochi.model.viewmodel.ContactViewModel
import com.valmetia.gaochi.model.viewmodel.factory.ViewModelFactory
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The drill-down a department of the directory tree opens. */
@RunWith(RobolectricTestRunner::class)
class DepartmentActivityTest {
    @get:Rule
    val standIn = StandInRule()

    private fun open(id: String, name: String): DepartmentActivity {
        val intent = Intent(standIn.app, DepartmentActivity::class.java).putExtra("department_id", id).putExtra("department_name", name)
        return Robolectric.buildActivity(DepartmentActivity::class.java, intent).setup().get()
    }

    private fun DepartmentActivity.list() = findViewById<RecyclerView>(R.id.recycler_department)
    private fun DepartmentActivity.crumbs() = standIn.texts(findViewById(R.id.recycler_department_nav), R.id.tv_department_name)
    /**
     * The two text lists are concatenated, so members always come before sub-departments in the
     * result.
     */
    private fun DepartmentActivity.shown() = standIn.texts(list(), R.id.tv_username) + standIn.texts(list(), R.id.tv_department_name)

    @Test
    fun drillsIntoASubDepartmentAndBackThroughTheBreadcrumb() {
        val screen = open("3", "技术部")
        // The breadcrumb and the list load separately, so the test waits for both.
        idleUntil { screen.crumbs().isNotEmpty() && screen.shown().isNotEmpty() }
        assertEquals(listOf("技术部"), screen.crumbs())
        assertEquals(listOf("吴婷", "梁爽", "研发一组 (6)", "研发二组 (5)"), screen.shown())

        // The label includes the member count, so the row is matched by the full string.
        standIn.row(screen.list(), R.id.tv_department_name, "研发一组 (6)").performClick()
        idleUntil { "张伟" in screen.shown() }
        assertEquals(listOf("技术部", "研发一组"), screen.crumbs())
        // The title follows the deepest crumb.
        assertEquals("研发一组", screen.mTitle!!.title)
        assertEquals(listOf("张伟", "徐明", "孙丽", "马超", "林峰", "郑凯"), screen.shown())

        standIn.row(screen.findViewById(R.id.recycler_department_nav), R.id.tv_department_name, "技术部").performClick()
        idleUntil { "梁爽" in screen.shown() }
        assertEquals(listOf("技术部"), screen.crumbs())
        assertEquals("技术部", screen.mTitle!!.title)
    }

    @Test
    fun offlineTheCacheShowsTheDepartmentAndACallIsQueuedOnce() {
        // Loading once online fills the local cache that the offline screen reads later.
        val model = ViewModelFactory.create(ContactViewModel::class.java)
        model.doRefresh()
        idleUntil { model.contactList.value != null }
        // the app starts again without a network: the directory comes from the cache
        OfficeStandIn.freshProcess()
        standIn.offline()
        ViewModelFactory.create(ContactViewModel::class.java).doRefresh()
        standIn.idle()

        // Department "2" is shown from the cache only: one member and two sub-departments.
        val screen = open("2", "行政部")
        standIn.idle()
        assertEquals(listOf("行政部"), screen.crumbs())
        assertEquals(listOf("杨磊", "人事科 (2)", "后勤科 (3)"), screen.shown())

        shadowOf(standIn.app).grantPermissions(Manifest.permission.CALL_PHONE)
        // Calling the same person twice starts two call intents, but recent_call is a set of ids,
        // so it still holds the id once.
        repeat(2) {
            standIn.row(screen.list(), R.id.tv_username, "杨磊").findViewById<View>(R.id.iv_call).performClick()
            standIn.confirm(screen.supportFragmentManager)
            assertEquals("tel:13800000106", shadowOf(screen).nextStartedActivity.dataString)
        }
        assertEquals(setOf("106"), DataProvider.getStringSet("recent_call"))
    }
}
