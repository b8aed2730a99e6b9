/*
 * Shows one contact as a business card with name, avatar, company, department, position and phone,
 * and offers three actions: copy the phone, call it, or save the person to the device address
 * book. The contact comes either from a Gson-parsed "contact" extra or from a "contact_id" matched
 * against the list that ContactViewModel emits. Both calling and saving go through one
 * PermissionHelper, whose results must be forwarded from onRequestPermissionsResult and which is
 * unsubscribed in onDestroy. Saving reads every device contact, matches on display name, then
 * either inserts a new raw contact or adds missing phone and company rows to the matched one.
 */
package com.valmetia.gaochi.ui.contact

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.ContentValues
import android.provider.ContactsContract
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.common.ktx.PermissionHelper
import com.common.widget.components.inject
import com.common.widget.round.RoundedImageView
import com.google.gson.Gson
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseActivity
import com.valmetia.gaochi.app.base.loadAvatar
import com.valmetia.gaochi.model.Contact
import com.valmetia.gaochi.model.ContactList
import com.valmetia.gaochi.model.DataProvider
import com.valmetia.gaochi.model.QueryContact
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.model.viewmodel.ContactViewModel
import com.valmetia.gaochi.model.viewmodel.factory.ViewModelFactory
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.VoidDeferredCallback
import com.valmetia.gaochi.receiver.NetWorkMonitorManager
import com.valmetia.gaochi.ui.blueTitle
import com.valmetia.gaochi.ui.callPhone
import com.valmetia.gaochi.ui.xtoast
import com.valmetia.gaochi.ui.contact.binder.UserInfoItemBinder
import com.valmetia.gaochi.ui.dialog.DialogFactory

class BusinessCardActivity : BaseActivity() {
    private val ivCall by inject<View>(R.id.iv_call)
    private val rivAvatar by inject<RoundedImageView>(R.id.riv_avatar)
    private val tvUsername by inject<TextView>(R.id.tv_username)
    private val tvCompanyName by inject<TextView>(R.id.tv_company_name)
    private val tvSaveToContact by inject<TextView>(R.id.tv_save_to_contact)
    private val tvCopy by inject<TextView>(R.id.tv_copy)
    private val contactViewModel by viewModels<ContactViewModel> { ViewModelFactory }
    /**
     * Created at construction and bound to this activity; it only sees grant results because
     * onRequestPermissionsResult passes them on below.
     */
    private val permissionHelper = PermissionHelper.with(this)

    override fun onPreCreate() {
        super.onPreCreate()
        // Turned off because onInitView configures immersionBar itself with the blue status bar.
        shouldInitImmersionBar = false
    }

    override fun onInitView() {
        super.onInitView()
        blueTitle("个人名片")
        immersionBar!!.statusBarColor(R.color.blue_2e79ff, R.color.blue_2e79ff)
            .fitsSystemWindows(true).statusBarDarkFont(false).init()
        // The company shown on the card comes from UserLiveData's current value, not from the
        // contact, and the !! throws if that value is still null.
        val company = UserLiveData.get().value!!.company
        // The "contact" extra wins when both extras are present; with neither, nothing is bound
        // and the card stays empty.
        if (intent.hasExtra("contact")) {
            val contact: Contact = Gson().fromJson(intent.getStringExtra("contact"), Contact::class.java)
            initContact(contact, company)
        } else if (intent.hasExtra("contact_id")) {
            val contactId: String? = intent.getStringExtra("contact_id")
            // Runs initContact on every emission that contains the id, so the click listeners are
            // set again after each refresh, such as the doRefresh after a call. A null list or a
            // missing id leaves the current view as it is.
            contactViewModel.contactList.observe(this, Observer<ContactList> { contactList ->
                val contacts: List<Contact>? = contactList?.user_all
                contacts ?: return@Observer
                contacts.firstOrNull { it.id == contactId }?.let { initContact(it, company) }
            })
        }
    }

    private fun initContact(contact: Contact, company: String) {
        val itemCompanyInfo = findViewById<View>(R.id.item_company_info)
        UserInfoItemBinder(itemCompanyInfo).bind("企业／组织" to company, 0)
        val itemDepartmentInfo = findViewById<View>(R.id.item_department_info)
        UserInfoItemBinder(itemDepartmentInfo).bind("部门" to contact.departmen, 0)
        val itemPositionInfo = findViewById<View>(R.id.item_position_info)
        UserInfoItemBinder(itemPositionInfo).bind("岗位" to contact.position, 0)
        val itemPhoneInfo = findViewById<View>(R.id.item_phone_info)
        UserInfoItemBinder(itemPhoneInfo).bind("联系电话" to contact.phone, 0)
        rivAvatar.loadAvatar("${contact.http}/${contact.pic}")
        tvUsername.text = contact.name
        tvCompanyName.text = company
        tvCopy.setOnClickListener {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = ClipData.newPlainText("Label", contact.phone)
            cm.setPrimaryClip(clipData)
            xtoast("复制成功")
        }
        tvSaveToContact.setOnClickListener { addContact(contact, company) }
        ivCall.setOnClickListener {
            // The prompt reads "position-name phone". The button handler checks for an empty
            // number before it asks for CALL_PHONE.
            DialogFactory.alert().setCanceledOnTouchOutside(false).setTitle("呼叫").setContent("${contact.position}-${contact.name} ${contact.phone}")
                .setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
                .setPositiveButton("确定") { dialog, _ ->
                    if (!TextUtils.isEmpty(contact.phone)) {
                        permissionHelper.check(Manifest.permission.CALL_PHONE).onSuccess {
                            callPhone(contact.phone)
                            // After the call, the recent-call record goes to the server when a
                            // network is up, or else is kept locally.
                            if (NetWorkMonitorManager.isNetworkAvailable()) {
                                ApiManager.api.run {
                                    // Reports the current user id with the contact id, then
                                    // refreshes the view model so the observer above may rebind.
                                    VoidDeferredCallback(contactRecentCall(UserLiveData.get().value!!.id, contact.id)).kromise()
                                        .then { contactViewModel.doRefresh() }
                                }
                            } else {
                                // Offline calls add the contact id to the stored "recent_call"
                                // set. A set collapses repeated calls to one entry, and a missing
                                // or empty set is replaced by a one-element set.
                                val record = DataProvider.getStringSet("recent_call")
                                if (record.isNullOrEmpty()) {
                                    DataProvider.putStringSet("recent_call", setOf(contact.id))
                                } else {
                                    record.add(contact.id)
                                    DataProvider.putStringSet("recent_call", record)
                                }
                            }
                        }.onDenied { xtoast("请求授权失败") }.onNeverAskAgain { xtoast("请求授权失败") }.run()
                    } else xtoast("无效电话号码")
                    // Dismisses the dialog as soon as the handler runs, whether or not the number
                    // was empty and whatever the permission result.
                    dialog.dismiss()
                }.show(supportFragmentManager, "alert")

        }
    }

    private fun addContact(contact: Contact, company: String) {
        // Both read and write are requested, because getAllContact reads the address book before
        // anything is written.
        permissionHelper.check(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS).onSuccess {
            val contacts = getAllContact()
            // Matches on exact display name only, so a stored "Li Wei" and a card name "LiWei"
            // count as different people.
            if (contacts.isNotEmpty() && contacts.any { it.name == contact.name }) {
                DialogFactory.alert().setContent("该联系人已存在,请选择新增或修改").setPositiveButton("新增") { dialog, _ ->
                    contact.name += "1"
                    addNewContact(contact, company)
                    dialog.dismiss()
                }.setNegativeButton("修改") { dialog, _ ->
                    val queryContact = contacts.firstOrNull { contact.name == it.name }!!
                    modifyContact(queryContact, contact, company)
                    dialog.dismiss()
                }.show(supportFragmentManager, "alert")
            } else addNewContact(contact, company)
        }.onDenied { xtoast("联系人授权失败") }.onNeverAskAgain { xtoast("联系人授权失败,请前往设置页面授权") }.run()
    }

    private fun addNewContact(contact: Contact, company: String) {
        // The toast is shown before any insert runs, so it appears even if the inserts throw.
        xtoast("联系人添加成功")

        val values = ContentValues()
        // Inserting empty values creates a bare raw contact, and parseId takes its row id from the
        // returned URI. The !! throws if the provider returns null.
        val uri = contentResolver.insert(ContactsContract.RawContacts.CONTENT_URI, values)
        val id = ContentUris.parseId(uri!!)
        // The values are cleared before each data row so that no column leaks from the previous
        // MIME type.
        values.clear()
        // 一个联系人
        values.put(ContactsContract.Data.RAW_CONTACT_ID, id)
        // 指定联系人名子
        values.put(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
        // Only GIVEN_NAME is written, so the whole card name lands in the given-name field.
        values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.name)
        this.contentResolver.insert(ContactsContract.Data.CONTENT_URI, values)
        values.clear()
        // 一个联系人
        values.put(ContactsContract.Data.RAW_CONTACT_ID, id)
        // 指定联系人电话号码
        values.put(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.phone)
        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
        this.contentResolver.insert(ContactsContract.Data.CONTENT_URI, values)
        values.clear()
        // 一个联系人
        values.put(ContactsContract.Data.RAW_CONTACT_ID, id)
        // 指定联系人公司
        values.put(ContactsContract.CommonDataKinds.Organization.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
        values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, company)
        this.contentResolver.insert(ContactsContract.Data.CONTENT_URI, values)
    }

    private fun modifyContact(queryContact: QueryContact, contact: Contact, company: String) {
        xtoast("联系人修改成功")
        val values = ContentValues()
        // queryContact.contactId is the aggregated contact id. The first raw contact under it gets
        // the new rows, and if none exists the method returns quietly after its success toast.
        val contactId = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, arrayOf(ContactsContract.RawContacts._ID),
            "${ContactsContract.RawContacts.CONTACT_ID} = ?", arrayOf(queryContact.contactId.toString()), null)
            ?.use { if (it.moveToFirst()) it.getLong(0) else null } ?: return
        // Compares the number as a string against the stored numbers, so a stored "138 0000 0000"
        // does not match "13800000000" and a second phone row is added.
        if (!queryContact.phone.contains(contact.phone)) {
            values.clear()
            // 一个联系人
            values.put(ContactsContract.Data.RAW_CONTACT_ID, contactId)
            // 指定联系人电话号码
            values.put(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.phone)
            values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
            this.contentResolver.insert(ContactsContract.Data.CONTENT_URI, values)
        }
        // A differing company adds another organization row. The existing row is neither updated
        // nor deleted, so the contact can end up with two companies.
        if (queryContact.company != company) {
            values.clear()
            // 一个联系人
            values.put(ContactsContract.Data.RAW_CONTACT_ID, contactId)
            // 指定联系人公司
            values.put(ContactsContract.CommonDataKinds.Organization.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
            values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, company)
            this.contentResolver.insert(ContactsContract.Data.CONTENT_URI, values)
        }
    }

    private fun getAllContact(): List<QueryContact> {
        val uri = ContactsContract.Contacts.CONTENT_URI
        // One query lists every contact, then each contact costs two more queries (phones and
        // organization). The !! throws if the provider returns a null cursor.
        val contacts = contentResolver.query(uri, null, null, null, null)!!
        val contactListInfo = mutableListOf<QueryContact>()
        while (contacts.moveToNext()) {
            val contactId = contacts.getLong(contacts.getColumnIndex(ContactsContract.Contacts._ID))
            val contact = QueryContact(contactId)
            contact.name = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
            // The id is a Long, so putting it straight into the selection yields a plain numeric
            // filter.
            val dataCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "contact_id = $contactId", null, null)!!
            while (dataCursor.moveToNext()) {
                val info = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                contact.phone.add(info)
            }
            dataCursor.close()

            // Only the first organization row is read, so a contact holding several companies is
            // compared using just one of them in modifyContact.
            val infoCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, "contact_id = ? AND mimetype = ?", arrayOf(contactId.toString(), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE), null)!!
            if (infoCursor.moveToFirst()) {
                contact.company = (infoCursor.getString(infoCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY)))
            }
            infoCursor.close()
            // Contacts without phones or an organization are still listed, with an empty phone
            // collection and whatever company QueryContact starts with.
            contactListInfo.add(contact)
        }
        contacts.close()
        return contactListInfo
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_business_card
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Without this forwarding, the onSuccess and onDenied callbacks registered above would
        // never run.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the helper's callbacks so that a late permission result does not reach a
        // destroyed activity.
        permissionHelper.unsubscribe()
    }

}
