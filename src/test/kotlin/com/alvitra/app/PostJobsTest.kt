/*
 * Robolectric tests that drive the post details screen, the full-screen image viewer and the
 * vertical video feed against TestServer over real HTTP, then check both the views and what the
 * server stored. Each test signs in, builds an activity with setup(), and polls with waitUntil
 * until network results reach the views, because requests finish off the main thread. Server state
 * is read back through TestServer.json so a passing view check can't hide a request that never
 * reached the server. The /_test/down switch is shared by every test, which is why tearDown always
 * turns it off.
 */
package com.alvitra.app

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * Post details with its comments, offline copy and queue, reactions, comment menu and the
 * server watcher; the full-screen image; the vertical video feed. "The server is down" is the stand-in's
 * /_test/down switch: every /api/ call answers 503, the gateway answer OfflineStore.isServerUnavailableCode takes
 * for an unreachable server (the app's Retrofit client keeps one base URL per process, so it can't be pointed at a
 * second, stopped server mid-run).
 */
@RunWith(RobolectricTestRunner::class)
class PostJobsTest {
    /**
     * Expected text of post 1; tests compare it with tvDetailContent to tell when the post, or its
     * offline copy, has been bound.
     */
    private val post1 = "صباح الخير! أول منشور لي هنا ☕"

    @Before
    fun setUp() {
        startFresh()
        AndroidxStartup.reset()
    }

    @After
    fun tearDown() {
        // down(false) runs after every test, so a test that fails while the switch is on can't
        // leave every /api/ call answering 503 for the tests after it.
        settleCalls()
        down(false)
        SelaWebSocketManager.disconnect()
    }

    /**
     * The flag goes into the body unquoted, so down(true) posts {"down": true} as a JSON boolean.
     */
    private fun down(on: Boolean) = TestServer.call("POST", "/_test/down", """{"down": $on}""")

    /**
     * POST_OWNER_ID is always -1. SCROLL_TO_COMMENT_ID is added only for a positive id, so the
     * default -1 leaves the extra absent. setup() runs create, start and resume.
     */
    private fun details(postId: Int, scrollTo: Int = -1) = Robolectric.buildActivity(
        PostDetailsActivity::class.java,
        Intent(appContext, PostDetailsActivity::class.java).putExtra("POST_ID", postId).putExtra("POST_OWNER_ID", -1)
            .apply { if (scrollTo > 0) putExtra("SCROLL_TO_COMMENT_ID", scrollTo) }
    ).setup()

    /**
     * Reads only children currently attached to the RecyclerView, so the count is rows laid out on
     * screen rather than the adapter's item count. Every child must be a
     * CommentsAdapter.ViewHolder or the cast throws.
     */
    private fun rows(a: Activity): List<CommentsAdapter.ViewHolder> {
        val rv = a.findViewById<RecyclerView>(R.id.recyclerComments)
        return (0 until rv.childCount).map { rv.getChildViewHolder(rv.getChildAt(it)) as CommentsAdapter.ViewHolder }
    }

    /**
     * first() throws when no row has exactly this text, so a lookup doubles as an assertion that
     * the row exists.
     */
    private fun row(a: Activity, content: String) = rows(a).first { it.tvContent.text.toString() == content }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun serverComments(postId: Int): JSONArray = TestServer.json("GET", "/api/posts/$postId/comments?user_id=1").getJSONArray("comments")
    /**
     * Takes the first child of the input bar as the TextView that shows the offline banner and the
     * queued comments.
     */
    private fun pendingBox(a: Activity) = a.findViewById<LinearLayout>(R.id.layoutCommentInputBar).getChildAt(0) as TextView

    private fun send(a: Activity, text: String) {
        a.findViewById<EditText>(R.id.etCommentInput).setText(text)
        a.findViewById<View>(R.id.btnSendComment).performClick()
    }

    /**
     * Clicking the row's menu button makes the adapter build a PopupMenu; the shadow hands back
     * the most recent one.
     */
    private fun commentMenu(h: CommentsAdapter.ViewHolder): PopupMenu {
        h.btnMenu.performClick()
        return ShadowPopupMenu.getLatestPopupMenu()
    }

    /**
     * Calls the popup's click listener directly with the item found by id, skipping any on-screen
     * tap. In these tests comment menu ids 1, 2 and 3 are edit, delete and hide, and feed menu ids
     * 1 to 4 are unfollow, not interested, report and block.
     */
    private fun PopupMenu.pick(id: Int) = shadowOf(this).onMenuItemClickListener.onMenuItemClick(menu.findItem(id))

    /**
     * Depth-first walk that includes the root itself. A non-ViewGroup that doesn't match adds
     * nothing, so the result lists matches in layout order.
     */
    private fun <T : View> find(root: View, type: Class<T>): List<T> =
        if (type.isInstance(root)) listOf(type.cast(root)!!)
        else (root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { find(g.getChildAt(it), type) } } ?: emptyList()

    /**
     * Assumes the newest dialog is an androidx AlertDialog; a different dialog type fails the
     * cast.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun notificationOpensThePostWithItsThreadAndMarksTheLinkedComment() {
        TestServer.signIn("sara@example.com", "Sara12345")
        val a = details(1, scrollTo = 2).get()
        // Waits for both the two comments and the post text, since they arrive from separate
        // requests.
        waitUntil { rows(a).size == 2 && a.text(R.id.tvDetailContent) == post1 }
        assertEquals("سارة أحمد", a.text(R.id.tvDetailUsername))
        val reply = row(a, "شكراً عمر 🙏")
        assertEquals(a.getString(R.string.comment_reply_to_fmt, "Omar Haddad"), reply.tvReplyTo.text.toString())
        // A reply is indented by a 32-pixel start margin on its card.
        assertEquals(32, (reply.card.layoutParams as ViewGroup.MarginLayoutParams).marginStart)
        // The highlight of the linked comment is applied after a delay, so the looper is advanced
        // 300 ms before its background color is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(0xFFFFF3CD.toInt(), (reply.itemView.background as ColorDrawable).color)
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvNoComments).visibility)
    }

    @Test
    fun commentAndReplyReachTheServerAndTheList() {
        TestServer.signIn("sara@example.com", "Sara12345")
        val a = details(1).get()
        waitUntil { rows(a).size == 2 }
        send(a, "تعليق جديد")
        waitUntil { rows(a).size == 3 }
        assertEquals(a.getString(R.string.composer_published), toast())
        // A published comment clears the input field.
        assertEquals("", a.text(R.id.etCommentInput))

        // Replying to comment 1 shows the reply banner until the reply is sent; the banner is gone
        // again afterwards.
        row(a, "Welcome aboard!").btnReply.performClick()
        assertEquals(a.getString(R.string.pd_replying_to, "Omar Haddad"), a.text(R.id.tvReplyingTo))
        send(a, "ردّ على عمر")
        waitUntil { rows(a).size == 4 }
        assertEquals(a.getString(R.string.pd_replied_ok), toast())
        assertEquals(View.GONE, a.findViewById<View>(R.id.layoutReplyingTo).visibility)
        val saved = serverComments(1)
        val reply = (0 until saved.length()).map { saved.getJSONObject(it) }.first { it.getString("content") == "ردّ على عمر" }
        // The reply is stored with parent_id 1, the id of the comment it answered.
        assertEquals(1, reply.getInt("parent_id"))
    }

    @Test
    fun offlineCommentAndReplyWaitInTheBoxAndAreSentWhenTheNetworkIsBack() {
        TestServer.signIn("sara@example.com", "Sara12345")
        // Opening the screen once while the server is up lets it store the offline copy that the
        // next visit shows once the server is down.
        details(1).apply { waitUntil { rows(get()).size == 2 } }.pause().stop().destroy()
        down(true)
        val a = details(1).get()
        // The cached copy shows while the server is down.
        assertEquals(post1, a.text(R.id.tvDetailContent))
        assertEquals(2, rows(a).size)
        val box = pendingBox(a)
        // The banner appears only after the screen has found out that the server is unreachable.
        waitUntil { box.visibility == View.VISIBLE }
        assertEquals(a.getString(R.string.pd_offline_banner), box.text.toString())

        send(a, "بانتظار الشبكة")
        waitUntil { toast() == a.getString(R.string.pd_comment_queued) }
        row(a, "Welcome aboard!").btnReply.performClick()
        send(a, "ردّ مؤجل")
        waitUntil { toast() == a.getString(R.string.pd_reply_queued) }
        assertTrue(box.text.contains("بانتظار الشبكة"))
        assertTrue(box.text.contains(a.getString(R.string.pd_reply_prefix, "Omar Haddad") + "ردّ مؤجل"))
        // Both the comment and the reply sit in the OfflineStore queue, giving a pending count of
        // 2.
        assertEquals(2, OfflineStore.getPendingCount(a))

        down(false)
        val cm = a.getSystemService(ConnectivityManager::class.java)
        // Fires onAvailable on every network callback the screen registered, the same signal the
        // system sends when connectivity returns; activeNetwork must be non-null here.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        // Four rows means the two queued items were sent and reloaded next to the original two,
        // and the box hides once the queue is empty.
        waitUntil { rows(a).size == 4 && box.visibility == View.GONE }
        assertEquals(4, serverComments(1).length())
        assertEquals(0, OfflineStore.getPendingCount(a))
    }

    @Test
    fun theScreenNoticesTheServerGoingDownAndComingBack() {
        TestServer.signIn("sara@example.com", "Sara12345")
        down(true)
        // This post was never opened while the server was up, so there is no offline copy and the
        // content stays empty.
        val a = details(1).get()
        val box = pendingBox(a)
        waitUntil { box.visibility == View.VISIBLE }
        assertEquals(a.getString(R.string.pd_offline_banner), box.text.toString())
        assertEquals("", a.text(R.id.tvDetailContent))

        down(false)
        // The watcher probes /api/health every 12 seconds while the server is away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        waitUntil { a.text(R.id.tvDetailContent) == post1 && rows(a).size == 2 && box.visibility == View.GONE }
    }

    @Test
    fun reactionFromThePickerUpdatesTheChipsAndTheLikesSheetListsWhoReacted() {
        // Signs in as user 2, who reacts to the comment with id 2.
        TestServer.signIn("omar@example.com", "Omar12345")
        val a = details(1).get()
        waitUntil { rows(a).size == 2 }
        // A long press on the react button opens the emoji picker as a PopupWindow, not a dialog.
        row(a, "شكراً عمر 🙏").btnReact.performLongClick()
        val picker = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        find(picker.contentView, TextView::class.java).first { it.text == "😂" }.performClick()
        // One chip appears once the server has accepted the reaction and the row is bound again.
        waitUntil { row(a, "شكراً عمر 🙏").layoutReactions.childCount == 1 }
        val h = row(a, "شكراً عمر 🙏")
        assertEquals("😂", (h.layoutReactions.getChildAt(0) as TextView).text.toString())
        assertEquals(a.getString(R.string.comment_liked_fmt, "😂"), h.btnReact.text.toString())
        // The server lists the chosen emoji for comment 2, so the reaction was stored as well as
        // shown.
        assertEquals("😂", TestServer.json("GET", "/api/comments/2/likes").getJSONArray("likes").getJSONObject(0).getString("emoji"))

        h.tvLikesCount!!.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        // The likes sheet fills in asynchronously, so the test waits for the reacting user's name
        // to appear in it.
        waitUntil { find(sheet.window!!.decorView, TextView::class.java).any { it.text == "Omar Haddad" } }
    }

    @Test
    fun ownerOfThePostEditsHidesAndDeletesComments() {
        TestServer.signIn("sara@example.com", "Sara12345")
        val a = details(1).get()
        waitUntil { rows(a).size == 2 }

        // Menu item 1 opens an edit dialog whose first EditText holds the new text; the positive
        // button saves it.
        commentMenu(row(a, "شكراً عمر 🙏")).pick(1)
        find(latestAlert().window!!.decorView, EditText::class.java).first().setText("شكراً جزيلاً")
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { rows(a).any { it.tvContent.text == "شكراً جزيلاً" } }
        assertEquals(View.VISIBLE, row(a, "شكراً جزيلاً").tvEdited.visibility)

        // The post owner opens the menu on someone else's comment: edit is hidden while delete and
        // hide stay visible.
        val omars = commentMenu(row(a, "Welcome aboard!"))
        assertFalse(omars.menu.findItem(1).isVisible)          // not her comment: no edit
        assertTrue(omars.menu.findItem(2).isVisible && omars.menu.findItem(3).isVisible)
        omars.pick(3)
        waitUntil { rows(a).any { it.tvContent.text == a.getString(R.string.comment_hidden_text) } }
        // Index 0 of the server list is comment 1, now flagged is_hidden.
        assertTrue(serverComments(1).getJSONObject(0).getBoolean("is_hidden"))

        // Deleting the first row, the parent comment, empties the list on screen and on the
        // server, so its reply goes with it.
        commentMenu(rows(a)[0]).pick(2)
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { rows(a).isEmpty() }
        assertEquals(a.getString(R.string.pd_deleted_ok), toast())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvNoComments).visibility)
        assertEquals(0, serverComments(1).length())
    }

    @Test
    fun commentRules_blankTextIsNotSentAndARestrictedPostHidesTheBar() {
        TestServer.signIn("omar@example.com", "Omar12345")
        val a = details(1).get()
        waitUntil { rows(a).size == 2 }
        a.findViewById<EditText>(R.id.etCommentInput).setText("   ")
        // Whitespace-only text keeps the send button disabled while the clear button still shows.
        assertFalse(a.findViewById<View>(R.id.btnSendComment).isEnabled)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btnClearComment).visibility)
        // Clicking anyway only produces the prompt toast; the server still holds 2 comments.
        a.findViewById<View>(R.id.btnSendComment).performClick()
        assertEquals(a.getString(R.string.pd_write_comment_first), toast())
        assertEquals(2, serverComments(1).length())

        // Lina's post takes comments only from people she follows.
        val b = details(3).get()
        // Post 3 restricts comments, so the restriction text shows and the input bar is gone.
        waitUntil { b.findViewById<View>(R.id.tvCommentRestricted).visibility == View.VISIBLE }
        assertEquals(View.GONE, b.findViewById<View>(R.id.layoutCommentInputBar).visibility)
        // The restriction text shown is exactly the reason string carried by the loaded post.
        assertEquals(b.currentPost!!.comment_restriction_reason, b.text(R.id.tvCommentRestricted))

        // Without a post id there is nothing to show.
        assertTrue(Robolectric.buildActivity(PostDetailsActivity::class.java, Intent(appContext, PostDetailsActivity::class.java))
            .setup().get().isFinishing)
    }

    // ── Full-screen image and videos ────────────────────────────────────────────────

    private fun token(email: String, pw: String) =
        TestServer.json("POST", "/api/login", com.google.gson.Gson().toJson(LoginRequest(email, pw, "test"))).getString("session_token")

    /** A clip uploaded as the app's composer does (the bytes stand for a video; nothing here decodes them). */
    private fun uploadClip(token: String): String {
        // The multipart body is built by hand, so this boundary must match both the Content-Type
        // header and the delimiters written below.
        val b = "clip-boundary"
        val c = URL(TestServer.url + "/api/posts/upload-video").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        // The upload is authorised by the session token in this header, not by the app's signed-in
        // state.
        c.setRequestProperty("X-Session-Token", token)
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$b")
        c.outputStream.use {
            it.write("--$b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"clip.mp4\"\r\nContent-Type: video/mp4\r\n\r\n".toByteArray())
            // 4096 generated bytes serve as the file body; nothing in these tests reads them back.
            it.write(ByteArray(4096) { i -> i.toByte() })
            it.write("\r\n--$b--\r\n".toByteArray())
        }
        // Reads the response only on success; a non-2xx reply makes inputStream throw and fails
        // the test.
        return JSONObject(c.inputStream.bufferedReader().readText()).getString("video_url")
    }

    /** Video posts 6, 7 by Omar (whom Sara follows) and 8, 9 by Lina; returns post id -> video URL. */
    private fun videoPosts(): Map<Int, String> = listOf(2, 2, 3, 3).mapIndexed { i, uid ->
        val t = if (uid == 2) token("omar@example.com", "Omar12345") else token("lina@example.com", "Lina12345")
        // Each clip is uploaded with the token of the user who will own the post.
        val url = uploadClip(t)
        // Index i becomes post id i + 6, so the uid list [2, 2, 3, 3] gives posts 6 and 7 to user
        // 2 and 8 and 9 to user 3. This holds only if the server assigns ids 6 to 9 in creation
        // order.
        TestServer.json("POST", "/api/posts", """{"user_id": $uid, "content": "clip ${i + 6}", "video_url": "$url"}""", t)
        (i + 6) to url
    }.toMap()

    private fun reels(url: String, postId: Int) = Robolectric.buildActivity(
        FullScreenVideoActivity::class.java,
        Intent(appContext, FullScreenVideoActivity::class.java).putExtra("VIDEO_URL", url).putExtra("POST_ID", postId)
    ).setup()

    /**
     * Returns null when that page isn't laid out yet, which is why the waits use safe calls.
     */
    private fun page(a: FullScreenVideoActivity, pos: Int): FullScreenVideoAdapter.VideoViewHolder? =
        a.recycler.findViewHolderForAdapterPosition(pos) as? FullScreenVideoAdapter.VideoViewHolder

    /**
     * Advances the main looper 50 ms so scroll animations and posted layout work can run between
     * checks.
     */
    private fun frames(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun fullScreenImageLikesOpensThePostAndSaves() {
        TestServer.signIn("lina@example.com", "Lina12345")
        val url = TestServer.json("GET", "/api/posts/2").getJSONObject("post").getString("image_url")
        val a = Robolectric.buildActivity(FullScreenImageActivity::class.java,
            Intent(appContext, FullScreenImageActivity::class.java).putExtra("IMAGE_URL", url).putExtra("POST_ID", 2)).setup().get()

        a.findViewById<View>(R.id.btnLikeFull).performClick()
        waitUntil { toast() == a.getString(R.string.fs_updated_ok) }
        // The like is checked as seen by user 3, the viewer signed in here.
        assertTrue(TestServer.json("GET", "/api/posts/2?user_id=3").getJSONObject("post").getBoolean("is_liked_by_me"))

        a.findViewById<View>(R.id.btnCommentFull).performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(PostDetailsActivity::class.java.name, next.component!!.className)
        assertEquals(2, next.getIntExtra("POST_ID", -1))

        a.findViewById<View>(R.id.btnSaveImage).performClick()
        waitUntil { toast() == a.getString(R.string.fs_saved_ok) }
        // The saved image must be the only file in the app's Pictures folder, with a .jpg name and
        // some content.
        val saved = a.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single()
        assertTrue(saved.name.endsWith(".jpg") && saved.length() > 0)
    }

    @Test
    fun fullScreenImageRules_noPostHidesLikeAndCommentAndNoImageCloses() {
        TestServer.signIn("lina@example.com", "Lina12345")
        // Without POST_ID the like and comment buttons are hidden; without IMAGE_URL the activity
        // finishes at once.
        val chatImage = Robolectric.buildActivity(FullScreenImageActivity::class.java,
            Intent(appContext, FullScreenImageActivity::class.java).putExtra("IMAGE_URL", "/uploads/post-match.png")).setup().get()
        assertEquals(View.GONE, chatImage.findViewById<View>(R.id.btnLikeFull).visibility)
        assertEquals(View.GONE, chatImage.findViewById<View>(R.id.btnCommentFull).visibility)
        assertTrue(Robolectric.buildActivity(FullScreenImageActivity::class.java,
            Intent(appContext, FullScreenImageActivity::class.java)).setup().get().isFinishing)
    }

    @Test
    fun reelsSwipeLikeCommentAndShare() {
        val clips = videoPosts()
        TestServer.signIn("sara@example.com", "Sara12345")
        val c = reels(clips.getValue(6), 6)
        val a = c.get()
        waitUntil { a.videos.size == 4 }
        // The opened clip comes first and the other three follow in the order the activity builds
        // its list.
        assertEquals(listOf(6, 9, 8, 7), a.videos.map { it.id })
        waitUntil { page(a, 0)?.playerView?.player != null }
        assertEquals("Omar Haddad", page(a, 0)!!.tvAuthorName.text.toString())

        // Swipe up: the next video takes the player.
        a.recycler.smoothScrollToPosition(1)
        // frames() runs inside the wait so the smooth scroll keeps advancing on every poll until
        // page 1 holds the player.
        waitUntil { frames(); a.activePosition == 1 && page(a, 1)?.playerView?.player != null }
        assertEquals("clip 9", page(a, 1)!!.tvCaption.text.toString())

        page(a, 1)!!.btnLike.performClick()
        // Button text is the emoji, a newline, and the count.
        waitUntil { page(a, 1)!!.btnLike.text.toString() == "❤️\n1" }
        assertTrue(TestServer.json("GET", "/api/posts/9?user_id=1").getJSONObject("post").getBoolean("is_liked_by_me"))

        page(a, 1)!!.btnComment.performClick()
        assertTrue(a.isCommentsOpen)
        a.etVideoCommentInput.setText("رائع!")
        a.btnVideoSendComment.performClick()
        waitUntil { a.commentsList.size == 1 }
        assertEquals(a.getString(R.string.comments_title_count, 1), a.findViewById<TextView>(R.id.tvVideoCommentsTitle).text.toString())
        assertEquals("رائع!", serverComments(9).getJSONObject(0).getString("content"))
        // Back closes the open comments panel first instead of finishing the activity.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, a.findViewById<View>(R.id.videoCommentsPanel).visibility)
        assertFalse(a.isFinishing)

        frames()
        page(a, 1)!!.btnShare.performClick()
        // Picks the first share option and confirms; the share count then reads 1.
        latestAlert().listView.performItemClick(null, 0, 0)
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { page(a, 1)!!.btnShare.text.toString() == "🔄\n1" }
        // Ending the lifecycle lets the activity release its player before the next test.
        c.pause().stop().destroy()
    }

    @Test
    fun reelsMenuUnfollowsReportsHidesAndBlocks() {
        val clips = videoPosts()
        TestServer.signIn("sara@example.com", "Sara12345")
        val c = reels(clips.getValue(6), 6)
        val a = c.get()
        waitUntil { a.videos.size == 4 }
        fun menu(pos: Int): PopupMenu { frames(); page(a, pos)!!.btnMore.performClick(); return ShadowPopupMenu.getLatestPopupMenu() }

        menu(0).pick(1)                                            // Omar's video: unfollow
        waitUntil { toast() == a.getString(R.string.post_unfollowed) }
        // After unfollowing, user 2 no longer appears in the signed-in user's following list.
        assertEquals(0, TestServer.json("GET", "/api/users/1/following").getJSONArray("users").let { u ->
            (0 until u.length()).count { u.getJSONObject(it).getInt("id") == 2 } })

        // Confirming with the positive button sends the report with whatever reason the dialog
        // selects by default.
        menu(0).pick(3)                                            // report it, with the first reason
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        a.recycler.smoothScrollToPosition(1)
        waitUntil { frames(); a.activePosition == 1 }
        menu(1).pick(2)                                            // Lina's video: not interested
        // Marking post 9 as not interested removes both of user 3's videos, 8 and 9, on screen and
        // in the server feed.
        waitUntil { a.videos.map { it.id } == listOf(6, 7) }
        assertEquals(2, TestServer.json("GET", "/api/videos/feed?user_id=1").getInt("count"))

        waitUntil { frames(); a.activePosition == 1 }               // playback moved on to Omar's other video
        // Blocking user 2 removes the two remaining videos; with nothing left to play, the
        // activity finishes.
        menu(1).pick(4)                                            // block Omar: nothing is left to watch
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { a.isFinishing }
        assertEquals(2, TestServer.json("GET", "/api/users/1/blocked-list").getJSONArray("blocked").getJSONObject(0).getInt("id"))
        // A second report of post 6 gets 409, which shows the earlier report was stored.
        assertEquals(409, TestServer.call("POST", "/api/posts/6/report", """{"user_id": 1, "reason": "again"}""").first)
        c.destroy()
    }

    @Test
    fun savedVideosPlayFromTheirFilesWhileTheServerIsDown() {
        val clips = videoPosts()
        TestServer.signIn("sara@example.com", "Sara12345")
        reels(clips.getValue(6), 6).apply {
            waitUntil { get().videos.size == 4 }
            // The feed keeps its first three videos on the device.
            waitUntil { listOf(6, 9, 8).all { OfflineStore.isVideoCached(get(), clips.getValue(it)) } }
        }.pause().stop().destroy()
        down(true)
        val c = reels(clips.getValue(6), 6)
        val a = c.get()
        // With the server down, the feed is rebuilt from saved videos only, so post 7 is missing.
        waitUntil { a.videos.size == 3 }
        assertEquals(listOf(6, 9, 8), a.videos.map { it.id })     // 7 was never saved
        waitUntil { page(a, 0)?.playerView?.player != null }
        // A file URI scheme shows the player reads the saved copy instead of the server URL.
        assertEquals("file", page(a, 0)!!.playerView.player!!.currentMediaItem!!.localConfiguration!!.uri.scheme)
        c.pause().stop().destroy()
    }
}
