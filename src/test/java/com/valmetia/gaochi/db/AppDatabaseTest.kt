/*
 * Checks the offline fallbacks of the contact screens. Before each test the tables are emptied,
 * the network type is set to NETWORK_NO, a user built with "7" is logged in, and three contacts in
 * departments 1 and 2 are stored. Search must find the stored contacts by keyword and report an
 * error for a further page. The contact list must rebuild the department tree and return the
 * recent contacts next to all contacts.
 */
package com.valmetia.gaochi.db

import android.os.Looper
import com.valmetia.gaochi.model.ContactEntry
import com.valmetia.gaochi.model.DepartmentEntry
import com.valmetia.gaochi.model.NetworkType
import com.valmetia.gaochi.model.RecentContactEntry
import com.valmetia.gaochi.model.User
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.model.viewmodel.ContactViewModel
import com.valmetia.gaochi.model.viewmodel.SearchViewModel
import com.valmetia.gaochi.receiver.NetWorkMonitorManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The contact screens fall back to these tables when there is no network.
 */
@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {

    /**
     * Only the id, name, phone and department id vary, and every other field is fixed.
     */
    private fun contact(id: String, name: String, phone: String, departmentId: String) =
        ContactEntry(id, "", name, phone, null, "职员", "http://127.0.0.1", "办公室", departmentId)

    /**
     * This reuses contact's fields in a RecentContactEntry. The last argument is the same "7" the
     * logged-in User is built with. For example, id 4 gives phone 13800000004.
     */
    private fun recent(id: String) = contact(id, "联系人$id", "1380000000$id", "2").run {
        RecentContactEntry(id, time, name, phone, pic, position, http, departmen, departmentid, "7")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun offlineAndLoggedIn() {
        // Tables persist in the database singleton, so each test clears them first.
        AppDatabase.instance.clearAllTables()
        // NETWORK_NO makes the view models read from the tables instead of the network.
        NetWorkMonitorManager.getNetworkTypeData().value = NetworkType.NETWORK_NO
        UserLiveData.get().value = User("7", "2", "3", "A007", "", "张三", null, "高驰", "办公室", "主任", "tok-7", 1, null)
        AppDatabase.instance.contactDao.insertContacts(
            listOf(contact("1", "张三", "13800000001", "1"), contact("2", "李四", "13800000002", "2"), contact("3", "王张明", "13800000003", "2"))
        )
    }

    @Test
    fun offlineSearchFindsStoredContactsByKeyword() {
        val search = SearchViewModel()
        search.setKeywords("张")
        idle()
        // The ids are sorted because the query order is not asserted. Contacts 1 and 3 have the
        // keyword in their names, and contact 2 does not.
        assertEquals(listOf("1", "3"), search.data.value!!.second.map { it.id }.sorted())
        // the query also matches a whole phone number; a second page has nothing offline
        assertEquals(listOf("2"), AppDatabase.instance.contactDao.queryContactByKeywords("13800000002").map { it.id })
        // Loading a further page offline yields an error pair whose first value is 2.
        search.load()
        idle()
        assertEquals(2 to "暂无网络", search.error.value)
    }

    @Test
    fun offlineContactListRebuildsDepartmentsAndShowsTheRecentContacts() {
        val db = AppDatabase.instance
        // The last argument "1" places department 2 under department 1, as the children check
        // below confirms.
        db.departmentDao.insertDepartments(listOf(DepartmentEntry("1", "总部", 3, 3, "0"), DepartmentEntry("2", "办公室", 2, 2, "1")))
        // writing a contact again replaces its stored entry
        for (id in listOf("4", "5", "4")) {
            db.recentContactDao.insertContacts(listOf(recent(id)))
        }
        val model = ContactViewModel()
        model.doRefresh()
        idle()
        val list = model.contactList.value!!
        // Only the top-level department appears in the list itself.
        assertEquals(listOf("1"), list.department!!.map { it.id })
        assertEquals(listOf("2"), list.department!![0].children!!.map { it.id })
        assertEquals(listOf("4", "5"), list.user!!.map { it.id }.sorted())
        // user_all holds all three stored contacts, while user holds only the two recent ones.
        assertEquals(3, list.user_all!!.size)
    }
}
