/*
 * Tests NewContactFragment, whose ll_departments container gets a single RecyclerView child
 * holding a department tree and the recent-call people. tree() attaches the fragment to the lazily
 * built host, waits for that child and returns it. Expand and collapse change which department
 * rows exist, and taps start DepartmentActivity or the business card. A confirmed call is expected
 * to make a later refresh reorder the people. The other tests check that the online load fills
 * Room, and that an offline refresh, or one made while the fragment is detached, redraws from it.
 */
package com.valmetia.gaochi.ui.contact

import android.Manifest
import android.content.Intent
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.valmetia.gaochi.R
import com.valmetia.gaochi.idleUntil
import com.valmetia.gaochi.model.Contact
import com.valmetia.gaochi.model.viewmodel.ContactViewModel
import com.valmetia.gaochi.model.viewmodel.factory.ViewModelFactory
import com.valmetia.gaochi.db.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The company directory, the fourth tab of the main screen. */
@RunWith(RobolectricTestRunner::class)
class NewContactFragmentTest {
    @get:Rule
    val standIn = StandInRule()

    /**
     * Field initializers run before the rule's before(), so lazy delays building the activity
     * until a test first uses it, after login.
     */
    private val host by lazy { Robolectric.buildActivity(AppCompatActivity::class.java).setup().get() }
    private val fragment = NewContactFragment()

    private fun tree(): RecyclerView {
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val departments = fragment.requireView().findViewById<LinearLayout>(R.id.ll_departments)
        // The tree RecyclerView is added only once data arrives, so the wait is on the container's
        // child count.
        idleUntil { departments.childCount > 0 }
        return departments.getChildAt(0) as RecyclerView
    }

    /**
     * Listed in tree order, with each parent before its sub-departments. A parent's count includes
     * its sub-departments: 行政部 (6) is 2 in 人事科 plus 3 in 后勤科 plus its own 1 member, and 技术部 (13)
     * is 6 plus 5 plus its own 2.
     */
    private val all = listOf("总经理办公室 (3)", "行政部 (6)", "人事科 (2)", "后勤科 (3)", "技术部 (13)", "研发一组 (6)", "研发二组 (5)", "财务部 (3)")

    private fun departments(tree: RecyclerView) = standIn.texts(tree, R.id.tv_department_name)

    @Test
    fun treeExpandsCollapsesOpensADepartmentAndReportsACall() {
        val tree = tree()
        assertEquals(all, departments(tree))
        // the people are the user's recent calls, newest first
        assertEquals(listOf("徐明", "吴婷", "黄强"), standIn.texts(tree, R.id.tv_username))

        val admin = standIn.row(tree, R.id.tv_department_name, "行政部 (6)")
        // Collapsing 行政部 removes its two sub-department rows, leaving six; the second tap restores
        // all eight.
        admin.findViewById<android.view.View>(R.id.iv_expand_hint).performClick()
        assertEquals(listOf("总经理办公室 (3)", "行政部 (6)", "技术部 (13)", "研发一组 (6)", "研发二组 (5)", "财务部 (3)"), departments(tree))
        admin.findViewById<android.view.View>(R.id.iv_expand_hint).performClick()
        assertEquals(8, departments(tree).size)

        // Tapping the name starts DepartmentActivity with the bare name, without the count.
        standIn.row(tree, R.id.tv_department_name, "技术部 (13)").findViewById<android.view.View>(R.id.tv_department_name).performClick()
        val opened = shadowOf(host).nextStartedActivity
        assertEquals(DepartmentActivity::class.java.name, opened.component!!.className)
        assertEquals("3" to "技术部", opened.getStringExtra("department_id") to opened.getStringExtra("department_name"))

        standIn.row(tree, R.id.tv_username, "吴婷").performClick()
        assertEquals("110", Gson().fromJson(shadowOf(host).nextStartedActivity.getStringExtra("contact"), Contact::class.java).id)

        shadowOf(standIn.app).grantPermissions(Manifest.permission.CALL_PHONE)
        standIn.row(tree, R.id.tv_username, "黄强").findViewById<android.view.View>(R.id.iv_call).performClick()
        // The call dialog is shown in the fragment's child FragmentManager, not the activity's.
        standIn.confirm(fragment.childFragmentManager)
        val call = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_CALL to "tel:13800000108", call.action to call.dataString)
        // the server records the call and the quiet refresh puts the person first
        idleUntil { standIn.texts(fragment.requireView().findViewById<LinearLayout>(R.id.ll_departments).getChildAt(0) as RecyclerView, R.id.tv_username).firstOrNull() == "黄强" }
    }

    @Test
    fun offlineTheTreeComesFromTheCacheTheOnlineLoadFilled() {
        tree()
        // After one online load, Room holds 8 departments and 24 contacts, which the offline
        // refresh draws from.
        assertEquals(8, AppDatabase.instance.departmentDao.queryAllDepartment().size)
        assertEquals(24, AppDatabase.instance.contactDao.queryAllContactUser().size)
        standIn.offline()
        fragment.refresh()
        standIn.idle()
        val tree = fragment.requireView().findViewById<LinearLayout>(R.id.ll_departments).getChildAt(0) as RecyclerView
        // The offline tree matches the online one; the people are compared as a set, so their
        // order is not checked.
        assertEquals(all, departments(tree))
        // the cache gives the recent calls it stored
        assertEquals(setOf("徐明", "吴婷", "黄强"), standIn.texts(tree, R.id.tv_username).toSet())
    }

    @Test
    fun aListArrivingWhileAnotherTabShowsIsDrawnForTheTabsReturn() {
        tree()
        // the main screen replaces the tab's fragment by another's
        host.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        standIn.offline()
        // This refresh completes while the fragment has no view. When the fragment is re-added,
        // its new view must draw the list the shared ContactViewModel already holds: the three
        // recent people.
        ViewModelFactory.create(ContactViewModel::class.java).doRefresh()
        standIn.idle()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val tree = fragment.requireView().findViewById<LinearLayout>(R.id.ll_departments).getChildAt(0) as RecyclerView
        assertEquals(3, standIn.texts(tree, R.id.tv_username).size)
    }
}
