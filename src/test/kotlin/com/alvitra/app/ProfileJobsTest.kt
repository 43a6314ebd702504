/*
 * Drives the app's real activities under Robolectric as a signed-in or guest user and checks the
 * result twice: in the views, and in what TestServer answers directly. The helpers build and set
 * up activities (open, controller, profile), force RecyclerView layout so rows exist to inspect
 * (rows, row, shows), and search view trees for visible text or views of a type (texts, all).
 * Dialogs and popup menus are driven by dialog, confirm and moreMenu, which idle the main looper
 * where listeners are posted. All tests share the "SelaPrefs" preferences: signInSara must run
 * before a screen that needs a session, and clearing the prefs turns the next screen into a
 * guest's.
 */
package com.alvitra.app

import android.app.Activity
import android.app.DatePickerDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.alvitra.app.data.cache.CacheManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * Search, profiles, follows, the profile's edit screens, blocking and reporting, run from the
 * app's screens against the stand-in server. Sara (id 1) follows Omar (2); Omar follows Sara and Lina (3); Lina
 * follows Sara.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en")
class ProfileJobsTest {

    /**
     * Each test first calls startFresh and then runs AndroidxStartup.runInitializationProvider, in
     * that order.
     */
    @Before
    fun setUp() {
        startFresh()
        AndroidxStartup.runInitializationProvider()
    }

    /**
     * settleCalls runs before SelaWebSocketManager.disconnect, so disconnecting the socket is the
     * last teardown step.
     */
    @After
    fun tearDown() {
        settleCalls()
        SelaWebSocketManager.disconnect()
    }

    /**
     * This is a getter, so every use fetches the "SelaPrefs" file again; a clear() made earlier in
     * the same test is seen by all later reads.
     */
    private val prefs get() = appContext.getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)

    /** Sara signs in with English as the app language; returns her session token. */
    private fun signInSara(): String {
        // The !! makes the test fail at once if sign-in returns no session token.
        val token = TestServer.signIn("sara@example.com", "Sara12345").session_token!!
        // commit writes synchronously, so APP_LANG is "en" before any screen opened afterwards
        // reads it, matching the "en" qualifier that str resolves against.
        prefs.edit().putString("APP_LANG", "en").commit()
        return token
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its views exist and
     * its first loads have started before the caller gets it. The controller itself is returned
     * for tests that later pause and resume.
     */
    private fun <A : Activity> controller(cls: Class<A>, intent: Intent): ActivityController<A> =
        Robolectric.buildActivity(cls, intent).setup()

    private fun <A : Activity> open(cls: Class<A>, vararg extras: Pair<String, Any>): A {
        val i = Intent(appContext, cls)
        // Only Int and Boolean extras are supported: Int values go in as Int and every other value
        // is cast to Boolean, so a String would throw ClassCastException.
        for ((k, v) in extras) if (v is Int) i.putExtra(k, v) else i.putExtra(k, v as Boolean)
        return controller(cls, i).get()
    }

    /** A profile as the app opens it (USER_ID), once its header and first page of posts have arrived. */
    private fun profile(userId: Int, fromBottomNav: Boolean = false): UserProfileActivity {
        // FROM_BOTTOM_NAV is always sent, false unless asked, even for another user's profile.
        val a = open(UserProfileActivity::class.java, "USER_ID" to userId, "FROM_BOTTOM_NAV" to fromBottomNav)
        // Finishing also ends the wait, because a profile that closes itself never becomes shown;
        // callers assert isFinishing themselves.
        waitUntil(what = "profile $userId") { a.isFinishing || a.shown() }
        return a
    }

    /** The list shows the loaded header and posts. */
    private fun UserProfileActivity.shown(): Boolean {
        val rv = findViewById<RecyclerView>(R.id.recyclerProfile)
        // With no loaded header there is no name to compare, so the profile counts as not shown.
        val name = profileHeader?.name ?: return false
        // Needs at least one page fetched (offset above zero) and laid-out rows equal to the
        // header row plus one per loaded post, e.g. 3 rows for 2 posts. startsWith, not equality,
        // is used for the name view.
        return offset > 0 && rv.rows().size == 1 + profilePosts.size &&
            findViewById<TextView>(R.id.tvProfileName).text.startsWith(name)
    }

    /** Waits until the profile header (rebound after a change) shows this text. */
    private fun UserProfileActivity.headerShows(id: Int, expected: String) = waitUntil(what = "header \"$expected\"") {
        // Laying the list out first binds and attaches the rebound header, so the lookup below
        // finds the current view.
        findViewById<RecyclerView>(R.id.recyclerProfile).rows()
        findViewById<TextView>(id)?.text?.toString() == expected
    }

    /**
     * Resolved through appContext under the "en" qualifier, so it yields the same text the screens
     * show.
     */
    private fun str(id: Int, vararg args: Any) = appContext.getString(id, *args)
    /**
     * Used for toasts that follow a server answer; toasts shown synchronously are checked with a
     * plain assertEquals.
     */
    private fun toastIs(text: String) = waitUntil(what = "toast \"$text\"") { ShadowToast.getTextOfLatestToast() == text }

    /** Lays the list out (on a tall screen by default) and returns its rows. */
    private fun RecyclerView.rows(height: Int = 8000): List<View> {
        // Width 1080 and the given height are both EXACTLY, so every call measures the same. With
        // the default 8000 pixels the short lists here are fully laid out, while a smaller height
        // leaves rows off screen and room to scroll.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, height)
        // Only attached children are returned, not every adapter item; rows outside the laid-out
        // height are absent.
        return (0 until childCount).map { getChildAt(it) }
    }

    /**
     * Depth-first text of a view and its descendants. An invisible or gone view adds nothing, nor
     * do its children, and leaves that are not TextViews add nothing. Buttons count because they
     * extend TextView.
     */
    private fun View.texts(): List<String> = if (visibility != View.VISIBLE) emptyList() else when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /**
     * First laid-out row whose visible texts contain the text as a substring, or null if none
     * does.
     */
    private fun RecyclerView.row(text: String) = rows().firstOrNull { r -> r.texts().any { it.contains(text) } }
    private fun RecyclerView.shows(text: String) = row(text) != null

    /**
     * Pre-order list of this view and every descendant that is an instance of cls, so index 0 is
     * the topmost match. Index picks such as the third radio button rely on this order.
     */
    private fun <T : View> View.all(cls: Class<T>): List<T> = (if (cls.isInstance(this)) listOf(cls.cast(this)!!) else emptyList()) +
        if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all(cls) } else emptyList()

    /**
     * Throws ClassCastException if the latest dialog is not an androidx AlertDialog, e.g. a
     * DatePickerDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Presses the latest dialog's positive button (AlertDialog runs its listener from the main looper). */
    private fun confirm() {
        // The button's listener is posted to the main looper, so without idle() the dialog's
        // action would not have run when confirm returns.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Runs the tasks already queued on the paused main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens the profile's "more" menu and picks the item with this id. */
    private fun UserProfileActivity.moreMenu(itemId: Int) {
        // The click shows the popup. Its listener is then called directly with the item found by
        // id, so no menu row needs to be laid out or tapped.
        findViewById<View>(R.id.btnProfileMore).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(itemId))
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * These read state straight from TestServer, independent of the UI, so a test can check that
     * an action reached the server.
     */
    private fun serverMe(token: String) = TestServer.json("GET", "/api/user/profile/1", token = token).getJSONObject("user")
    /**
     * Sent without a token; current_user_id=1 makes is_following answer for Sara.
     */
    private fun saraFollows(id: Int) = TestServer.json("GET", "/api/users/$id/profile?current_user_id=1").getJSONObject("user").getBoolean("is_following")
    private fun blockedBySara(token: String) = TestServer.json("GET", "/api/users/1/blocked-list", token = token).getJSONArray("blocked")

    /** The gallery's answer to an image pick: a small PNG file. */
    private fun pickedImage(): Intent {
        // One new temp file per call. A 96 by 64 RGB image with no pixels set is written as PNG,
        // and its file Uri is returned as the picker's result data.
        val f = File.createTempFile("picked", ".png")
        ImageIO.write(BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB), "png", f)
        return Intent().setData(Uri.fromFile(f))
    }

    // ----------------------------------------------------------------

    @Test
    fun searchFindsPeopleAndOpensTheirProfile() {
        // No mode button is pressed, so the search runs in users mode.
        signInSara()
        val a = open(SearchActivity::class.java)
        a.findViewById<EditText>(R.id.etSearchQuery).setText("lina")
        a.findViewById<View>(R.id.btnDoSearch).performClick()
        // searched again before the first answer came: the second query's results are shown
        a.findViewById<EditText>(R.id.etSearchQuery).setText("omar")
        a.findViewById<View>(R.id.btnDoSearch).performClick()
        val list = a.findViewById<RecyclerView>(R.id.recyclerSearchResults)
        waitUntil(what = "Omar in the results") { list.shows("Omar Haddad") }
        // Exactly one row: none of Lina's results from the first query may remain once Omar's are
        // shown.
        assertEquals(1, list.rows().size)
        assertTrue(list.shows("@omar"))
        // Tapping the row must start the profile with USER_ID 2.
        list.rows()[0].performClick()
        assertEquals(2, nextStarted(UserProfileActivity::class.java).getIntExtra("USER_ID", -1))
    }

    @Test
    fun searchPostsByCategoryAndCity() {
        signInSara()
        val a = open(SearchActivity::class.java)
        // Switches to posts mode and opens the category section. The grid is the container's
        // second child, so the wait is for two children.
        a.findViewById<View>(R.id.btnSearchModePosts).performClick()
        a.findViewById<View>(R.id.btnToggleSearchCats).performClick()
        val cats = a.findViewById<LinearLayout>(R.id.layoutSearchCatContainer)
        waitUntil(what = "category grid") { cats.childCount == 2 }
        (cats.getChildAt(1) as GridLayout).all(MaterialButton::class.java).first { it.text.contains("Market") }.performClick()
        a.findViewById<View>(R.id.btnToggleSearchLoc).performClick()
        a.findViewById<EditText>(R.id.etSearchCity).setText("Damascus")
        a.findViewById<View>(R.id.btnDoSearch).performClick()
        waitUntil(what = "post results") { a.postsList.isNotEmpty() }
        // Only post 3 matches both the Market category and the Damascus city filter.
        assertEquals(listOf(3), a.postsList.map { it.id })
        assertTrue(a.findViewById<RecyclerView>(R.id.recyclerSearchResults).shows("شقة للبيع"))
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvSearchStatus).visibility)
    }

    @Test
    fun searchAsksForTextAndKeepsPeopleFromGuests() {
        signInSara()
        val a = open(SearchActivity::class.java)
        // An empty query in users mode gives the enter-text toast, while posts mode with no text
        // and no filter asks for a filter instead.
        a.findViewById<View>(R.id.btnDoSearch).performClick()
        assertEquals(str(R.string.search_enter_text), ShadowToast.getTextOfLatestToast())
        a.findViewById<View>(R.id.btnSearchModePosts).performClick()
        a.findViewById<View>(R.id.btnDoSearch).performClick()
        assertEquals(str(R.string.search_enter_filter), ShadowToast.getTextOfLatestToast())

        // Clearing the prefs drops the session, so the next screen opens as a guest.
        prefs.edit().clear().commit()
        val g = open(SearchActivity::class.java)
        // A guest's search screen starts in posts mode with its filter section shown.
        assertEquals(View.VISIBLE, g.findViewById<View>(R.id.layoutPostFiltersSection).visibility)
        g.findViewById<View>(R.id.btnSearchModeUsers).performClick()
        // As a guest, the users button only shows the sign-in dialog with the search-users reason.
        // The mode stays posts, so the filter section remains visible.
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.texts().contains(g.getString(R.string.guest_reason_search_users)))
        assertEquals(View.VISIBLE, g.findViewById<View>(R.id.layoutPostFiltersSection).visibility)
    }

    // ----------------------------------------------------------------

    @Test
    fun anotherUsersProfileShowsHeaderPostsAndMenu() {
        signInSara()
        val a = profile(2)
        assertEquals("Omar Haddad", text(a, R.id.tvProfileName))
        assertEquals("@omar", text(a, R.id.tvProfileUsername))
        // Omar's counters read 2 posts, 1 follower (Sara) and 2 following (Sara and Lina), per the
        // follow graph in the class comment.
        assertEquals(listOf("2", "1", "2"), listOf(R.id.tvProfilePosts, R.id.tvProfileFollowers, R.id.tvProfileFollowing).map { text(a, it) })
        // Each counter's label is the second child of the counter's parent.
        assertEquals(listOf(R.string.profile_posts_lbl, R.string.profile_followers_lbl, R.string.profile_following_lbl).map { str(it) },
            listOf(R.id.tvProfilePosts, R.id.tvProfileFollowers, R.id.tvProfileFollowing).map { ((a.findViewById<View>(it).parent as ViewGroup).getChildAt(1) as TextView).text.toString() })
        assertEquals("📍 Aleppo", text(a, R.id.tvProfileLocation))
        // Sara already follows Omar, so the button reads following, and the composer card is
        // hidden on someone else's profile.
        assertEquals(str(R.string.post_following), text(a, R.id.btnProfileFollow))
        assertEquals(View.GONE, a.findViewById<View>(R.id.cardProfileComposer).visibility)
        assertTrue(a.findViewById<RecyclerView>(R.id.recyclerProfile).shows("What a match tonight"))

        // Item 10: the checks below show it copies "@omar" to the clipboard and toasts the
        // username.
        a.moreMenu(10)
        val clip = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("@omar", clip.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(str(R.string.up_copied_uname, "omar"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun ownProfileHasDrawerAndComposerThatPublishes() {
        signInSara()
        // Opening her own profile from the bottom nav shows the composer, the month-day birth date
        // and the drawer with her email.
        val a = profile(1, fromBottomNav = true)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.cardProfileComposer).visibility)
        assertEquals(str(R.string.composer_whats_on_mind_user, "سارة أحمد"), text(a, R.id.tvProfileComposerHint))
        assertEquals("🎂 03-21", text(a, R.id.tvProfileBirthDate))
        val nav = a.findViewById<NavigationView>(R.id.navigationViewProfile)
        assertEquals("sara@example.com", nav.getHeaderView(0).findViewById<TextView>(R.id.navHeaderEmail).text.toString())
        // performIdentifierAction runs the drawer item's handler, which must start
        // MyFollowingActivity.
        nav.menu.performIdentifierAction(R.id.nav_my_following, 0)
        nextStarted(MyFollowingActivity::class.java)

        a.findViewById<View>(R.id.btnProfileComposer).performClick()
        idle()    // the composer sets its publish button when shown
        val composer = dialog()
        // The composer dialog's first EditText in view order receives the post text.
        composer.window!!.decorView.all(EditText::class.java).first().setText("Written on my profile")
        composer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The new post goes first in profilePosts, and the header's post count rises from 2 to 3.
        waitUntil(what = "new post on the profile") { a.profilePosts.firstOrNull()?.content == "Written on my profile" }
        a.headerShows(R.id.tvProfilePosts, "3")
        waitUntil(what = "the new post's row") { a.findViewById<RecyclerView>(R.id.recyclerProfile).shows("Written on my profile") }
    }

    @Test
    fun profilePostsArePagedWhenScrolled() {
        val token = signInSara()
        // Fifteen posts are created on the server, on top of Sara's two earlier ones: 17 in all.
        repeat(15) { TestServer.call("POST", "/api/posts", """{"user_id": 1, "content": "Post number $it"}""", token) }
        val a = open(UserProfileActivity::class.java, "USER_ID" to 1)
        val rv = a.findViewById<RecyclerView>(R.id.recyclerProfile)
        // The first page brings 15 posts, so the adapter holds 16 items: the header plus 15.
        waitUntil(what = "first page") { rv.adapter?.itemCount == 16 }
        assertEquals(15, a.profilePosts.size)
        // In 1500 pixels most rows stay off screen, so the oversized scrollBy actually moves the
        // list to its end and triggers the next page.
        rv.rows(height = 1500)
        rv.scrollBy(0, 50000)
        // The second page adds the remaining 2 posts (15 + 2 = 17), including one of Sara's older
        // posts whose text is checked.
        waitUntil(what = "second page") { a.profilePosts.size == 17 && rv.shows("صباح الخير") }
    }

    @Test
    fun profileClosesWithoutUserOrWhenItsOwnerBlockedMe() {
        signInSara()
        // Without USER_ID the profile finishes right after setup.
        assertTrue(open(UserProfileActivity::class.java).isFinishing)
        // Omar signs in through the login call, then blocks Sara with his own token and
        // blocker_id=2.
        val omar = JSONObject(TestServer.call("POST", "/api/login", """{"email":"omar@example.com","password":"Omar12345"}""").second)
        TestServer.call("POST", "/api/users/1/block?blocker_id=2", token = omar.getString("session_token"))
        val a = profile(2)
        assertTrue(a.isFinishing)
        // Opening a profile whose owner blocked her closes it with this toast.
        assertEquals("This profile is not available", ShadowToast.getTextOfLatestToast())
    }

    // ----------------------------------------------------------------

    @Test
    fun followAndUnfollowFromTheProfile() {
        signInSara()
        val a = profile(3)
        // Sara does not follow Lina at first. Each press flips both the server state and the
        // button, and headerShows waits for the rebound header.
        assertEquals(str(R.string.post_follow), text(a, R.id.btnProfileFollow))
        a.findViewById<View>(R.id.btnProfileFollow).performClick()
        a.headerShows(R.id.btnProfileFollow, str(R.string.post_following))
        assertTrue(saraFollows(3))

        a.findViewById<View>(R.id.btnProfileFollow).performClick()
        a.headerShows(R.id.btnProfileFollow, str(R.string.post_follow))
        assertFalse(saraFollows(3))
    }

    @Test
    fun guestIsAskedToSignInBeforeFollowing() {
        // No sign-in, so this runs as a guest; the profile still loads and shows its header.
        val a = profile(2)
        assertEquals("Omar Haddad", text(a, R.id.tvProfileName))
        a.findViewById<View>(R.id.btnProfileFollow).performClick()
        // A guest pressing follow gets the sign-in dialog with the follow reason instead.
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.texts().contains(a.getString(R.string.guest_reason_follow)))
        a.findViewById<View>(R.id.btnProfileMore).performClick()
        // A guest's more menu holds a single item.
        assertEquals(1, ShadowPopupMenu.getLatestPopupMenu().menu.size())
    }

    // ----------------------------------------------------------------

    @Test
    fun followerAndFollowingCountersOpenTheLists() {
        signInSara()
        val a = profile(1, fromBottomNav = true)
        a.findViewById<View>(R.id.tvProfileFollowers).performClick()
        // Tapping the followers counter starts FollowersActivity. That intent is then run in a
        // controller so the list actually loads.
        val f = controller(FollowersActivity::class.java, nextStarted(FollowersActivity::class.java)).get()
        val list = f.findViewById<RecyclerView>(R.id.recyclerFollowList)
        // Sara's followers are Omar and Lina.
        waitUntil(what = "followers") { list.shows("Omar Haddad") && list.shows("لينا") }
        assertEquals(str(R.string.follow_followers_title), f.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbarFollowList).title)
        list.row("Omar Haddad")!!.performClick()
        assertEquals(2, nextStarted(UserProfileActivity::class.java).getIntExtra("USER_ID", -1))

        a.findViewById<View>(R.id.tvProfileFollowing).performClick()
        val g = controller(FollowingActivity::class.java, nextStarted(FollowingActivity::class.java)).get()
        val list2 = g.findViewById<RecyclerView>(R.id.recyclerFollowList)
        waitUntil(what = "following") { list2.shows("Omar Haddad") }
        // Sara follows only Omar, so there is exactly one row.
        assertEquals(1, list2.rows().size)
    }

    @Test
    fun hiddenFollowersShowTheEmptyList() {
        signInSara()
        val omar = JSONObject(TestServer.call("POST", "/api/login", """{"email":"omar@example.com","password":"Omar12345"}""").second)
        // Omar hides his followers through the privacy endpoint, using his own token.
        TestServer.call("PUT", "/api/user/privacy/2", """{"hide_followers": true}""", omar.getString("session_token"))
        val f = open(FollowersActivity::class.java, "USER_ID" to 2)
        // Sara then sees Omar's followers screen as empty: the empty text is visible and no rows
        // are laid out.
        waitUntil(what = "empty list") { f.findViewById<View>(R.id.tvEmptyFollowList).visibility == View.VISIBLE }
        assertEquals(0, f.findViewById<RecyclerView>(R.id.recyclerFollowList).rows().size)
    }

    // ----------------------------------------------------------------

    @Test
    fun myNetworkTabsAndFollowingASuggestion() {
        signInSara()
        val m = open(MyFollowingActivity::class.java)
        val list = m.findViewById<RecyclerView>(R.id.recyclerMyFollow)
        // Tab 0 lists whom Sara follows, tab 1 her followers and tab 2 suggestions.
        waitUntil(what = "following tab") { list.shows("Omar Haddad") }
        val tabs = m.findViewById<TabLayout>(R.id.tabsFollow)
        tabs.getTabAt(1)!!.select()
        waitUntil(what = "followers tab") { list.shows("لينا") && list.shows("Omar Haddad") }
        tabs.getTabAt(2)!!.select()
        waitUntil(what = "suggestions") { list.shows("لينا") }
        // Omar is left out of suggestions because Sara already follows him.
        assertFalse(list.shows("Omar Haddad"))
        assertEquals(str(R.string.mf_suggest_count_fmt, 3, 60), text(m, R.id.tvSuggestCount))
        val lina = list.row("لينا")!!
        // Lina's suggestion row notes that she follows Sara.
        assertTrue(lina.texts().contains("Follows you"))
        // The toast comes only after the server answers, so toastIs waits for it.
        lina.findViewById<View>(R.id.btnFollowAction).performClick()
        toastIs(str(R.string.post_followed_ok))
        assertTrue(saraFollows(3))
        // The row is looked up again after rebinding, and its button must now read following.
        assertEquals(str(R.string.follow_btn_following), list.row("لينا")!!.findViewById<TextView>(R.id.btnFollowAction).text.toString())
    }

    // ----------------------------------------------------------------

    @Test
    fun editProfileFromTheProfileMenuSavesEveryField() {
        val token = signInSara()
        // The controller is kept so this profile can be paused and resumed after the edit.
        val pc = controller(UserProfileActivity::class.java, Intent(appContext, UserProfileActivity::class.java).putExtra("USER_ID", 1))
        val p = pc.get()
        waitUntil(what = "profile") { p.shown() }
        // Item 1 of the more menu must start EditProfileActivity.
        p.moreMenu(1)
        val e = controller(EditProfileActivity::class.java, nextStarted(EditProfileActivity::class.java)).get()
        // The form is filled asynchronously, so its job title field is used as the sign that
        // loading finished.
        waitUntil(what = "form filled") { text(e, R.id.etEditJobTitle) == "مصممة" }
        // The visibility spinner starts at position 1, from Sara's stored setting.
        assertEquals(1, e.findViewById<Spinner>(R.id.spEditBirthDateVisibility).selectedItemPosition)
        assertEquals("https://instagram.com/sara", text(e, R.id.etSocInstagram))

        e.findViewById<EditText>(R.id.etEditBio).setText("New bio")
        e.findViewById<EditText>(R.id.etEditLocation).setText("Homs")
        e.findViewById<EditText>(R.id.etEditPublicPhone).setText("+963 11 222")
        e.findViewById<EditText>(R.id.etEditJobTitle).setText("Designer")
        e.findViewById<EditText>(R.id.etEditWebsite).setText("https://sara.example")
        // Clearing Instagram must remove it from social_links, leaving only the x link.
        e.findViewById<EditText>(R.id.etSocInstagram).setText("")
        e.findViewById<EditText>(R.id.etSocX).setText("https://x.com/sara")
        e.findViewById<View>(R.id.etEditBirthDate).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(1995, 6, 14) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The date dialog's button listener runs from the main looper.
        idle()
        assertEquals("1995-07-14", text(e, R.id.etEditBirthDate))
        // Position 2 is stored as "full", as the server check below shows.
        e.findViewById<Spinner>(R.id.spEditBirthDateVisibility).setSelection(2)
        e.findViewById<View>(R.id.btnSaveEditProfile).performClick()
        // The edit screen finishes only after a successful save.
        waitUntil(what = "saved") { e.isFinishing }
        assertEquals(str(R.string.edit_saved_ok), ShadowToast.getTextOfLatestToast())

        val u = serverMe(token)
        assertEquals(listOf("New bio", "Homs", "+963 11 222", "Designer", "https://sara.example", "1995-07-14", "full"),
            listOf("bio", "location", "public_phone", "job_title", "website", "birth_date", "birth_date_visibility").map { u.getString(it) })
        assertEquals(listOf("x"), u.getJSONObject("social_links").keys().asSequence().toList())
        assertEquals("https://x.com/sara", u.getJSONObject("social_links").getString("x"))
        // The bio is also written to the local prefs.
        assertEquals("New bio", prefs.getString("BIO", null))

        // Pausing and resuming the kept profile reloads it, so the header shows the new birth
        // date, the job title and the website without its scheme.
        pc.pause().resume()
        p.headerShows(R.id.tvProfileBirthDate, "🎂 1995-07-14")
        assertEquals("🌐 sara.example", text(p, R.id.tvProfileWebsite))
        assertEquals("💼 Designer", text(p, R.id.tvProfileJobTitle))
    }

    @Test
    fun editProfileRefusesAShortNameAndALongBio() {
        val token = signInSara()
        val e = open(EditProfileActivity::class.java)
        waitUntil(what = "form filled") { text(e, R.id.etEditJobTitle) == "مصممة" }
        // A blank name fails the two-character minimum. The bio check is reached only after a
        // valid name is entered.
        e.findViewById<EditText>(R.id.etEditDisplayName).setText(" ")
        e.findViewById<View>(R.id.btnSaveEditProfile).performClick()
        assertEquals(str(R.string.edit_name_min2), ShadowToast.getTextOfLatestToast())
        e.findViewById<EditText>(R.id.etEditDisplayName).setText("Sara")
        // This bio is 201 characters, one over the 200 limit.
        e.findViewById<EditText>(R.id.etEditBio).setText("x".repeat(201))
        e.findViewById<View>(R.id.btnSaveEditProfile).performClick()
        assertEquals(str(R.string.edit_bio_max200), ShadowToast.getTextOfLatestToast())
        // After both refusals the form is still open and the server keeps the old name.
        assertFalse(e.isFinishing)
        assertEquals("سارة أحمد", serverMe(token).getString("display_name"))
    }

    // ----------------------------------------------------------------

    @Test
    fun avatarPickedInTheHomeDrawerIsUploadedAndCached() {
        val token = signInSara()
        // getUser is a suspending call, hence runBlocking around it.
        val cache = CacheManager(appContext)
        val h = open(HomeActivity::class.java)
        // Waits until the home screen has cached Sara, so the later check sees the cached entry
        // change.
        waitUntil(what = "user cached") { runBlocking { cache.getUser(1) } != null }
        h.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).findViewById<View>(R.id.navHeaderImage).performClick()
        // The drawer image starts a GET_CONTENT pick for a result, and receiveResult hands back
        // the picked PNG.
        val pick = shadowOf(h).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(h).receiveResult(pick.intent, Activity.RESULT_OK, pickedImage())
        // The stored url ends in .jpg even though a PNG was picked.
        waitUntil(what = "uploaded") { serverMe(token).optString("profile_image_url").endsWith(".jpg") }
        val url = serverMe(token).getString("profile_image_url")
        // The new url must reach the cache, the prefs and the toast.
        waitUntil(what = "cached") { runBlocking { cache.getUser(1)?.profileImageUrl } == url }
        assertEquals(url, prefs.getString("PROFILE_IMAGE_URL", null))
        assertEquals(str(R.string.av_updated_ok), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun coverUploadAndAvatarAndCoverDeletion() {
        val token = signInSara()
        val e = open(EditProfileActivity::class.java)
        // The delete-avatar button is shown only while an avatar exists, so this waits for Sara's
        // current one.
        waitUntil(what = "avatar shown") { e.findViewById<View>(R.id.btnDeleteEditAvatar).visibility == View.VISIBLE }
        e.findViewById<View>(R.id.btnUploadEditCover).performClick()
        val pick = shadowOf(e).nextStartedActivityForResult
        shadowOf(e).receiveResult(pick.intent, Activity.RESULT_OK, pickedImage())
        waitUntil(what = "cover uploaded") { serverMe(token).optString("cover_image_url").endsWith(".jpg") }
        // The cover url kept in prefs must equal the server's.
        waitUntil(what = "cover kept") { prefs.getString("COVER_IMAGE_URL", null) == serverMe(token).getString("cover_image_url") }

        e.findViewById<View>(R.id.btnDeleteEditAvatar).performClick()
        // Deleting the avatar needs confirmation; afterwards the button is gone, the server field
        // is null and the pref is removed.
        confirm()
        waitUntil(what = "avatar deleted") { e.findViewById<View>(R.id.btnDeleteEditAvatar).visibility == View.GONE }
        assertTrue(serverMe(token).isNull("profile_image_url"))
        assertNull(prefs.getString("PROFILE_IMAGE_URL", null))

        val p = profile(1, fromBottomNav = true)
        // A long press on the cover of her own profile offers deletion, confirmed below.
        p.findViewById<View>(R.id.layoutProfileCover).performLongClick()
        confirm()
        waitUntil(what = "cover deleted") { p.profileHeader?.coverImageUrl == null }
        assertTrue(serverMe(token).isNull("cover_image_url"))
    }

    // ----------------------------------------------------------------

    @Test
    fun displayNameChangedFromTheProfileHeader() {
        val token = signInSara()
        val p = profile(1, fromBottomNav = true)
        p.findViewById<View>(R.id.tvProfileName).performClick()
        // The rename dialog must hold exactly one EditText, or single() throws.
        dialog().window!!.decorView.all(EditText::class.java).single().setText("S")
        confirm()
        // One character is refused with a toast and nothing is saved.
        assertEquals(str(R.string.up_name_too_short), ShadowToast.getTextOfLatestToast())

        p.findViewById<View>(R.id.tvProfileName).performClick()
        // Surrounding spaces are trimmed, so "  Sara Ahmad " is saved as "Sara Ahmad".
        dialog().window!!.decorView.all(EditText::class.java).single().setText("  Sara Ahmad ")
        confirm()
        toastIs(str(R.string.up_name_updated))
        assertEquals("Sara Ahmad", serverMe(token).getString("display_name"))
        assertEquals("Sara Ahmad", prefs.getString("DISPLAY_NAME", null))
        val nav = p.findViewById<NavigationView>(R.id.navigationViewProfile)
        assertEquals("Sara Ahmad", nav.getHeaderView(0).findViewById<TextView>(R.id.navHeaderName).text.toString())
        waitUntil(what = "header renamed") { p.profileHeader?.name == "Sara Ahmad" }
    }

    // ----------------------------------------------------------------

    @Test
    fun blockUserEverywhereThenUnblockFromTheBlockedList() {
        val token = signInSara()
        val a = profile(2)
        // Item 13 opens a confirmation titled with Omar's name.
        a.moreMenu(13)
        assertTrue(dialog().window!!.decorView.texts().contains(str(R.string.post_block_title, "Omar Haddad")))
        confirm()
        // Confirming blocks Omar, closes his profile and shows a toast.
        waitUntil(what = "profile closed") { a.isFinishing }
        assertEquals(str(R.string.post_block_ok, "Omar Haddad"), ShadowToast.getTextOfLatestToast())
        assertEquals(2, blockedBySara(token).getJSONObject(0).getInt("id"))
        // Blocking also ends Sara's follow of Omar.
        assertFalse(saraFollows(2))

        val own = profile(1, fromBottomNav = true)
        own.findViewById<NavigationView>(R.id.navigationViewProfile).menu.performIdentifierAction(R.id.nav_blocked_users, 0)
        val b = controller(BlockedUsersActivity::class.java, nextStarted(BlockedUsersActivity::class.java)).get()
        val list = b.findViewById<RecyclerView>(R.id.recyclerBlockedUsers)
        waitUntil(what = "blocked list") { list.shows("Omar Haddad") }
        // Unblocking needs confirmation; afterwards the empty view shows and the server list is
        // empty.
        list.row("Omar Haddad")!!.findViewById<View>(R.id.btnUnblockUser).performClick()
        confirm()
        waitUntil(what = "unblocked") { b.findViewById<View>(R.id.tvEmptyBlocked).visibility == View.VISIBLE }
        assertEquals(str(R.string.blocked_unblock_ok_fmt, "Omar Haddad"), ShadowToast.getTextOfLatestToast())
        assertEquals(0, blockedBySara(token).length())
    }

    @Test
    fun blockChatOnlyFromTheProfileMenu() {
        val token = signInSara()
        val a = profile(2)
        // Item 11 blocks chat only: Omar lands on the chat blocked list, while the general blocked
        // list stays empty.
        a.moreMenu(11)
        toastIs(str(R.string.up_chat_blocked_ok))
        assertEquals(2, TestServer.json("GET", "/api/chat/blocked-list/1", token = token).getJSONArray("blocked").getJSONObject(0).getInt("id"))
        assertEquals(0, blockedBySara(token).length())
    }

    @Test
    fun reportUserHidesTheirPostsAndIsSentOnce() {
        signInSara()
        val a = profile(2)
        a.moreMenu(12)
        val view = dialog().window!!.decorView
        // Picks the third radio button in view order and adds a free-text reason.
        view.all(RadioButton::class.java)[2].performClick()
        view.all(EditText::class.java).single().setText("Sends scam links")
        confirm()
        toastIs(str(R.string.up_report_user_ok))
        // After the report Omar's posts are hidden: the count reads 0, the list is empty and his
        // post's row is gone.
        a.headerShows(R.id.tvProfilePosts, "0")
        assertTrue(a.profilePosts.isEmpty())
        assertFalse(a.findViewById<RecyclerView>(R.id.recyclerProfile).shows("What a match tonight"))

        // Reporting again and confirming without choosing anything must give this toast.
        a.moreMenu(12)
        confirm()
        toastIs("You already reported this")
    }
}
