/*
 * Tests SearchActivity: typing a keyword and tapping the button searches, results fill
 * refresh_recycler, and an empty box shows the saved history in recycler_view. search() clears the
 * box, types, taps and waits for result rows. Other tests drive SearchViewModel directly so that a
 * reply to old keywords is dropped. They also search the Room cache offline, and check that a
 * blank box only closes the screen and that history is stored trimmed and without duplicates
 * through DataProvider.
 */
package com.valmetia.gaochi.ui.contact

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.valmetia.gaochi.R
import com.valmetia.gaochi.idleUntil
import com.valmetia.gaochi.model.Contact
import com.valmetia.gaochi.model.DataProvider
import com.valmetia.gaochi.model.viewmodel.ContactViewModel
import com.valmetia.gaochi.model.viewmodel.SearchViewModel
import com.valmetia.gaochi.model.viewmodel.factory.ViewModelFactory
import com.valmetia.gaochi.network.RetrofitClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The contact search the directory's search box opens. */
@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {
    @get:Rule
    val standIn = StandInRule()

    /**
     * lazy builds the screen after the rule's before(), once the user is logged in.
     */
    private val screen by lazy { Robolectric.buildActivity(SearchActivity::class.java).setup().get() }
    /**
     * One view serves as both the cancel and the search button; its label is 取消 while the box
     * holds only spaces.
     */
    private val button get() = screen.findViewById<TextView>(R.id.tv_cancel)
    private val results get() = screen.findViewById<RecyclerView>(R.id.refresh_recycler)
    private val history get() = screen.findViewById<RecyclerView>(R.id.recycler_view)

    private fun search(keyword: String): List<String> {
        // an emptied box clears the results of the search before
        screen.findViewById<EditText>(R.id.et_search).setText("")
        screen.findViewById<EditText>(R.id.et_search).setText(keyword)
        button.performClick()
        idleUntil { standIn.rows(results).isNotEmpty() }
        return standIn.texts(results, R.id.tv_username)
    }

    @Test
    fun findsByNameOnlineAndOpensTheCard() {
        assertEquals(listOf("张伟", "张敏"), search("张"))
        // The second result opens the card of contact "124".
        standIn.rows(results)[1].performClick()
        val card = shadowOf(screen).nextStartedActivity
        assertEquals("124", Gson().fromJson(card.getStringExtra("contact"), Contact::class.java).id)
    }

    @Test
    fun keywordsChangedWhileASearchIsOnItsWayShowOnlyTheNewKeywordsResults() {
        val model = ViewModelProvider(screen)[SearchViewModel::class.java]
        // one call at a time, so the reply for 张 comes first, as on a slow line
        val calls = RetrofitClient.instance.client.dispatcher()
        val most = calls.maxRequests
        calls.maxRequests = 1
        try {
            model.setKeywords("张")
            model.setKeywords("徐")
            idleUntil { model.page > 1 }
        } finally {
            calls.maxRequests = most
        }
        // Only the newer keyword's match is shown.
        assertEquals(listOf("徐明"), standIn.texts(results, R.id.tv_username))
        assertEquals(1, model.data.value!!.first)
        assertEquals(2, model.page)
    }

    @Test
    fun offlineFindsByNameInTheCacheTheDirectoryFilled() {
        val directory = ViewModelFactory.create(ContactViewModel::class.java)
        // Loading the directory online fills the cache that the offline search reads.
        directory.doRefresh()
        idleUntil { directory.contactList.value != null }
        standIn.offline()
        assertEquals(listOf("徐明"), search("徐"))
    }

    @Test
    fun aBlankKeywordOnlyClosesTheScreen() {
        screen.findViewById<EditText>(R.id.et_search).setText("   ")
        assertEquals("取消", button.text)
        button.performClick()
        assertTrue(screen.isFinishing)
        // A blank keyword stores nothing in the history.
        assertEquals(emptySet<String>(), DataProvider.getStringSet("search_history"))
    }

    @Test
    fun historyKeepsEachKeywordOnceAndDeletesOne() {
        // The padded keyword is stored trimmed, so the later 张 adds nothing and the set ends with
        // two keywords.
        search(" 张 ")
        search("徐")
        search("张")
        assertEquals(setOf("张", "徐"), DataProvider.getStringSet("search_history"))
        // Emptying the box switches the screen to the history list.
        screen.findViewById<EditText>(R.id.et_search).setText("")
        assertEquals(setOf("张", "徐"), standIn.texts(history, R.id.tv_keywords).toSet())

        // Deleting a keyword removes it both from the stored set and from the list on screen.
        standIn.row(history, R.id.tv_keywords, "张").findViewById<View>(R.id.iv_delete).performClick()
        assertEquals(setOf("徐"), DataProvider.getStringSet("search_history"))
        assertEquals(listOf("徐"), standIn.texts(history, R.id.tv_keywords))
        // a keyword of the history searches again
        standIn.row(history, R.id.tv_keywords, "徐").findViewById<View>(R.id.tv_keywords).performClick()
        idleUntil { standIn.texts(results, R.id.tv_username) == listOf("徐明") }
    }
}
