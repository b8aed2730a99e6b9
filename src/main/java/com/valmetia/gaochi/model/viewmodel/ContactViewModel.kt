/*
 * Loads the current user's contact directory (a department tree, recent contacts and all contacts)
 * into LiveData. It reads from the network when a network type is reported and is not NETWORK_NO,
 * and from the local database otherwise. A successful network result is also written to the
 * database, so a later offline load can rebuild the same list. Reading contactList while it holds
 * no value starts a load. refreshDepartment fills a separate LiveData with one department's
 * children and users; offline, it searches the already loaded contact list, so that list must be
 * present first.
 */
package com.valmetia.gaochi.model.viewmodel

import android.log.L

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.valmetia.gaochi.db.AppDatabase
import com.valmetia.gaochi.model.Contact
import com.valmetia.gaochi.model.ContactList
import com.valmetia.gaochi.model.Department
import com.valmetia.gaochi.model.NetworkType
import com.valmetia.gaochi.model.DepartmentEntry
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.DeferredCallback
import com.valmetia.gaochi.receiver.NetWorkMonitorManager

class ContactViewModel : ViewModel() {

    private val contactListData = MutableLiveData<ContactList>()
    val contactList: MutableLiveData<ContactList>
        get() {
            // Any read while the value is null calls doRefresh again, including after a failed
            // load has posted null.
            if (contactListData.value == null) {
                doRefresh()
            }
            return contactListData
        }

    private val departmentData = MutableLiveData<ContactList>()
    val department: MutableLiveData<ContactList>
        get() = departmentData

    fun refresh() {
        // The user LiveData must hold a value, or the !! throws. On failure null is posted, which
        // the getter treats as not loaded.
        DeferredCallback(ApiManager.api.contactList(UserLiveData.get().value!!.id))
            .kromise()
            .then {
                contactListData.postValue(it)
            }
            .fail {
                contactListData.postValue(null)
            }
    }

    fun getContactByUid(uid: String) {

    }

    fun doRefresh() {
        val uid = UserLiveData.get().value!!.id
        val networkType = NetWorkMonitorManager.getNetworkTypeData().value
        // A null network type, meaning none has been reported yet, is handled the same as no
        // network, so the cache is read.
        if (networkType == null || networkType == NetworkType.NETWORK_NO) { //获取网络
            val appDatabase = AppDatabase.instance
            val allDepartment = appDatabase.departmentDao.queryAllDepartment()
            // An empty department table counts as no cache, and null is posted even if contact
            // rows exist.
            if (allDepartment.isNotEmpty()) {
                val allContactEntry = appDatabase.contactDao.queryAllContactUser().map { contact -> contact.convertToContact() }
                val recentContacts = appDatabase.recentContactDao.queryAllContact().map { contact -> contact.convertToContact() }
                contactListData.postValue(ContactList(buildDepartment(allDepartment), recentContacts, allContactEntry))
            } else {
                contactListData.postValue(null)
            }
        } else {
            DeferredCallback(ApiManager.api.newContactList(uid)).kromise()
                .then {
                    // The result is posted before the database writes, so observers get it even if
                    // a write fails.
                    contactListData.postValue(it)
                    val appDatabase = AppDatabase.instance
                    if (!it.department.isNullOrEmpty()) {
                        appDatabase.departmentDao.insertDepartments(it.toDepartmentList())
                    }
                    if (!it.user.isNullOrEmpty()) {
                        // Recent contacts are stored together with the current uid.
                        appDatabase.recentContactDao.insertContacts(it.user!!.map { contact -> contact.convertToRecentEntry(uid) })
                    }
                    if (!it.user_all.isNullOrEmpty()) {
                        // Only this insert is guarded. An exception here is logged, and the tables
                        // written just before keep their rows.
                        try {
                            appDatabase.contactDao.insertContacts(it.user_all!!.map { contact -> contact.convertToEntry() })
                        } catch (e: Exception) {
                            L.d("", e.toString())
                        }
                    }
                }
                .fail {
                    // A failed request falls back to the same cache read as the offline branch.
                    val appDatabase = AppDatabase.instance
                    val allDepartment = appDatabase.departmentDao.queryAllDepartment()
                    if (allDepartment.isNotEmpty()) {
                        val allContactEntry = appDatabase.contactDao.queryAllContactUser().map { contact -> contact.convertToContact() }
                        val recentContacts = appDatabase.recentContactDao.queryAllContact().map { contact -> contact.convertToContact() }
                        contactListData.postValue(ContactList(buildDepartment(allDepartment), recentContacts, allContactEntry))
                    } else {
                        contactListData.postValue(null)
                    }
                }
        }
    }

    fun refreshDepartment(id: String) {
        if (NetWorkMonitorManager.isNetworkAvailable()) {
            DeferredCallback(ApiManager.api.newContactDepartment(id)).kromise().then {
                departmentData.postValue(it)
            }.fail {
                departmentData.postValue(null)
            }

        } else {
            // Offline, each root of the loaded tree is searched with findDepartment, so
            // contactList and its department list must be non-null. If more than one root yields a
            // match, one value is posted per match and the last one wins.
            contactListData.value!!.department!!.forEach { tmp ->
                val department = tmp.findDepartment(id)
                if (department != null) {
                    val childuser = mutableListOf<Contact>()
                    if (contactListData.value!!.user_all != null) {
                        contactListData.value!!.user_all!!.forEach { contact ->
                            if (contact.departmentid != null && contact.departmentid!!.split(",").contains(id)) {
                                childuser.add(contact)
                            }
                        }
                    }
                    // The ContactList shape is reused: the children go in the department slot, the
                    // matching users in the user slot, and user_all is null.
                    departmentData.postValue(ContactList(department.children, childuser, null))
                }
            }
        }
    }

    /**
     * Each department is appended to the children of every entry whose id equals its father; a
     * department with no such entry becomes a root. Rows A (no father) and B (father A) give roots
     * [A], with A.children [B]. Because the objects are shared, nesting deeper than one level
     * works in any row order. A department whose parent has null children is left out of both the
     * parent and the roots.
     */
    private fun buildDepartment(departments: List<DepartmentEntry>) : List<Department>{
        val originalList = departments.map { entry -> entry.convertToDepartment()}
        val updatedList = mutableListOf<Department>()
        originalList.forEach { oldItem ->
            var hasParent = false
            originalList.forEach { newItem ->
                if (newItem.id == oldItem.father) {
                    hasParent = true
                    if (newItem.children != null) {
                        (newItem.children as ArrayList).add(oldItem)
                    }
                }
            }
            if (!hasParent) {
                updatedList.add(oldItem)
            }
        }
        return updatedList
    }
}
