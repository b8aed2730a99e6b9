/*
 * Checks ContactFragment, hosted in a bare AppCompatActivity, together with DepartmentListActivity
 * and DepartmentContactActivity. Lists load asynchronously, so each step polls with idleUntil
 * until rows appear. Rows are then read through the rule's rows and texts helpers, which first lay
 * the RecyclerView out at a fixed size. Navigation is checked through the next Intent recorded by
 * the activity shadow, by comparing its component class and string extras. The call flow confirms
 * the AlertDialog and then inspects the stored recent_call set.
 */
package com.valmetia.gaochi.ui.contact

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.valmetia.gaochi.R
import com.valmetia.gaochi.idleUntil
import com.valmetia.gaochi.model.Contact
import com.valmetia.gaochi.model.DataProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The older directory (department chips and recent calls) and the department list and members it opens. */
@RunWith(RobolectricTestRunner::class)
class ContactFragmentTest {
    @get:Rule
    val standIn = StandInRule()

    /**
     * Chips are direct children of the LinearLayout, read in child order, so no RecyclerView
     * layout pass is needed.
     */
    private fun LinearLayout.names() = (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.tv_team_name).text.toString() }

    @Test
    fun chipsOpenTheDepartmentListOrADepartmentsMembers() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = ContactFragment()
        // commitNow attaches the fragment synchronously, so requireView is valid on the next line.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val people = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        idleUntil { standIn.rows(people).isNotEmpty() }
        assertEquals(listOf("徐明", "吴婷", "黄强"), standIn.texts(people, R.id.tv_username))
        val top = fragment.requireView().findViewById<LinearLayout>(R.id.ll_departments_top)
        // The top row holds the organisation chip followed by three departments, and the fourth
        // department goes to the bottom row.
        assertEquals(listOf("组织架构", "总经理办公室", "行政部", "技术部"), top.names())
        assertEquals(listOf("财务部"), fragment.requireView().findViewById<LinearLayout>(R.id.ll_departments_bottom).names())
        // Once loaded, the fragment sends a broadcast with action refresh_finish, which the
        // application shadow records.
        assertTrue(shadowOf(standIn.app).broadcastIntents.any { it.action == "refresh_finish" })

        // Child 0, the organisation chip, opens the department list. Child 2, the second
        // department, opens its members with department_id "2".
        top.getChildAt(0).performClick()
        assertEquals(DepartmentListActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
        top.getChildAt(2).performClick()
        val members = shadowOf(host).nextStartedActivity
        assertEquals(DepartmentContactActivity::class.java.name to "2", members.component!!.className to members.getStringExtra("department_id"))
    }

    @Test
    fun departmentListOpensMembersWhoOpenTheCardOrAreCalled() {
        val list = Robolectric.buildActivity(DepartmentListActivity::class.java).setup().get()
        val departments = list.findViewById<RecyclerView>(R.id.recycler_view)
        idleUntil { standIn.rows(departments).isNotEmpty() }
        // Each department row shows its name with a member count in parentheses. The row at index
        // 2 carries id "3".
        assertEquals(listOf("总经理办公室 (3)", "行政部 (1)", "技术部 (2)", "财务部 (3)"), standIn.texts(departments, R.id.tv_team_name))
        standIn.rows(departments)[2].performClick()
        val opened = shadowOf(list).nextStartedActivity
        assertEquals("3" to "技术部", opened.getStringExtra("department_id") to opened.getStringExtra("department_name"))

        // The recorded intent is reused to build the members screen, so the screen receives
        // exactly the extras the list sent.
        val screen = Robolectric.buildActivity(DepartmentContactActivity::class.java, opened).setup().get()
        val members = screen.findViewById<RecyclerView>(R.id.recycler_view)
        idleUntil { standIn.rows(members).isNotEmpty() }
        assertEquals(listOf("吴婷", "梁爽"), standIn.texts(members, R.id.tv_username))
        standIn.rows(members)[1].performClick()
        assertEquals("梁爽", Gson().fromJson(shadowOf(screen).nextStartedActivity.getStringExtra("contact"), Contact::class.java).name)

        // The network is cut before the call, so the call is queued locally, and recent_call ends
        // up holding the first member's id.
        standIn.offline()
        shadowOf(standIn.app).grantPermissions(Manifest.permission.CALL_PHONE)
        standIn.rows(members)[0].findViewById<View>(R.id.iv_call).performClick()
        standIn.confirm(screen.supportFragmentManager)
        assertEquals(Intent.ACTION_CALL, shadowOf(screen).nextStartedActivity.action)
        assertEquals(setOf("110"), DataProvider.getStringSet("recent_call"))
    }

    @Test
    fun aDepartmentWithoutMembersSaysSo() {
        // Department "9" has no members, so the state view switches to its empty view and shows
        // the empty message.
        val intent = Intent(standIn.app, DepartmentContactActivity::class.java).putExtra("department_id", "9").putExtra("department_name", "空部门")
        val screen = Robolectric.buildActivity(DepartmentContactActivity::class.java, intent).setup().get()
        idleUntil { screen.stateView.emptyView != null }
        assertEquals("暂无联系人", screen.stateView.emptyView!!.findViewById<TextView>(R.id.tv_empty_msg).text.toString())
    }
}
