/*
 * Drives BusinessCardActivity under Robolectric, using the server and the logged-in user that
 * StandInRule prepares before each test. Each test opens the card through open(), which passes one
 * string extra: either a Gson-serialized Contact under "contact" or a directory id under
 * "contact_id". The test then reads the screen back with the text and info helpers. Saving to the
 * phone's contacts is checked by giving the activity's ContentResolver shadow a cursor for each
 * URI it queries, then reading the insert statements that shadow records, in the order they were
 * made.
 */
package com.valmetia.gaochi.ui.contact

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.valmetia.gaochi.R
import com.valmetia.gaochi.idleUntil
import com.valmetia.gaochi.model.Contact
import com.valmetia.gaochi.model.viewmodel.ContactViewModel
import com.valmetia.gaochi.model.viewmodel.factory.ViewModelFactory
import com.valmetia.gaochi.ui.dialog.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor

/** The business card a person's row opens. */
@RunWith(RobolectricTestRunner::class)
class BusinessCardActivityTest {
    @get:Rule
    val standIn = StandInRule()

    /** Rows the phone's contacts provider answers with. */
    private class Rows(cursor: Cursor) : BaseCursor(), Cursor by cursor

    /**
     * setup() takes the activity through create, start and resume before returning it, so its
     * views are already bound to the extra's data when a test reads them.
     */
    private fun open(extra: Pair<String, String>) =
        Robolectric.buildActivity(BusinessCardActivity::class.java, Intent(standIn.app, BusinessCardActivity::class.java).putExtra(extra.first, extra.second)).setup().get()

    private fun BusinessCardActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Each detail row is an included layout that reuses the child id tv_info, so the row is found
     * by its own id first and the text inside it second.
     */
    private fun BusinessCardActivity.info(id: Int) = findViewById<View>(id).findViewById<TextView>(R.id.tv_info).text.toString()

    /**
     * Its name, position, department and phone are the values the first test expects on screen, in
     * the clipboard and in the contacts rows.
     */
    private fun person() = Contact("112", null, "孙丽", "13800000112", "", "测试工程师", "", "研发一组", "31")

    /** What was written to the phone's contacts, one map per Data row. */
    private fun written(card: BusinessCardActivity) = shadowOf(card.contentResolver).insertStatements.map { it.uri to it.contentValues }

    @Test
    fun showsThePersonCopiesThePhoneSavesToContactsAndReportsACall() {
        val card = open("contact" to Gson().toJson(person()))
        // The company name is not among the fields passed to Contact, so the activity supplies it
        // on its own.
        assertEquals(listOf("孙丽", "高驰科技有限公司"), listOf(card.text(R.id.tv_username), card.text(R.id.tv_company_name)))
        assertEquals(listOf("研发一组", "测试工程师", "13800000112"), listOf(R.id.item_department_info, R.id.item_position_info, R.id.item_phone_info).map { card.info(it) })

        card.findViewById<View>(R.id.tv_copy).performClick()
        val clipboard = card.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("13800000112", clipboard.primaryClip!!.getItemAt(0).text)

        // Permissions are granted only at this point. The contacts query returns an empty cursor,
        // so no contact has this name and saving inserts a new one.
        shadowOf(standIn.app).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE)
        shadowOf(card.contentResolver).setCursor(ContactsContract.Contacts.CONTENT_URI, Rows(MatrixCursor(arrayOf("_id", "display_name"))))
        card.findViewById<View>(R.id.tv_save_to_contact).performClick()
        val rows = written(card)
        // The first insert creates the raw contact. Every later insert is a Data row that must
        // carry the RAW_CONTACT_ID read from the second insert, so the loop passes only if all
        // rows point at one raw contact.
        assertEquals(ContactsContract.RawContacts.CONTENT_URI, rows[0].first)
        val raw = rows[1].second.getAsLong(ContactsContract.Data.RAW_CONTACT_ID)
        rows.drop(1).forEach { assertEquals(ContactsContract.Data.CONTENT_URI to raw, it.first to it.second.getAsLong(ContactsContract.Data.RAW_CONTACT_ID)) }
        // Rows 1 to 3 are the name, the phone and the company, in that order.
        assertEquals(listOf("孙丽", "13800000112", "高驰科技有限公司"),
            listOf(rows[1].second.getAsString(StructuredName.GIVEN_NAME), rows[2].second.getAsString(Phone.NUMBER), rows[3].second.getAsString(Organization.COMPANY)))

        // The call first asks for confirmation in an AlertDialog tagged "alert"; the tel: intent
        // starts only after confirm taps its button.
        card.findViewById<View>(R.id.iv_call).performClick()
        standIn.confirm(card.supportFragmentManager)
        assertEquals("tel:13800000112", shadowOf(card).nextStartedActivity.dataString)
        // ViewModelFactory hands out the process-wide ContactViewModel, so the refresh that
        // follows the reported call is visible here once this person's id comes first.
        val contacts = ViewModelFactory.create(ContactViewModel::class.java).contactList
        idleUntil { contacts.value?.user?.firstOrNull()?.id == "112" }
    }

    @Test
    fun aNameAlreadyInContactsIsModifiedWithTheMissingPhoneAndCompany() {
        val card = open("contact" to Gson().toJson(person()))
        shadowOf(standIn.app).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS)
        val resolver = shadowOf(card.contentResolver)
        // One contacts row has a display name equal to the card's name, so saving finds an
        // existing contact instead of inserting one.
        resolver.setCursor(ContactsContract.Contacts.CONTENT_URI, Rows(MatrixCursor(arrayOf("_id", "display_name")).apply { addRow(arrayOf(7L, "孙丽")) }))
        // That contact's only number differs from the card's, and the Data query returns no
        // company, so both the phone and the company count as missing.
        resolver.setCursor(Phone.CONTENT_URI, Rows(MatrixCursor(arrayOf(Phone.NUMBER)).apply { addRow(arrayOf("010-1234")) }))
        resolver.setCursor(ContactsContract.Data.CONTENT_URI, Rows(MatrixCursor(arrayOf(Organization.COMPANY))))
        // New Data rows must point at raw contact 70.
        resolver.setCursor(ContactsContract.RawContacts.CONTENT_URI, Rows(MatrixCursor(arrayOf(ContactsContract.RawContacts._ID)).apply { addRow(arrayOf(70L)) }))
        card.findViewById<View>(R.id.tv_save_to_contact).performClick()
        // Idling lets the "already there" dialog be shown before it is looked up.
        standIn.idle()
        // 修改 is the negative button of the "already there" dialog
        (card.supportFragmentManager.findFragmentByTag("alert") as AlertDialog).dialog!!.findViewById<View>(R.id.tv_cancel).performClick()
        // Only two rows are written, phone then company, both into raw contact 70, and no
        // RawContacts insert happens. data1 is the column that both Phone.NUMBER and
        // Organization.COMPANY map to, so a single key reads either row.
        assertEquals(listOf("13800000112" to 70L, "高驰科技有限公司" to 70L),
            written(card).map { it.second.getAsString("data1") to it.second.getAsLong(ContactsContract.Data.RAW_CONTACT_ID) })
    }

    @Test
    fun aContactIdIsLookedUpInTheDirectory() {
        // With only an id, the card must fetch the person from the server, so the test polls until
        // the name appears.
        val card = open("contact_id" to "118")
        idleUntil { card.text(R.id.tv_username) == "林峰" }
        assertEquals("运维工程师", card.info(R.id.item_position_info))
    }
}
