/*
 * Drives the home feed end to end under Robolectric. Each test signs a seed user in through
 * TestServer, builds MainActivity and follows the HomeActivity intent it starts, then clicks view
 * holders, dialogs, sheets and popup menus as a user would. It checks both the screen and the
 * server's JSON. The private helpers wrap the repeated steps: home() signs in and launches,
 * menu()/pick() drive popup menus, alert()/sheet() fetch the newest dialog once the main looper is
 * idle, and started() finds started intents. Several tests switch the server off with down() and
 * advance the paused main looper with probe() so the app notices the server is back.
 */
package com.alvitra.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration

/**
 * The home feed (HomeActivity, PostsAdapter) and what its posts
 * offer, run from sign-in against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en")
class FeedJobsTest {

    /**
     * Shared state in Kotlin objects lives for the whole JVM, so it is reset here before every
     * test rather than relying on test order.
     */
    @Before
    fun setUp() {
        startFresh()
        (PostShareAndViewHelper.javaClass.getDeclaredField("trackedViewIds").apply { isAccessible = true }
            .get(null) as MutableSet<*>).clear()
        // countsUserId is also static and is put back to -1 by reflection.
        BottomNavBadgeHelper.javaClass.getDeclaredField("countsUserId").apply { isAccessible = true }.setInt(null, -1)
        // Every test but the guest one runs as a signed-in user, so the global guest flag is
        // cleared explicitly.
        GuestAuthHelper.isGuestSession = false
        AndroidxStartup.runInitializationProvider()
    }

    @After
    fun tearDown() {
        // Pending work is settled first and the shared web socket manager is disconnected
        // afterwards, so no live connection outlasts the test.
        settleCalls()
        SelaWebSocketManager.disconnect()
    }

    // ── The app as a user meets it

    /** Signs a seed user in (as the login screen stores it) and opens home the way MainActivity does. */
    private fun home(who: String = "omar", lang: String = "en", ready: (HomeActivity) -> Boolean = { it.posts.any { p -> p.id == 1 } }): HomeActivity {
        // The password comes from pw(), so "omar" signs in with "Omar12345".
        TestServer.signIn("$who@example.com", pw(who))
        // The language is stored before MainActivity is built, so it is already in place when both
        // activities are created.
        LocaleHelper.setRegisteredUserLang(appContext, lang)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainActivity only forwards. HomeActivity is then built from that same started intent, so
        // any extras MainActivity put on it reach the feed.
        val next = shadowOf(main).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        val a = Robolectric.buildActivity(HomeActivity::class.java, next).setup().get()
        // By default this waits until seed post 1 is listed. The paging test passes its own
        // predicate instead.
        waitUntil(what = "the feed") { ready(a) }
        return a
    }

    /**
     * The composer sits just before the posts, which fill the end of the adapter. With 6 items and
     * 5 posts its position is 6-5-1=0. When the offline banner takes position 0, 7 items and 5
     * posts give 1.
     */
    private fun HomeActivity.composer() = rv.holder(adapter.itemCount - posts.size - 1) as PostsAdapter.ComposerViewHolder

    /**
     * first() throws if the post is no longer listed, so callers must only ask for ids still in
     * the feed.
     */
    private fun post(a: HomeActivity, id: Int) = a.posts.first { it.id == id }

    /** Picks an entry of the popup menu shown last. */
    private fun pick(title: String) {
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The menu item is matched by exact title and its click is sent straight to the popup's
        // listener. An unknown title throws.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick((0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == title })
    }

    /** Picks an entry of the post's options menu (the ⋮ button). */
    private fun menu(h: PostsAdapter.PostViewHolder, title: Int) {
        // The title is resolved through the row's own context, so it matches the app language in
        // the Arabic tests.
        h.btnPostMore!!.performClick()
        pick(h.itemView.context.getString(title))
    }

    /** The dialog shown last, once its show listener has run. */
    private fun latest() = shadowOf(Looper.getMainLooper()).idle().let { ShadowDialog.getLatestDialog() }
    /**
     * These casts fail if the last dialog shown is of a different type, which catches the wrong
     * dialog opening.
     */
    private fun alert() = latest() as AlertDialog
    private fun AlertDialog.ok() = getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    private fun sheet() = latest() as BottomSheetDialog

    /**
     * Walks the tree depth first, each parent before its children, so every view of a dialog or
     * card can be searched by type or text.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun android.app.Dialog.all() = views(window!!.decorView)
    /**
     * Matches the exact text (or hint, below); first() throws when nothing matches, which doubles
     * as an assertion that the element exists.
     */
    private fun android.app.Dialog.text(t: String) = all().first { it is TextView && it.text.toString() == t } as TextView
    private fun android.app.Dialog.edit(hint: String) = all().first { it is EditText && it.hint?.toString() == hint } as EditText
    /**
     * Finds the list entry whose adapter item's toString() equals the label and clicks that
     * position with no child view.
     */
    private fun android.app.Dialog.item(t: String) = (this as AlertDialog).listView.let { lv ->
        val i = (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString() == t }
        lv.performItemClick(null, i, i.toLong())
    }

    /** The next activity this one started that matches (others started meanwhile are skipped). */
    private fun started(a: Activity, match: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        waitUntil(what = "a started activity") {
            // Non-matching intents are consumed and dropped while draining. The loop breaks when
            // the queue is empty so waitUntil can try again later.
            while (found == null) { val i = shadowOf(a).nextStartedActivity ?: break; if (match(i)) found = i }
            found != null
        }
        // The non-null assertion holds because waitUntil only returns once found is set.
        return found!!
    }

    /**
     * Matches on the component's class name only, ignoring action and extras.
     */
    private fun started(a: Activity, cls: Class<*>) = started(a) { it.component?.className == cls.name }

    /**
     * Only the most recent toast is compared, so an earlier toast with the same text does not
     * satisfy this.
     */
    private fun toast(text: String) = waitUntil(what = "toast \"$text\"") { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Capitalises the first letter and appends digits: "sara" gives "Sara12345".
     */
    private fun pw(who: String) = who.replaceFirstChar { it.uppercase() } + "12345"
    /**
     * Logs in through the API, not the app's stored session, to get a session token for writing on
     * the server directly.
     */
    private fun token(who: String) =
        TestServer.json("POST", "/api/login", """{"email":"$who@example.com","password":"${pw(who)}","device_name":"t"}""").getString("session_token")

    /** A post written on the server by a seed user (Sara 1, Omar 2, Lina 3) with the given JSON fields. */
    private fun newPost(who: String, fields: String) = TestServer.call("POST", "/api/posts",
        """{"user_id":${listOf("sara", "omar", "lina").indexOf(who) + 1},$fields}""", token(who))

    /**
     * The post is read as user 2 by default, so per-viewer fields such as my_reaction and
     * is_pinned reflect that user.
     */
    private fun serverPost(id: Int, viewer: Int = 2) = TestServer.json("GET", "/api/posts/$id?user_id=$viewer").getJSONObject("post")
    /**
     * Switches the server's outage on or off through a test-only endpoint, for tests about queued
     * work and the offline banner.
     */
    private fun down(on: Boolean) = TestServer.call("POST", "/_test/down", """{"down":$on}""")

    /** The 12 s probe of ServerConnectionWatcher, on the paused main looper's clock. */
    private fun probe() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13))

    /**
     * Opens the composer from its card and returns the dialog it shows.
     */
    private fun composerDialog(a: HomeActivity): AlertDialog {
        a.composer().btnComposer.performClick()
        return alert()
    }

    // ── The feed

    @Test
    fun homeFeedShowsServerPostsStoriesComposerAndRefreshes() {
        // Seed posts 1 to 5 arrive newest first.
        val a = home()
        assertEquals(listOf(5, 4, 3, 2, 1), a.posts.map { it.id })
        // Post 5 is a repost: its own text sits above a card holding the shared post's content.
        val repost = a.row(5)
        assertEquals("Sharing this one.", repost.tvContent.text.toString())
        assertEquals(View.VISIBLE, repost.cardSharedPost.visibility)
        assertEquals("صباح الخير! أول منشور لي هنا ☕", repost.tvSharedContent.text.toString())
        // The category and location tags are joined into one line with a spaced bullet.
        assertEquals("🥅 Football  •  📍 Syria - Aleppo", a.row(2).tvMetaTags!!.text.toString())
        assertEquals(View.VISIBLE, a.row(2).imgPostImage.visibility)

        // The stories row: the create card, my own group, then Lina's.
        waitUntil(what = "stories") { StorySessionStore.groups.size == 2 }
        val c = a.composer()
        assertEquals(3, c.recyclerStories!!.adapter!!.itemCount)
        // The hint is built from the signed-in user's display name.
        assertEquals("What's on your mind, Omar Haddad?", c.tvComposerHint.text.toString())

        // Pull to refresh brings a post written meanwhile.
        newPost("lina", """"content":"Fresh from Lina"""")
        // The swipe listener is read by reflection and called directly, since setting the
        // refreshing state from code does not notify it.
        val sr = a.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(sr)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The post written on the server after the first load only shows once the refresh has
        // fetched again.
        waitUntil(what = "refreshed feed") { a.posts.first().content == "Fresh from Lina" }
        assertEquals("Fresh from Lina", a.row(a.posts.first().id).tvContent.text.toString())
    }

    @Test
    fun sortAndCategoryFiltersReloadTheFeed() {
        val a = home()
        // Filters are chosen only after all 5 category entries are loaded, so the Sports label can
        // be found by text.
        waitUntil(what = "categories") { (a.composer().spFeedCategory!!.adapter?.count ?: 0) == 5 }
        val c = a.composer()
        // Position 2 of the sort spinner is used; the listener is called directly with no view.
        c.spFeedSort!!.onItemSelectedListener!!.onItemSelected(c.spFeedSort, null, 2, 2)   // Oldest
        waitUntil(what = "oldest first") { a.posts.map { it.id } == listOf(1, 2, 3, 4, 5) }

        val sp = c.spFeedCategory!!
        val sports = (0 until sp.adapter.count).first { sp.adapter.getItem(it) == "⚽ Sports" }
        // The id argument is given as 0, so the selection relies on the position passed.
        sp.onItemSelectedListener!!.onItemSelected(sp, null, sports, 0)
        // The Sports filter takes its sub-category Football too; the sort stays.
        waitUntil(what = "sports only") { a.posts.map { it.id } == listOf(2) }
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPage() {
        // 16 new posts plus the 5 seed posts make 21 on the server.
        repeat(16) { newPost("lina", """"content":"Note $it"""") }
        // The first page holds 15 posts, so this waits for exactly 15 instead of post 1.
        val a = home { it.posts.size == 15 }
        // repeat runs 0 to 15, so the newest is "Note 15".
        assertEquals("Note 15", a.posts.first().content)
        a.rv.holder(1)
        // A scroll far past the content reaches the end of the list and triggers the next page.
        a.rv.scrollBy(0, 100_000)
        // 15 + the remaining 6 = 21. The oldest seed post, id 1, ends the list.
        waitUntil(what = "second page") { a.posts.size == 21 }
        assertEquals(1, a.posts.last().id)
    }

    @Test
    fun serverDownShowsTheCachedFeedUnderTheOfflineBanner() {
        // Loading once with the server up leaves a feed that the second activity can show while
        // the server is down.
        home()
        down(true)
        // The second HomeActivity is built without extras, after the outage started.
        val b = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The first row's view type becomes -1, which the next line reads as the offline banner
        // holder.
        waitUntil(what = "offline banner") { b.adapter.getItemViewType(0) == -1 }
        val banner = b.rv.holder(0) as PostsAdapter.OfflineBannerViewHolder
        assertEquals(b.getString(R.string.offline_banner_base), banner.tvMessage.text.toString())
        // The same five posts are shown although the server cannot be reached.
        assertEquals(listOf(5, 4, 3, 2, 1), b.posts.map { it.id })

        // The watcher's probe finds the server back: the banner goes and the feed is reloaded.
        down(false)
        // probe() advances the main looper by 13 s, past the 12 s watcher interval, so one probe
        // runs against the restored server.
        probe()
        // Type 0 at position 0 means the banner row has gone.
        waitUntil(what = "banner gone") { b.adapter.getItemViewType(0) == 0 }
    }

    // ── The composer

    @Test
    fun composerPublishesTextWithCategoryAndLocation() {
        val a = home()
        val d = composerDialog(a)
        // Fields in the composer are found by their hint text, which follows the app language.
        d.edit(a.getString(R.string.composer_whats_on_mind)).setText("Selling my bike")
        // The category chips load after the dialog opens, so the test waits for them before
        // clicking.
        waitUntil(what = "category chips") { d.all().any { it is TextView && it.text.toString() == "🛒 Market" } }
        d.text("🛒 Market").performClick()
        // The country and city fields are looked up only after the location button is clicked.
        d.text(a.getString(R.string.composer_location_btn)).performClick()
        d.edit(a.getString(R.string.composer_country_hint)).setText("Syria")
        d.edit(a.getString(R.string.composer_city_hint)).setText("Homs")
        d.ok()
        toast(a.getString(R.string.composer_published))
        waitUntil(what = "new post on top") { a.posts.first().content == "Selling my bike" }
        // The stored post is read back from the server to confirm that the category and city were
        // sent, not just shown locally.
        val p = serverPost(a.posts.first().id)
        assertEquals(4, p.getInt("category_id"))
        assertEquals("Homs", p.getString("city"))
        // The dialog closes after a successful publish.
        assertFalse(d.isShowing)
    }

    @Test
    fun composerRefusesAnEmptyPost() {
        // The UI runs in Arabic here, which makes the layout right to left.
        val a = home(lang = "ar")
        val d = composerDialog(a)
        // Right to left, the category title keeps its gap at its end, before the chosen category.
        assertEquals(16, d.text(a.getString(R.string.composer_category_btn)).paddingEnd)
        // OK with nothing typed and no media attached.
        d.ok()
        assertEquals(a.getString(R.string.composer_empty_post), ShadowToast.getTextOfLatestToast())
        // The dialog stays open so the user can still write, and the server's feed for user 2
        // still holds only the 5 seed posts.
        assertTrue(d.isShowing)
        assertEquals(5, TestServer.json("GET", "/api/posts?user_id=2").getJSONArray("posts").length())
    }

    @Test
    fun composerUploadsAPickedImage() {
        val a = home()
        val d = composerDialog(a)
        d.text(a.getString(R.string.composer_add_image)).performClick()
        // Adding an image starts a GET_CONTENT picker for a result; that request is answered
        // below.
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // A real PNG is downloaded from the server into the cache to serve as the picked file.
        val png = File(a.cacheDir, "pick.png").apply { writeBytes(URL(TestServer.url + "/uploads/post-market.png").readBytes()) }
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // Finding the remove-image button shows the image was attached.
        d.text(a.getString(R.string.composer_remove_image))   // the image is attached
        d.ok()
        // The check on user 2 keeps other posts with images from ending the wait.
        waitUntil(what = "image post") { a.posts.first().image_url != null && a.posts.first().user_id == 2 }
        val url = serverPost(a.posts.first().id).getString("image_url")
        // The uploaded file can be fetched again from the URL the server stored.
        assertTrue(URL(url).readBytes().isNotEmpty())
    }

    @Test
    fun composerConvertsAndUploadsAPickedVideo() {
        val a = home()
        val d = composerDialog(a)
        d.text(a.getString(R.string.composer_add_video)).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        // The file's 64 zero bytes are never parsed as video; the shadows below supply what the
        // media APIs report.
        val uri = Uri.fromFile(File(a.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(64)) })
        val src = DataSource.toDataSource(a, uri)
        // Metadata is keyed by the DataSource built from the same URI: the clip reports that it
        // has video and lasts 3000 ms.
        ShadowMediaMetadataRetriever.addMetadata(src, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes")
        ShadowMediaMetadataRetriever.addMetadata(src, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000")
        // The extractor needs its own DataSource (with null headers) and one 320×240 AVC track of
        // 4096 bytes to read.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(a, uri, null), MediaFormat.createVideoFormat("video/avc", 320, 240), ByteArray(4096) { 7 })
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The conversion runs in the background; the remove-video button appears only when it has
        // finished.
        waitUntil(what = "converted video") { d.all().any { it is TextView && it.text.toString() == a.getString(R.string.composer_remove_video) } }
        d.edit(a.getString(R.string.composer_whats_on_mind)).setText("My clip")
        d.ok()
        waitUntil(what = "video post") { a.posts.first().content == "My clip" }
        // The uploaded video is stored under a .mp4 name.
        assertTrue(serverPost(a.posts.first().id).getString("video_url").endsWith(".mp4"))
    }

    @Test
    fun composerQueuesATextPostWhileTheServerIsDownAndSendsItLater() {
        val a = home()
        // The server goes down before the composer opens, so publishing must queue instead of
        // sending.
        down(true)
        val d = composerDialog(a)
        d.edit(a.getString(R.string.composer_whats_on_mind)).setText("Written offline")
        d.ok()
        toast(a.getString(R.string.composer_offline_queued))
        // One queued item, shown by the banner at position 0 with its pending-work text.
        assertEquals(1, OfflineStore.getPendingCount(a))
        assertEquals(a.getString(R.string.offline_banner_pending), (a.rv.holder(0) as PostsAdapter.OfflineBannerViewHolder).tvMessage.text.toString())

        down(false)
        probe()
        // After the probe sees the server again, the queued post is sent and appears at the top.
        waitUntil(what = "queued post sent") { a.posts.firstOrNull()?.content == "Written offline" }
        // The queue empties once sending succeeds, and the server's newest post for user 2 is the
        // one written offline.
        assertEquals(0, OfflineStore.getPendingCount(a))
        assertEquals("Written offline", TestServer.json("GET", "/api/posts?user_id=2").getJSONArray("posts").getJSONObject(0).getString("content"))
    }

    // ── Like and react

    @Test
    fun likeAndEmojiReactionUpdateTheCounts() {
        val a = home()
        // A plain tap is a like, and the row updates once the post model records it.
        a.row(4).btnLike.performClick()
        waitUntil(what = "liked") { post(a, 4).likes_count == 1 }
        assertEquals("❤️", a.row(4).tvLikeIcon.text.toString())
        assertEquals("1", a.row(4).tvLikesCount.text.toString())

        // A long press opens the emoji picker in a popup window, found through the application
        // shadow.
        a.row(4).btnLike.performLongClick()
        val picker = shadowOf(a.application).latestPopupWindow.contentView
        (views(picker).first { it is TextView && it.text.toString() == "😂" }).performClick()
        waitUntil(what = "reaction") { post(a, 4).my_reaction == "😂" }
        assertEquals("😂", a.row(4).tvLikeIcon.text.toString())
        val s = serverPost(4)
        assertEquals("😂", s.getString("my_reaction"))
        // The reaction replaces the like rather than adding one, so the count stays at 1.
        assertEquals(1, s.getInt("likes_count"))
    }

    @Test
    fun aLikeWhileTheServerIsDownIsShownAndSentLater() {
        val a = home()
        down(true)
        // A like during the outage is queued; the row shows the heart and count at once without
        // waiting for the server.
        a.row(4).btnLike.performClick()
        waitUntil(what = "queued like") { OfflineStore.getPendingCount(a) == 1 }
        assertEquals("❤️", a.row(4).tvLikeIcon.text.toString())
        assertEquals("1", a.row(4).tvLikesCount.text.toString())
        down(false)
        probe()
        // Both conditions are needed: the queue is empty and the server's count rose to 1.
        waitUntil(what = "like sent") { OfflineStore.getPendingCount(a) == 0 && serverPost(4).getInt("likes_count") == 1 }
    }

    // ── Who liked

    @Test
    fun likesCountOpensTheSheetOfWhoLiked() {
        val a = home()
        // Tapping the count, not the like button, opens the likers' sheet.
        a.row(1).tvLikesCount.performClick()
        val s = sheet()
        // Seed post 1 has two likers, listed once the sheet has loaded them.
        waitUntil(what = "likers") { s.all().any { it is RecyclerView && it.adapter?.itemCount == 2 } }
        s.text(a.getString(R.string.likes_post_title))
        // The summary line counts each reaction emoji separately.
        s.text("❤️ 1   😂 1")
    }

    // ── Comments sheet

    @Test
    fun commentAndReplyFromTheFeedsCommentsSheet() {
        val a = home()
        a.row(1).btnComments.performClick()
        val s = sheet()
        val title = s.findViewById<TextView>(R.id.tvSheetCommentsTitle)!!
        // The title carries the comment count, 2 for seed post 1, once the comments have loaded.
        waitUntil(what = "comments") { title.text.toString() == a.getString(R.string.comments_title_count, 2) }
        val input = s.findViewById<EditText>(R.id.etSheetCommentInput)!!
        val send = s.findViewById<ImageButton>(R.id.btnSheetSendComment)!!
        // The first tap has no text; the count below moving only from 2 to 3 shows it sent
        // nothing.
        send.performClick()    // nothing typed: nothing is sent
        input.setText("Nice one")
        send.performClick()
        waitUntil(what = "comment added") { title.text.toString() == a.getString(R.string.comments_title_count, 3) }
        // After a send the input is cleared, and the feed row's comment count follows the sheet.
        assertEquals("", input.text.toString())
        waitUntil(what = "feed count") { post(a, 1).comments_count == 3 }

        val list = s.findViewById<RecyclerView>(R.id.recyclerSheetComments)!!
        // Every comment row is bound so the one with the known text can be found.
        val first = (0 until list.adapter!!.itemCount).map { list.holder(it) as CommentsAdapter.ViewHolder }
            .first { it.tvContent.text.toString() == "Welcome aboard!" }
        first.btnReply.performClick()
        // Tapping reply shows the replying-to bar; the next send goes as a reply.
        assertEquals(View.VISIBLE, s.findViewById<View>(R.id.layoutSheetReplyingTo)!!.visibility)
        input.setText("Thanks from Omar")
        send.performClick()
        waitUntil(what = "reply added") { title.text.toString() == a.getString(R.string.comments_title_count, 4) }
        val c = TestServer.json("GET", "/api/posts/1/comments?user_id=2").getJSONArray("comments")
        val reply = (0 until c.length()).map { c.getJSONObject(it) }.first { it.getString("content") == "Thanks from Omar" }
        // The reply is stored with a parent_id, here 1, instead of as a top-level comment.
        assertEquals(1, reply.getInt("parent_id"))
    }

    @Test
    fun commentsSheetOfARestrictedPostShowsTheServersReason() {
        val a = home()
        a.row(3).btnComments.performClick()   // Lina lets only the people she follows comment
        val s = sheet()
        // No input bar is shown; the post model's restriction reason is shown word for word
        // instead.
        assertEquals(View.GONE, s.findViewById<View>(R.id.layoutSheetCommentInputBar)!!.visibility)
        assertEquals(post(a, 3).comment_restriction_reason, s.findViewById<TextView>(R.id.tvSheetCommentRestricted)!!.text.toString())
        assertEquals("Only people the author follows can comment", post(a, 3).comment_restriction_reason)
    }

    // ── Edit, delete, share

    @Test
    fun editAPostFromItsMenu() {
        val a = home()
        menu(a.row(2), R.string.post_menu_edit)
        // The edit field is found by the post's current text, since it is prefilled with it.
        val d = alert()
        (d.all().first { it is EditText && it.text.toString() == post(a, 2).content } as EditText).setText("Edited: what a match")
        d.ok()
        toast(a.getString(R.string.pedit_saved_ok))
        // The row and the server both hold the edited text after the save.
        assertEquals("Edited: what a match", a.row(2).tvContent.text.toString())
        assertEquals("Edited: what a match", serverPost(2).getString("content"))
    }

    @Test
    fun deleteAPostAndUndoAShare() {
        val a = home()
        menu(a.row(2), R.string.post_menu_delete)
        // The delete asks for confirmation; OK removes the post locally and on the server, which
        // then answers 404.
        alert().ok()
        toast(a.getString(R.string.post_del_ok))
        assertFalse(a.posts.any { it.id == 2 })
        assertEquals(404, TestServer.call("GET", "/api/posts/2").first)

        // Post 5 is the repost; its menu offers unshare instead of delete.
        menu(a.row(5), R.string.post_menu_unshare)
        val d = alert()
        assertEquals(a.getString(R.string.post_unshare_msg), d.findViewById<TextView>(android.R.id.message)!!.text.toString())
        d.ok()
        toast(a.getString(R.string.post_unshare_ok))
        assertEquals(404, TestServer.call("GET", "/api/posts/5").first)
        // Removing the repost brings the original post 1's share count back to 0.
        assertEquals(0, serverPost(1).getInt("shares_count"))
    }

    @Test
    fun repostWithACommentAndShareTheExternalLink() {
        val a = home()
        a.row(4).btnShare.performClick()
        // The share button opens a list dialog; the in-app entry then opens a second dialog for
        // the repost comment.
        alert().item(a.getString(R.string.share_in_app))
        val d = alert()
        d.edit(a.getString(R.string.share_comment_hint)).setText("Look at this phone")
        d.ok()
        toast(a.getString(R.string.share_ok))
        // The repost becomes the newest post, pointing at post 4 and carrying the typed comment as
        // content.
        waitUntil(what = "repost in feed") { a.posts.first().shared_post_id == 4 }
        assertEquals("Look at this phone", a.posts.first().content)

        a.row(4).btnShare.performClick()
        alert().item(a.getString(R.string.share_external))
        // The external share opens a chooser that wraps the SEND intent holding the text.
        val chooser = started(a) { it.action == Intent.ACTION_CHOOSER }
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text ends with the post's link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://posts.example/post/4"))
        // Both shares count on the server: the in-app repost and the external one.
        waitUntil(what = "two shares") { serverPost(4).getInt("shares_count") == 2 }
    }

    // ── Views

    @Test
    fun viewsOfOtherUsersPostsAreRecorded() {
        val a = home()
        val sara = a.row(4)
        // Binding another user's post records one view, and the row's count follows.
        waitUntil(what = "view count") { sara.tvViewsCount.text.toString() == "1" }
        // Binding the user's own post 2 records none, so its count stays 0.
        a.row(2)   // my own post
        assertEquals(1, serverPost(4).getInt("views_count"))
        assertEquals(0, serverPost(2).getInt("views_count"))
    }

    // ── Mute, report, not interested

    @Test
    fun muteAndUnmuteAPostsNotifications() {
        val a = home()
        // The same menu entry toggles: the first pick mutes the post on the server, the second
        // unmutes it.
        menu(a.row(4), R.string.post_menu_mute)
        toast(a.getString(R.string.post_muted_off))
        assertTrue(TestServer.json("GET", "/api/posts/4/is-muted?user_id=2").getBoolean("muted"))
        menu(a.row(4), R.string.post_menu_mute)
        toast(a.getString(R.string.post_muted_on))
        assertFalse(TestServer.json("GET", "/api/posts/4/is-muted?user_id=2").getBoolean("muted"))
    }

    @Test
    fun reportAPost() {
        val a = home()
        menu(a.row(4), R.string.post_menu_report)
        val d = alert()
        (d.all().first { it is RadioButton && it.text.toString() == a.getString(R.string.post_report_reason_2) }).performClick()
        d.edit(a.getString(R.string.post_report_details_hint)).setText("Fake offer")
        d.ok()
        toast(a.getString(R.string.post_report_sent_ok))
        // The reported post leaves the feed at once.
        assertFalse(a.posts.any { it.id == 4 })
        // The server holds the report: a second one is refused.
        assertEquals(409, TestServer.call("POST", "/api/posts/4/report", """{"user_id":2,"reason":"x"}""", token("omar")).first)
    }

    @Test
    fun notInterestedHidesTheAuthorsPosts() {
        // Signed in as user 1, hiding user 3's post.
        val a = home("sara")
        menu(a.row(3), R.string.post_menu_not_interested)
        toast(a.getString(R.string.post_not_interested_msg))
        // Every post by user 3 leaves the local feed, not just the chosen one, and the server's
        // feed for user 1 drops them too.
        assertFalse(a.posts.any { it.user_id == 3 })
        val feed = TestServer.json("GET", "/api/posts?user_id=1").getJSONArray("posts")
        assertFalse((0 until feed.length()).any { feed.getJSONObject(it).getInt("user_id") == 3 })
    }

    @Test
    fun notInterestedFromTheVideoFeedCanBeUndone() {
        // Users 3 and 2 each post something with a video_url, so the video feed has two entries.
        for (who in listOf("lina", "omar")) newPost(who, """"content":"$who clip","video_url":"/uploads/post-match.png"""")
        val a = home("sara")
        // Tapping the video overlay starts FullScreenVideoActivity; it is then built from that
        // started intent.
        a.row(a.posts.first { it.content == "lina clip" }.id).videoTouchOverlay.performClick()
        val v = Robolectric.buildActivity(FullScreenVideoActivity::class.java,
            started(a, FullScreenVideoActivity::class.java)).setup().get()
        waitUntil(what = "videos") { v.videos.size == 2 }
        (v.recycler.holder(0) as FullScreenVideoAdapter.VideoViewHolder).btnMore.performClick()
        pick(v.getString(R.string.post_menu_not_interested))
        // The other video stays; only user 3's entry is removed.
        waitUntil(what = "lina hidden") { v.videos.none { it.user_id == 3 } }
        assertFalse(TestServer.json("GET", "/api/posts?user_id=1").toString().contains("lina clip"))

        var undo: View? = null
        // The undo control appears after a delay in the activity's window, so the view tree is
        // searched again on each try.
        waitUntil(what = "undo") { undo = views(v.window.decorView).firstOrNull { it is TextView && it.text.toString() == v.getString(R.string.common_undo) }; undo != null }
        undo!!.performClick()
        // Undo restores user 3's post in the server's feed for user 1.
        waitUntil(what = "undone") { TestServer.json("GET", "/api/posts?user_id=1").toString().contains("lina clip") }
    }

    // ── Pin (profile)

    @Test
    fun pinAPostOnMyProfile() {
        home()
        // User 2 opens their own profile, which offers pin in the post menu.
        val p = Robolectric.buildActivity(UserProfileActivity::class.java, Intent().putExtra("USER_ID", 2)).setup().get()
        val rv = p.findViewById<RecyclerView>(R.id.recyclerProfile)
        waitUntil(what = "profile posts") { (rv.adapter?.itemCount ?: 0) >= 3 }
        // Position 0 is skipped and only post rows are kept before matching by text.
        val row = (1 until rv.adapter!!.itemCount).map { rv.holder(it) }.filterIsInstance<UserProfileAdapter.PostViewHolder>()
            .first { it.tvContent.text.toString().startsWith("What a match") }
        row.btnPostMore!!.performClick()
        pick(p.getString(R.string.post_menu_pin))
        // The pin is checked on the server's post record.
        waitUntil(what = "pinned") { serverPost(2).getBoolean("is_pinned") }
    }

    // ── Copy, save image, download video

    @Test
    fun copyTextSaveImageAndDownloadVideo() {
        newPost("lina", """"content":"clip","video_url":"/uploads/post-match.png"""")
        val a = home(lang = "ar")   // the app in Arabic on an English system: the saved toasts follow the app
        menu(a.row(2), R.string.post_menu_copy)
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The clipboard holds the post text exactly.
        assertEquals(post(a, 2).content, clip.getItemAt(0).text.toString())
        toast(a.getString(R.string.md_copied))

        // The gallery (MediaStore): the rows it hands out get streams the test can read.
        val media = shadowOf(a.application.contentResolver)
        val image = ByteArrayOutputStream()
        val video = ByteArrayOutputStream()
        // Rows 1 to 5 of each collection are covered, so any row id in that range is writable.
        // Both image rows share one buffer and both video rows another.
        for (row in 1..5) {
            media.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/$row"), image)
            media.registerOutputStream(Uri.parse("${MediaStore.Video.Media.EXTERNAL_CONTENT_URI}/$row"), video)
        }
        menu(a.row(2), R.string.post_menu_save_img)
        toast(a.getString(R.string.md_saved_img))
        assertTrue(image.size() > 0)
        // The newest post is the video written at the top of this test.
        menu(a.row(a.posts.first().id), R.string.post_menu_save_vid)
        toast(a.getString(R.string.md_saved_vid))
        // The saved video equals the served file byte for byte.
        assertTrue(URL(TestServer.url + "/uploads/post-match.png").readBytes().contentEquals(video.toByteArray()))
    }

    // ── Link previews and safe links

    @Test
    fun linkPreviewAndTheLeaveTheAppConfirmation() {
        // A page the server can read (served here on 127.0.0.1): its card carries the og: title, description and image.
        val png = URL(TestServer.url + "/uploads/post-match.png").readBytes()
        // The page's plain title differs from og:title, so a card showing "Match report" shows the
        // og: value won.
        val html = """<html><head><title>Plain</title><meta property="og:title" content="Match report">
            <meta property="og:description" content="All the goals"><meta property="og:image" content="/pic.png"></head></html>""".toByteArray()
        // Port 0 lets the system pick a free port, read back from the address when the post is
        // written.
        val site = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        site.createContext("/") { ex ->
            val (type, body) = if (ex.requestURI.path == "/pic.png") "image/png" to png else "text/html" to html
            ex.responseHeaders.add("Content-Type", type)
            // The exact length is sent before the body is written.
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        site.start()
        // newPost returns a pair whose second part is the response body holding post_id.
        val served = JSONObject(newPost("lina", """"content":"See http://127.0.0.1:${site.address.port}/match"""").second).getInt("post_id")
        // This second link points at a host that is not served here.
        newPost("lina", """"content":"Read https://news.example.org/today"""")
        val a = home()
        site.stop(0)
        val card = views(a.row(served).linkPreviewContainer!!)
        assertTrue(listOf("Match report", "All the goals").all { t -> card.any { it is TextView && it.text.toString() == t } })
        assertTrue(card.any { it is ImageView })
        // The newest post carries the unserved link: its card still shows, naming the host.
        val r = a.row(a.posts.first().id)
        assertEquals(View.VISIBLE, r.linkPreviewContainer!!.visibility)
        assertTrue(views(r.linkPreviewContainer!!).any { it is TextView && it.text.toString().contains("news.example.org") })
        assertEquals(View.GONE, a.row(2).linkPreviewContainer!!.visibility)   // a post with an image shows none

        val text = r.tvContent.text as Spanned
        // The content has exactly one clickable span, the link; clicking it asks before leaving
        // the app.
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(r.tvContent)
        val d = alert()
        // The message names the link's host.
        assertEquals(a.getString(R.string.ls_leave_msg_fmt, "news.example.org"), d.findViewById<TextView>(android.R.id.message)!!.text.toString())
        d.ok()
        // Only after OK is the link opened with ACTION_VIEW.
        val view = started(a) { it.action == Intent.ACTION_VIEW }
        assertEquals("https://news.example.org/today", view.dataString)
    }

    // ── Support with points

    @Test
    fun supportAPostWithPointsMovesTheBalance() {
        val a = home()
        a.row(4).btnSupport.performClick()
        val s = sheet()
        // The balance line is matched by prefix: the format is filled with "30" and an empty unit
        // and then trimmed.
        waitUntil(what = "balance") { s.all().any { it is TextView && it.text.toString().startsWith(a.getString(R.string.pts_your_bal_fmt, "30", "").trim()) } }
        val amount = s.edit(a.getString(R.string.sup_custom_hint))
        // 500 is more than the balance of 30, so the send is refused with a toast shown at once.
        amount.setText("500")
        s.text(a.getString(R.string.sup_send_custom_fmt, "500")).performClick()
        assertEquals(a.getString(R.string.sup_insufficient_fmt, "30"), ShadowToast.getTextOfLatestToast())

        amount.setText("5")
        s.text(a.getString(R.string.sup_send_custom_fmt, "5")).performClick()
        toast(a.getString(R.string.sup_sent_pts_fmt, "5"))
        // 30 - 5 = 25 for the sender, user 2.
        assertEquals(25.0, TestServer.json("GET", "/api/points/wallet/2").getDouble("balance"), 0.001)
        // The author of post 4, user 1, ends with 125, which means 120 before plus the 5 sent.
        assertEquals(125.0, TestServer.json("GET", "/api/points/wallet/1").getDouble("balance"), 0.001)
    }

    // ── Bottom navigation badges

    @Test
    fun bottomNavigationShowsTheServersUnreadCounts() {
        val a = home("sara")
        // The expected counts are read from the server for user 1.
        val notifs = TestServer.json("GET", "/api/notifications/1/unread-count").getInt("unread_count")
        val chats = TestServer.json("GET", "/api/chat/unread-total/1").getInt("unread_count")
        // Both must be above zero, or matching badges would prove nothing.
        assertTrue(notifs > 0 && chats > 0)
        val nav = a.findViewById<BottomNavigationView>(R.id.bottomNav)
        waitUntil(what = "badges") {
            nav.getBadge(R.id.nav_notifications)?.number == notifs && nav.getBadge(R.id.nav_messages)?.number == chats
        }
        // The toolbar badge shows the same unread notification count.
        val tb = a.findViewById<View>(R.id.badgeText) as TextView
        waitUntil(what = "toolbar badge") { tb.visibility == View.VISIBLE && tb.text.toString() == "$notifs" }
    }

    // ── From a post: follow, profile, block; guests

    @Test
    fun followOpenTheProfileAndBlockFromAPost() {
        val a = home("sara")
        val lina = a.row(3)
        // The button label switches from follow to following once the server accepts.
        assertEquals(a.getString(R.string.post_follow), lina.btnFollow.text.toString())
        lina.btnFollow.performClick()
        toast(a.getString(R.string.post_followed_ok))
        assertEquals(a.getString(R.string.post_following), a.row(3).btnFollow.text.toString())
        val followers = TestServer.json("GET", "/api/users/3/followers").getJSONArray("users")
        // User 1 now appears among user 3's followers.
        assertTrue((0 until followers.length()).any { followers.getJSONObject(it).getInt("id") == 1 })

        a.row(3).imgAvatar.performClick()
        // The avatar opens the author's profile with their id.
        assertEquals(3, started(a, UserProfileActivity::class.java).getIntExtra("USER_ID", 0))

        a.row(3).btnMessage.performClick()
        val chat = started(a, ChatActivity::class.java)
        // The message button opens a chat with the author, and the intent carries a positive
        // conversation id.
        assertEquals(3, chat.getIntExtra("OTHER_ID", 0))
        assertTrue(chat.getIntExtra("CONV_ID", 0) > 0)

        menu(a.row(3), R.string.post_menu_block)
        // Blocking asks for confirmation; afterwards no posts by user 3 remain.
        alert().ok()
        waitUntil(what = "blocked") { a.posts.none { it.user_id == 3 } }
        val blocked = TestServer.json("GET", "/api/users/1/blocked-list").toString()
        // The blocked list is checked as raw JSON text for the blocked user's key.
        assertTrue(blocked.contains("\"lina\""))
    }

    @Test
    fun aGuestIsAskedToSignInBeforeLiking() {
        // No sign-in happens: the guest language is set and HomeActivity is opened with the guest
        // extra.
        LocaleHelper.setGuestSessionLang("en")
        val a = Robolectric.buildActivity(HomeActivity::class.java, Intent().putExtra(GuestAuthHelper.EXTRA_GUEST_MODE, true)).setup().get()
        // The guest still sees the five seed posts.
        waitUntil(what = "guest feed") { a.posts.size == 5 }
        val c = a.composer()
        // The guest banner replaces the composer card.
        assertEquals(View.VISIBLE, c.cardGuestBanner!!.visibility)
        assertEquals(View.GONE, c.cardComposer!!.visibility)
        a.row(4).btnLike.performClick()
        // The like opens the sign-in dialog instead, and the server's count for post 4 stays 0.
        ShadowDialog.getLatestDialog().text(a.getString(R.string.guest_dialog_title))
        assertEquals(0, serverPost(4).getInt("likes_count"))
    }
}
