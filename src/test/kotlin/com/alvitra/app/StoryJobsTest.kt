/*
 * Exercises the story viewer, the story composer and the path from a story notification into the
 * viewer under Robolectric against TestServer. StorySessionStore is a shared static holder that
 * the viewer reads its groups from. reset empties it before each test, and loadFeed fills it from
 * the first feed page in the home screen's way, so a test must call loadFeed before opening the
 * viewer from the feed. Stories, likes, views and comments are created through TestServer calls,
 * and the screens are driven through clicks, dialogs and bottom sheets. Results are checked both
 * on the views and in the server's JSON.
 */
package com.alvitra.app

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO

/** Watching, creating and answering stories, and opening one from a notification. */
@RunWith(RobolectricTestRunner::class)
class StoryJobsTest {
    /**
     * StorySessionStore keeps its values across tests in the same process, so it is emptied here
     * along with the server reset.
     */
    @Before fun reset() {
        startFresh()
        StorySessionStore.groups = ArrayList(); StorySessionStore.myGroup = null
        StorySessionStore.hasMore = false; StorySessionStore.nextOffset = 0
    }

    /**
     * Logs in through the API with the app's LoginRequest and returns only the token, for direct
     * TestServer calls made as that user.
     */
    private fun token(email: String, pw: String) =
        TestServer.json("POST", "/api/login", Gson().toJson(LoginRequest(email, pw, "test"))).getString("session_token")

    /** The feed's first page kept in StorySessionStore, as HomeActivity.loadStories(reset = true) keeps it. */
    private fun loadFeed(uid: Int, pageSize: Int = 6) {
        // A synchronous Retrofit call at offset 0; the !! fails the test if the response has no
        // body.
        val body = RetrofitClient.getInstance().getStoriesFeed(uid, pageSize, 0).execute().body()!!
        StorySessionStore.groups.clear()
        StorySessionStore.myGroup = body.my_group
        // The signed-in user's own group comes first, but only when it has stories, so index 0 is
        // that user's group when one exists.
        body.my_group?.takeIf { it.stories.isNotEmpty() }?.let { StorySessionStore.groups.add(it) }
        val existing = StorySessionStore.groups.map { it.user_id }.toHashSet()
        // existing.add returns false for a user_id already in the set, so a feed group repeating
        // my_group's user, or an earlier group's user, is dropped. With my_group for user 2 and
        // groups for users 2 and 3, the list becomes [2, 3].
        StorySessionStore.groups.addAll(body.groups.filter { existing.add(it.user_id) })
        // The paging state the viewer uses to fetch the next user when it passes the last loaded
        // group.
        StorySessionStore.hasMore = body.has_more
        StorySessionStore.nextOffset = body.next_offset
        StorySessionStore.totalGroups = body.total_groups
    }

    /** The intent HomeActivity's stories row sends for the tapped group. */
    private fun viewerFromFeed(index: Int) = Robolectric.buildActivity(
        StoryViewerActivity::class.java,
        Intent(appContext, StoryViewerActivity::class.java)
            .putExtra("GROUP_INDEX", index).putExtra("STORY_INDEX", 0).putExtra("FROM_FEED", true)
    ).setup()

    private fun openFromFeed(index: Int): StoryViewerActivity = viewerFromFeed(index).get()

    /**
     * A generic findViewById, so each call site names the view type once.
     */
    private fun <T : View> Activity.v(id: Int): T = findViewById(id)
    private fun Activity.text(id: Int) = v<TextView>(id).text.toString()
    /**
     * Advances the main looper's clock by ms and runs the tasks that fall due in that time.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * null when no toast has been shown yet.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * Depth-first search that returns the first RecyclerView found, the receiver included.
     */
    private fun View.recycler(): RecyclerView? {
        if (this is RecyclerView) return this
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).recycler()?.let { return it }
        return null
    }

    /**
     * Returns the first TextView whose text equals t exactly, searching depth-first.
     */
    private fun View.withText(t: String): TextView? {
        if (this is TextView && text.toString() == t) return this
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).withText(t)?.let { return it }
        return null
    }

    /** Lays the sheet's list out so that its rows are bound, as a shown sheet would. */
    private fun RecyclerView.laidOut(): RecyclerView = apply {
        // A sheet's list under Robolectric is not given a size, so no view holders exist.
        // Measuring and laying it out at 1080x2000 binds its rows, so
        // findViewHolderForAdapterPosition can return them. Calling it again after a data change
        // rebinds the rows.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 2000)
    }

    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * body is the rest of the JSON object after user_id, passed without braces. The function
     * returns the server's story_id.
     */
    private fun story(tok: String, uid: Int, body: String): Int =
        TestServer.json("POST", "/api/stories", """{"user_id":$uid,$body}""", tok).getInt("story_id")

    // ------------------------------------------------------------------

    @Test
    fun watchFeedStoriesInOrderAndPageToTheNextUser() {
        // Adds a video story for user 3 on top of the seeded data, so that user's group holds an
        // image story and then this video.
        story(token("lina@example.com", "Lina12345"), 3, """"story_type":"video","content":"clip","media_url":"/uploads/clip.mp4"""")
        TestServer.signIn("sara@example.com", "Sara12345")
        loadFeed(1, pageSize = 1)   // one user per page: the viewer fetches the next user itself
        // With one group per page, hasMore must be true for the viewer to load more users by
        // itself.
        assertTrue(StorySessionStore.hasMore)
        val a = openFromFeed(0)

        // Lina's image story, then her video; each viewed story counts on the server (StoryViewCallback)
        assertEquals("لينا", a.text(R.id.tvSvUsername))
        assertEquals(View.VISIBLE, a.v<View>(R.id.imgSvMedia).visibility)
        // One progress segment per story of the current user.
        assertEquals(2, a.v<LinearLayout>(R.id.svSegmentsContainer).childCount)
        // On another user's story, report is offered and delete is hidden.
        assertEquals(View.VISIBLE, a.v<View>(R.id.btnSvReport).visibility)
        assertEquals(View.GONE, a.v<View>(R.id.btnSvDelete).visibility)
        // The counter reads 1 only after the view has been recorded on the server.
        waitUntil(what = "view counted") { a.text(R.id.btnSvViews) == "👁 1" }
        a.v<View>(R.id.btnSvNextStory).performClick()
        assertEquals(View.VISIBLE, a.v<View>(R.id.playerSvVideo).visibility)
        assertEquals(View.VISIBLE, a.v<View>(R.id.svVideoSeekBarRow).visibility)
        assertEquals("clip", a.text(R.id.tvSvCaption))
        // Once the viewer moves on, the first segment's bar stays full at 100.
        assertEquals(100, (a.v<LinearLayout>(R.id.svSegmentsContainer).getChildAt(0) as ProgressBar).progress)

        // End of Lina's stories: the next feed page brings Omar's text story
        a.v<View>(R.id.btnSvNextStory).performClick()
        // Passing the last story of the last loaded group makes the viewer fetch the next page;
        // the wait covers that request.
        waitUntil(what = "next user") { a.text(R.id.tvSvUsername) == "Omar Haddad" }
        assertEquals("Match day ⚽", a.text(R.id.tvSvBodyText))
        // 0xFF1573D4 is larger than Int.MAX_VALUE, so toInt() wraps it to the same negative value
        // ColorDrawable.color returns.
        assertEquals(0xFF1573D4.toInt(), (a.v<View>(R.id.svTextBg).background as ColorDrawable).color)
        assertEquals(View.GONE, a.v<View>(R.id.svVideoSeekBarRow).visibility)
        // Going back from a group's first story lands on the previous group's last story.
        a.v<View>(R.id.btnSvPrevStory).performClick()     // back to Lina's last story
        assertEquals("لينا", a.text(R.id.tvSvUsername)); assertEquals("clip", a.text(R.id.tvSvCaption))
        a.v<View>(R.id.btnSvNextStory).performClick()

        // A text story runs 6.5 s of wall-clock time: half way the bar is near 50, at its end the viewer
        // (no more users) closes
        val start = System.currentTimeMillis()
        // Each step sleeps 40 ms of real time and advances the looper by 60 ms, so both wall-clock
        // timing and looper tasks move forward. The loop stops early once the activity finishes.
        fun play(untilMs: Long) { while (!a.isFinishing && System.currentTimeMillis() - start < untilMs) { Thread.sleep(40); idleFor(60) } }
        play(3250)
        val bar = (a.v<LinearLayout>(R.id.svSegmentsContainer).getChildAt(0) as ProgressBar).progress
        // At 3250 ms into a 6.5 s story the bar should be near 50; the 45..60 range leaves room
        // for the step size.
        assertTrue("progress $bar", bar in 45..60)
        assertFalse(a.isFinishing)
        play(9000)
        // By 9000 ms the story has ended, and with no users left the viewer finishes with
        // RESULT_OK.
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        val feed = TestServer.json("GET", "/api/stories/feed?user_id=1", token = token("sara@example.com", "Sara12345"))
        val groups = feed.getJSONArray("groups")
        // No group in the server's feed still has has_unseen set, so every story shown was
        // recorded as seen.
        for (i in 0 until groups.length()) assertFalse(groups.getJSONObject(i).getBoolean("has_unseen"))
    }

    @Test
    fun viewerClosesWithoutStoriesOrSignedInUser() {
        TestServer.signIn("sara@example.com", "Sara12345")
        assertTrue(viewerFromFeed(0).also { it.destroy() }.get().isFinishing)   // nothing in StorySessionStore
        loadFeed(1)
        // The groups stay loaded after USER_ID is removed, so in the second case only the missing
        // user can make the viewer finish.
        appContext.getSharedPreferences("SelaPrefs", 0).edit().remove("USER_ID").commit()
        assertTrue(viewerFromFeed(0).also { it.destroy() }.get().isFinishing)   // no signed-in user
    }

    // ------------------------------------------------------------------

    /** The intent HomeActivity's "create story" card sends. */
    private fun openComposer() = Robolectric.buildActivity(CreateStoryActivity::class.java,
        Intent(appContext, CreateStoryActivity::class.java)).setup().get()

    private fun myStories(): List<JSONObject> {
        // Reads the feed as user 1 with a fresh token; a missing my_group means that user has no
        // stories.
        val g = TestServer.json("GET", "/api/stories/feed?user_id=1", token = token("sara@example.com", "Sara12345")).optJSONObject("my_group")
            ?: return emptyList()
        val arr = g.getJSONArray("stories")
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    @Test
    fun publishTextStoryWithColour() {
        TestServer.signIn("sara@example.com", "Sara12345")
        val a = openComposer()
        // The wait ends when the limits text matches story_limits_fmt formatted with these values,
        // which happens once the server's limits have been shown.
        waitUntil(what = "limits") { a.text(R.id.tvStoryLimitsInfo) == a.getString(R.string.story_limits_fmt, 300, 5, 30, 15) }
        a.v<LinearLayout>(R.id.layoutStoryColors).getChildAt(2).performClick()       // #7C3AED
        a.v<EditText>(R.id.etStoryText).setText("  Good morning  ")
        assertEquals("Good morning", a.text(R.id.tvStoryTextPreview).trim())
        // The preview shows trimmed text while the counter counts raw characters: two spaces, 12
        // letters and spaces, and two more spaces make 16 of 300.
        assertEquals("16 / 300", a.text(R.id.tvStoryCharCounter))
        a.v<View>(R.id.btnPublishStoryNow).performClick()
        // The composer finishes once the publish has succeeded.
        waitUntil(what = "published") { a.isFinishing }
        assertEquals(a.getString(R.string.story_published_24h), toast())
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        val s = myStories().single()
        assertEquals("text", s.getString("story_type")); assertEquals("Good morning", s.getString("content"))
        // The colour chosen from the row is stored as the story's bg_color.
        assertEquals("#7C3AED", s.getString("bg_color"))
    }

    @Test
    fun publishImageStoryWithCaption() {
        TestServer.signIn("sara@example.com", "Sara12345")
        val a = openComposer()
        a.v<View>(R.id.btnModeImage).performClick()
        assertEquals(a.getString(R.string.story_no_img_picked), a.text(R.id.tvStoryMediaPicked))
        a.v<View>(R.id.btnPickStoryMedia).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action); assertEquals("image/*", pick.intent.type)
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val uri = Uri.parse("content://media/picked/1")
        // The PNG bytes are registered for a content Uri in the shadow ContentResolver, so the
        // composer reads real image data when it opens that Uri.
        shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(View.VISIBLE, a.v<View>(R.id.imgStoryPreview).visibility)
        a.v<EditText>(R.id.etStoryText).setText("At the sea")
        a.v<View>(R.id.btnPublishStoryNow).performClick()
        waitUntil(what = "published") { a.isFinishing }
        val s = myStories().single()
        assertEquals("image", s.getString("story_type")); assertEquals("At the sea", s.getString("content"))
        // The server stores the image under a .jpg name, and requesting that path from TestServer
        // returns 200.
        assertTrue(s.getString("media_url"), s.getString("media_url").endsWith(".jpg"))
        assertEquals(200, TestServer.call("GET", java.net.URL(s.getString("media_url")).path).first)
    }

    @Test
    fun composerRefusesEmptyTextAndMissingMedia() {
        TestServer.signIn("sara@example.com", "Sara12345")
        val a = openComposer()
        a.v<EditText>(R.id.etStoryText).setText("   ")
        a.v<View>(R.id.btnPublishStoryNow).performClick()
        // Text made only of spaces counts as empty.
        assertEquals(a.getString(R.string.story_enter_text_first), toast())
        // Each mode checks its own input, and none of these attempts sends anything, as the empty
        // story list afterwards shows.
        a.v<View>(R.id.btnModeImage).performClick()
        a.v<View>(R.id.btnPublishStoryNow).performClick()
        assertEquals(a.getString(R.string.story_pick_img_first), toast())
        a.v<View>(R.id.btnModeVideo).performClick()
        a.v<View>(R.id.btnPublishStoryNow).performClick()
        assertEquals(a.getString(R.string.story_pick_vid_first), toast())
        assertFalse(a.isFinishing)
        assertTrue(myStories().isEmpty())
    }

    /** VideoTranscoder under Robolectric: the media classes are shadowed, so only its refusals can honestly run. */
    @Test
    fun videoStoryRefusesUnplayableAndTooLongVideos() {
        TestServer.signIn("sara@example.com", "Sara12345")
        val a = openComposer()
        a.v<View>(R.id.btnModeVideo).performClick()
        fun pickVideo(uri: Uri) {
            a.v<View>(R.id.btnPickStoryMedia).performClick()
            val pick = shadowOf(a).nextStartedActivityForResult
            assertEquals("video/*", pick.intent.type)
            shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        pickVideo(Uri.parse("content://media/video/1"))        // nothing the platform can read
        waitUntil(what = "refusal") { toast() == a.getString(R.string.vtr_not_playable) }
        val long = Uri.parse("content://media/video/2")
        val ds = DataSource.toDataSource(a, long)
        // Metadata registered for this Uri's DataSource makes the shadowed retriever report a
        // video track lasting 45000 ms.
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes")
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, "45000")
        pickVideo(long)
        // 45 s is over the limit of 30 that the message format is given.
        waitUntil(what = "too long") { toast() == a.getString(R.string.vtr_too_long_fmt, 30) }
        // The refused video is not kept, so the label still reads no video picked and publishing
        // still asks for one.
        assertEquals(a.getString(R.string.story_no_vid_picked), a.text(R.id.tvStoryMediaPicked))
        a.v<View>(R.id.btnPublishStoryNow).performClick()
        assertEquals(a.getString(R.string.story_pick_vid_first), toast())
    }

    // ------------------------------------------------------------------

    /** Sara on Omar's text story (story 1), opened from her feed. */
    private fun saraOnOmarsStory(): StoryViewerActivity {
        TestServer.signIn("sara@example.com", "Sara12345")
        loadFeed(1)
        // The index of user 2's group in the order loadFeed built.
        return openFromFeed(StorySessionStore.groups.indexOfFirst { it.user_id == 2 })
    }

    @Test
    fun likeThenFollowFromTheLikesList() {
        // Another user likes story 1 first, so the count reaches 2 after this user's like.
        TestServer.call("POST", "/api/stories/1/like", """{"user_id":3,"emoji":"🔥"}""", token("lina@example.com", "Lina12345"))
        val a = saraOnOmarsStory()
        a.v<View>(R.id.btnSvLike).performClick()
        waitUntil(what = "liked") { a.text(R.id.btnSvLike) == "❤️" }
        assertTrue(a.text(R.id.btnSvLikesCount).endsWith(" 2"))

        a.v<View>(R.id.btnSvLikesCount).performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        // The first RecyclerView inside the sheet's decor view is taken as the likes list.
        val rv = sheet.window!!.decorView.recycler()!!
        waitUntil(what = "likes") { rv.adapter!!.itemCount == 2 }
        assertTrue(sheet.window!!.decorView.withText(a.getString(R.string.sv_likes_title, 2)) != null)
        rv.laidOut()
        // Two rows, one per like. Their order is not assumed, so rows are picked by name.
        val rows = (0..1).map { rv.findViewHolderForAdapterPosition(it) as StoryLikesAdapter.VH }
        val lina = rows.single { it.tvName.text == "لينا" }
        assertEquals("🔥", lina.tvEmoji.text.toString())
        // The signed-in user's own row shows no follow button.
        assertEquals(View.GONE, rows.single { it !== lina }.btnFollow.visibility)   // myself
        assertEquals(a.getString(R.string.likes_plus_follow), lina.btnFollow.text.toString())
        lina.btnFollow.performClick()
        // Each poll lays out the list again and re-reads the holder at the same position, because
        // the adapter rebinds the row after the follow.
        waitUntil(what = "followed") { rv.laidOut().let { (it.findViewHolderForAdapterPosition(rows.indexOf(lina)) as StoryLikesAdapter.VH).btnFollow.text == a.getString(R.string.likes_follow_btn) } }
        val likes = TestServer.json("GET", "/api/stories/1/likes?user_id=1", token = token("sara@example.com", "Sara12345")).getJSONArray("likes")
        // On the server, user 1's view of the likes now marks user 3 as followed.
        assertTrue((0 until likes.length()).map { likes.getJSONObject(it) }.single { it.getInt("user_id") == 3 }.getBoolean("is_following"))
    }

    @Test
    fun commentReplyAndDelete() {
        val a = saraOnOmarsStory()
        a.v<View>(R.id.btnSvComments).performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val rv = sheet.findViewById<RecyclerView>(R.id.recyclerSheetComments)!!
        val input = sheet.findViewById<EditText>(R.id.etSheetCommentInput)!!
        val send = sheet.findViewById<View>(R.id.btnSheetSendComment)!!
        // The empty-state view appears once the empty comment list has loaded.
        waitUntil(what = "empty list") { sheet.findViewById<View>(R.id.tvSheetNoComments)!!.visibility == View.VISIBLE }

        input.setText("   "); send.performClick()                  // blank text sends nothing
        input.setText("Great goal"); send.performClick()
        waitUntil(what = "comment") { rv.adapter!!.itemCount == 1 }
        // After a send the input is cleared and the comments button count rises to 1.
        assertEquals("", input.text.toString())
        assertEquals("💬 1", a.text(R.id.btnSvComments))

        // Reply: my own comment offers reply and delete
        (rv.laidOut().findViewHolderForAdapterPosition(0) as StoryCommentsAdapter.VH).tvActions.performClick()
        // Item 0 of the actions list is reply.
        latestAlert().listView.performItemClick(null, 0, 0)
        // Reply mode shows the replying-to bar, and the next send goes out as a reply.
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.layoutSheetReplyingTo)!!.visibility)
        input.setText("Thanks"); send.performClick()
        waitUntil(what = "reply") { rv.adapter!!.itemCount == 2 }
        val second = (rv.laidOut().findViewHolderForAdapterPosition(1) as StoryCommentsAdapter.VH)
        // The reply's header ends with the reply tag holding the parent comment author's name.
        assertTrue(second.tvHead.text.toString(), second.tvHead.text.endsWith(a.getString(R.string.sv_reply_tag_fmt, "سارة أحمد")))
        val onServer = TestServer.json("GET", "/api/stories/1/comments?user_id=1").getJSONArray("comments")
        // On the server, the second comment's parent_id is the first comment's id.
        assertEquals(onServer.getJSONObject(0).getInt("id"), onServer.getJSONObject(1).getInt("parent_id"))

        // Deleting the first comment takes its reply with it
        (rv.findViewHolderForAdapterPosition(0) as StoryCommentsAdapter.VH).tvActions.performClick()
        // Item 1 of the actions list is delete.
        latestAlert().listView.performItemClick(null, 1, 1)
        waitUntil(what = "deleted") { rv.adapter!!.itemCount == 0 }
        // The title's count of 0 shows that the deleted comment and its reply are both gone from
        // the sheet.
        assertEquals(a.getString(R.string.sv_comments_title, 0), sheet.findViewById<TextView>(R.id.tvSheetCommentsTitle)!!.text.toString())
        assertEquals(0, TestServer.json("GET", "/api/stories/1/comments?user_id=1").getJSONArray("comments").length())
    }

    @Test
    fun ownerSeesViewersThenDeletesAStory() {
        val omar = token("omar@example.com", "Omar12345")
        // A second story for user 2, plus a view of story 1 by user 1, give one viewer to list and
        // one story left after the delete.
        val second = story(omar, 2, """"story_type":"text","content":"Second","bg_color":"#059669"""")
        TestServer.call("POST", "/api/stories/1/view", """{"user_id":1}""", token("sara@example.com", "Sara12345"))
        TestServer.signIn("omar@example.com", "Omar12345")
        loadFeed(2)
        val a = openFromFeed(0)                                  // my own stories lead the row
        assertEquals(View.VISIBLE, a.v<View>(R.id.btnSvDelete).visibility)
        // On the user's own story, delete is offered and report is hidden.
        assertEquals(View.GONE, a.v<View>(R.id.btnSvReport).visibility)

        a.v<View>(R.id.btnSvViews).performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val title = sheet.window!!.decorView.withText(a.getString(R.string.sv_views_title, 1))!!
        // The viewers list sits next to the title, as child 1 of the title's parent LinearLayout.
        val listBox = (title.parent as LinearLayout).getChildAt(1) as LinearLayout
        waitUntil(what = "viewers") { listBox.childCount == 1 }
        val row = listBox.getChildAt(0) as LinearLayout
        // In each viewer row, child 1 is a LinearLayout whose first TextView holds the viewer's
        // display name.
        assertEquals("سارة أحمد", ((row.getChildAt(1) as LinearLayout).getChildAt(0) as TextView).text.toString())
        sheet.dismiss()

        a.v<View>(R.id.btnSvDelete).performClick()
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil(what = "deleted") { toast() == a.getString(R.string.sv_del_ok) }
        // After the delete the viewer stays open on the remaining story, and the segments shrink
        // to one.
        assertEquals("Second", a.text(R.id.tvSvBodyText))
        assertEquals(1, a.v<LinearLayout>(R.id.svSegmentsContainer).childCount)
        // The deleted story answers 404 for its owner while the other story still loads.
        assertEquals(404, TestServer.call("GET", "/api/stories/item/1?user_id=2", token = omar).first)
        assertEquals(200, TestServer.call("GET", "/api/stories/item/$second?user_id=2", token = omar).first)
    }

    @Test
    fun reportStoryRemovesItFromTheViewer() {
        val a = saraOnOmarsStory()
        val others = StorySessionStore.groups.size
        a.v<View>(R.id.btnSvReport).performClick()
        latestAlert().listView.performItemClick(null, 1, 1)       // spam or scam
        waitUntil(what = "reported") { toast() == a.getString(R.string.sv_rep_ok) }
        // Reporting removes the reported user's whole group from StorySessionStore, so the list
        // shrinks by exactly one.
        assertEquals(others - 1, StorySessionStore.groups.size)
        assertTrue(StorySessionStore.groups.none { it.user_id == 2 })
        // The server holds the report: a second one is refused
        val again = TestServer.call("POST", "/api/stories/1/report", """{"user_id":1,"reason":"x"}""", token("sara@example.com", "Sara12345"))
        // A second report of the same story by the same user is refused with 409.
        assertEquals(409, again.first)
    }

    @Test
    fun othersSeeOnlyTheViewCount() {
        TestServer.call("POST", "/api/stories/1/view", """{"user_id":3}""", token("lina@example.com", "Lina12345"))
        val a = saraOnOmarsStory()
        // User 3's view plus this one bring the counter to 2.
        waitUntil(what = "views") { a.text(R.id.btnSvViews) == "👁 2" }
        a.v<View>(R.id.btnSvViews).performClick()
        // On someone else's story, the views button only shows the count as a toast.
        assertEquals(a.getString(R.string.sv_views_toast, 2), toast())
    }

    // ------------------------------------------------------------------

    /** The intent NotificationsActivity.openDetails sends for a notification of the server. */
    private fun detailsIntent(n: JSONObject) = Intent(appContext, NotificationDetailsActivity::class.java)
        .putExtra("NOTIF_ID", n.getInt("id")).putExtra("NOTIF_MESSAGE", n.getString("message"))
        .putExtra("NOTIF_TYPE", n.getString("type")).putExtra("NOTIF_TIME", n.optString("created_at"))
        .putExtra("NOTIF_ACTOR", n.optString("actor_username")).putExtra("NOTIF_ACTOR_ID", n.optInt("actor_id", -1))
        .putExtra("NOTIF_POST_ID", n.optInt("post_id", -1)).putExtra("NOTIF_COMMENT_ID", n.optInt("comment_id", -1))
        .putExtra("NOTIF_CONVERSATION_ID", -1).putExtra("NOTIF_ADMIN_MSG_ID", -1)
        .putExtra("NOTIF_STORY_ID", n.optInt("story_id", -1))

    /**
     * User 1 publishes a story and user 2 comments on it; the function returns user 1's first
     * story_comment notification.
     */
    private fun saraStoryCommentedByOmar(): JSONObject {
        val sara = token("sara@example.com", "Sara12345")
        val sid = story(sara, 1, """"story_type":"text","content":"Coffee time"""")
        TestServer.call("POST", "/api/stories/$sid/comments", """{"user_id":2,"content":"Enjoy!"}""", token("omar@example.com", "Omar12345"))
        TestServer.signIn("sara@example.com", "Sara12345")
        val list = TestServer.json("GET", "/api/notifications/1", token = sara).getJSONArray("notifications")
        return (0 until list.length()).map { list.getJSONObject(it) }.first { it.getString("type") == "story_comment" }
    }

    @Test
    fun storyCommentNotificationOpensTheStoryWithItsComments() {
        val n = saraStoryCommentedByOmar()
        // Built from the intent the notifications list would send for this notification.
        val d = Robolectric.buildActivity(NotificationDetailsActivity::class.java, detailsIntent(n)).setup().get()
        val go = d.v<TextView>(R.id.btnGoTo)
        assertEquals(d.getString(R.string.notif_dest_story_cmts), go.text.toString())
        go.performClick()
        // The go button starts the viewer and then finishes the details screen.
        waitUntil(what = "viewer started") { d.isFinishing }
        val next = shadowOf(d).nextStartedActivity
        assertEquals(StoryViewerActivity::class.java.name, next.component!!.className)
        // AUTO_OPEN_SHEET set to comments makes the viewer open the comments sheet by itself.
        assertEquals("comments", next.getStringExtra("AUTO_OPEN_SHEET"))

        // The viewer is built from the exact intent the details screen started.
        val a = Robolectric.buildActivity(StoryViewerActivity::class.java, next).setup().get()
        assertEquals("Coffee time", a.text(R.id.tvSvBodyText))
        idleFor(300)                                            // the sheet opens after the first render
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val rv = sheet.findViewById<RecyclerView>(R.id.recyclerSheetComments)!!
        waitUntil(what = "comments") { rv.adapter!!.itemCount == 1 }
        val row = rv.laidOut().findViewHolderForAdapterPosition(0) as StoryCommentsAdapter.VH
        assertEquals("Enjoy!", row.tvBody.text.toString())
        // As the story's owner, the user is offered both reply and delete on another user's
        // comment.
        assertEquals(a.getString(R.string.sv_actions_reply_del), row.tvActions.text.toString())  // my story: I may delete
    }

    @Test
    fun notificationOfADeletedStoryStaysWithAMessage() {
        val n = saraStoryCommentedByOmar()
        // The story is deleted before the details screen opens, so the notification points at a
        // story that no longer exists.
        TestServer.call("DELETE", "/api/stories/${n.getInt("story_id")}?user_id=1", token = token("sara@example.com", "Sara12345"))
        val d = Robolectric.buildActivity(NotificationDetailsActivity::class.java, detailsIntent(n)).setup().get()
        val go = d.v<View>(R.id.btnGoTo)
        go.performClick()
        // The button is disabled while the lookup runs and enabled again when the answer arrives.
        assertFalse(go.isEnabled)
        waitUntil(what = "answer") { go.isEnabled }
        // A missing story only shows a toast: the details screen stays open and nothing is
        // started.
        assertEquals(d.getString(R.string.notif_story_missing), toast())
        assertFalse(d.isFinishing)
        assertEquals(null, shadowOf(d).nextStartedActivity)
    }
}
