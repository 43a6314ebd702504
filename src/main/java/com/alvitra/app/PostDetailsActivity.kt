/*
 * Shows one post with its comments, and lets a signed-in user like, react, share, comment, reply,
 * edit, delete and mute; guests get a read-only view with a sign-in banner. onCreate reads the
 * post and owner ids from the intent, binds the views and wires the listeners. For non-guests it
 * then paints any cached post and comments, and fetches both from the server through Retrofit
 * callbacks. Each fetched post goes through bindPostToUi, and each fetched comment list refills
 * the one shared list held by CommentsAdapter; for non-guests both are written back to
 * OfflineStore. When sending a comment hits a network error or a server-unavailable code, it is
 * queued in OfflineStore and listed in a pending box inside the input bar, and the
 * ServerConnectionWatcher callback reloads everything.
 */
package com.alvitra.app

import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.button.MaterialButton
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.math.max

/**
 * Most views are lateinit and are bound only after the early finish() check in onCreate, so no
 * method that touches them may run before that point.
 */
class PostDetailsActivity : SelaBaseActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var imgDetailAvatar: CircleImageView
    private lateinit var tvUsername: TextView
    /**
     * Nullable, like tvCommentRestricted and layoutCommentInputBar below, so every use goes
     * through ?. and skips the step if the view is absent.
     */
    private var tvDetailMetaTags: TextView? = null
    private var tvCommentRestricted: TextView? = null
    private var layoutCommentInputBar: View? = null
    private lateinit var tvContent: TextView
    private lateinit var tvTime: TextView
    /**
     * Internal rather than private, so other classes in the module can reach them. Inside this
     * class they are written by bindPostToUi and by the local like update in toggleLike.
     */
    internal lateinit var tvLikesCount: TextView
    internal lateinit var tvLikeIcon: TextView
    private lateinit var tvDetailSharesCount: TextView
    private lateinit var tvDetailViewsCount: TextView
    private lateinit var btnDetailShare: View
    private lateinit var cardDetailSharedPost: View
    private lateinit var imgDetailSharedAvatar: CircleImageView
    private lateinit var tvDetailSharedUsername: TextView
    private lateinit var tvDetailSharedTime: TextView
    private lateinit var tvDetailSharedContent: TextView
    private lateinit var imgDetailSharedImage: ImageView
    private lateinit var videoDetailSharedPost: VideoView
    private lateinit var imgDetailPostImage: ImageView
    private lateinit var videoDetailPost: VideoView
    private lateinit var recyclerComments: RecyclerView
    private lateinit var tvNoComments: TextView
    private lateinit var layoutPostActions: LinearLayout
    private lateinit var layoutReplyingTo: LinearLayout
    private lateinit var tvReplyingTo: TextView
    private lateinit var btnCancelReply: TextView
    private lateinit var scrollEmojiBar: HorizontalScrollView
    private lateinit var imgCurrentUserCommentAvatar: CircleImageView
    private lateinit var etCommentInput: EditText
    private lateinit var btnToggleEmojiBar: TextView
    private lateinit var btnClearComment: TextView
    private lateinit var btnSendComment: ImageButton

    /**
     * Built in onCreate around the same comments list object. Every change to that list below is
     * followed by updateComments so the rows redraw.
     */
    private lateinit var commentsAdapter: CommentsAdapter

    /**
     * -1 means the intent carried no post id; onCreate finishes the activity in that case, so
     * every later request uses a real id.
     */
    private var postId: Int = -1
    /**
     * Resolved through GuestAuthHelper; a non-guest with 0 or less is turned away in onCreate. It
     * is passed with almost every API call and given to the adapter.
     */
    internal var currentUserId: Int = -1
    /**
     * Starts from the POST_OWNER_ID extra and is replaced by the loaded post's user_id in
     * bindPostToUi.
     */
    private var postOwnerId: Int = -1
    /**
     * -1 means there is no comment to jump to. Otherwise the first successful loadComments scrolls
     * to it once, and didInitialScroll stops later reloads from jumping again.
     */
    private var scrollToCommentId: Int = -1
    private var didInitialScroll: Boolean = false
    /**
     * Non-null while reply mode is on: the send button then calls replyComment with its id instead
     * of addComment, and cancelReplyMode sets it back to null.
     */
    private var replyingToComment: Comment? = null
    /**
     * The one list shared with CommentsAdapter. Loads clear and refill it in place rather than
     * assigning a new list, so the adapter and the cache calls always see the same object.
     */
    private val comments = mutableListOf<Comment>()
    /**
     * Set only by setupPendingCommentsBox, and only when the input bar is a LinearLayout. While it
     * is null, refreshPendingCommentsBox still marks the watcher offline but shows nothing.
     */
    private var tvPendingCommentsBox: TextView? = null
    private lateinit var connectionWatcher: ServerConnectionWatcher
    /**
     * When true there is no menu, no comment bar, no pending box and no offline caching; many
     * branches below test this flag.
     */
    private var isGuestMode: Boolean = false

    /**
     * Null until a cached or fetched post is bound; the like, reaction, likes-sheet and share
     * handlers return early while it is null.
     */
    internal var currentPost: Post? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any RetrofitClient.instance call made by this screen.
        RetrofitClient.init(applicationContext)
        // Resize mode, together with the inset listener below, keeps the comment bar visible above
        // the keyboard.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        setContentView(R.layout.activity_post_details)

        val root = findViewById<View>(R.id.rootPostDetails)
        val toolbarLocal = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbarPostDetails)
        val inputBar = findViewById<View>(R.id.layoutCommentInputBar)
        // The top system-bar inset pads the toolbar and the side insets pad the root. The input
        // bar's bottom padding is the larger of the navigation bar and the keyboard: with
        // bars.bottom 48 and ime.bottom 900 it gets 900 and sits above the keyboard, and with the
        // keyboard closed (ime 0) it drops back to 48. Returning CONSUMED stops child views from
        // applying the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            toolbarLocal.setPadding(0, bars.top, 0, 0)
            v.setPadding(bars.left, 0, bars.right, 0)
            inputBar.setPadding(0, 0, 0, kotlin.math.max(bars.bottom, ime.bottom))
            WindowInsetsCompat.CONSUMED
        }
        // Asks for an inset pass right away so the padding is set before the first layout.
        ViewCompat.requestApplyInsets(root)

        // Only the profile image URL is read from these prefs, in setupBottomCommentBar.
        val prefs = getSharedPreferences("SelaPrefs", android.content.Context.MODE_PRIVATE)
        scrollToCommentId = intent.getIntExtra("SCROLL_TO_COMMENT_ID", -1)
        isGuestMode = GuestAuthHelper.isGuest(this)
        currentUserId = GuestAuthHelper.resolveUserId(this)
        postId = intent.getIntExtra("POST_ID", -1)
        postOwnerId = intent.getIntExtra("POST_OWNER_ID", -1)

        // Guests may continue with any resolved user id; a signed-in user needs an id above 0, and
        // every user needs a post id. The return skips all view binding, so nothing below runs.
        if (postId == -1 || (!isGuestMode && currentUserId <= 0)) {
            finish()
            return
        }

        toolbar = findViewById(R.id.toolbarPostDetails)
        toolbar.setNavigationOnClickListener { finish() }

        // The mute menu exists only for signed-in users. Only the mute item is handled; any other
        // item returns false and is left unconsumed.
        if (!isGuestMode) {
            toolbar.inflateMenu(R.menu.post_details_menu)
            toolbar.setOnMenuItemClickListener { menuItem ->
                if (menuItem.itemId == R.id.action_mute_post) {
                    toggleMute()
                    true
                } else false
            }
        }

        imgDetailAvatar = findViewById(R.id.imgDetailAvatar)
        tvUsername = findViewById(R.id.tvDetailUsername)
        tvDetailMetaTags = findViewById(R.id.tvDetailMetaTags)
        tvCommentRestricted = findViewById(R.id.tvCommentRestricted)
        layoutCommentInputBar = findViewById(R.id.layoutCommentInputBar)
        tvContent = findViewById(R.id.tvDetailContent)
        tvTime = findViewById(R.id.tvDetailTime)
        tvLikesCount = findViewById(R.id.tvDetailLikesCount)
        tvLikeIcon = findViewById(R.id.tvDetailLikeIcon)
        tvDetailSharesCount = findViewById(R.id.tvDetailSharesCount)
        tvDetailViewsCount = findViewById(R.id.tvDetailViewsCount)
        btnDetailShare = findViewById(R.id.btnDetailShare)
        cardDetailSharedPost = findViewById(R.id.cardDetailSharedPost)
        imgDetailSharedAvatar = findViewById(R.id.imgDetailSharedAvatar)
        tvDetailSharedUsername = findViewById(R.id.tvDetailSharedUsername)
        tvDetailSharedTime = findViewById(R.id.tvDetailSharedTime)
        tvDetailSharedContent = findViewById(R.id.tvDetailSharedContent)
        imgDetailSharedImage = findViewById(R.id.imgDetailSharedImage)
        videoDetailSharedPost = findViewById(R.id.videoDetailSharedPost)
        imgDetailPostImage = findViewById(R.id.imgDetailPostImage)
        videoDetailPost = findViewById(R.id.videoDetailPost)
        recyclerComments = findViewById(R.id.recyclerComments)
        tvNoComments = findViewById(R.id.tvNoComments)
        layoutPostActions = findViewById(R.id.layoutPostActions)
        layoutReplyingTo = findViewById(R.id.layoutReplyingTo)
        tvReplyingTo = findViewById(R.id.tvReplyingTo)
        btnCancelReply = findViewById(R.id.btnCancelReply)
        scrollEmojiBar = findViewById(R.id.scrollEmojiBar)
        imgCurrentUserCommentAvatar = findViewById(R.id.imgCurrentUserCommentAvatar)
        etCommentInput = findViewById(R.id.etCommentInput)
        btnToggleEmojiBar = findViewById(R.id.btnToggleEmojiBar)
        btnClearComment = findViewById(R.id.btnClearComment)
        btnSendComment = findViewById(R.id.btnSendComment)

        // setupBottomCommentBar must run before the pending box is added, because the box is
        // inserted as the first child of the same input bar.
        setupBottomCommentBar(prefs)
        if (!isGuestMode) setupPendingCommentsBox()

        // Whenever the watcher fires its callback, the pending box is reset to its online state
        // and the post and comments are fetched again. Adding it as a lifecycle observer lets it
        // receive this activity's lifecycle events.
        connectionWatcher = ServerConnectionWatcher(this, lifecycleScope) {
            if (!isGuestMode) refreshPendingCommentsBox(false)
            loadPostDetails()
            loadComments()
        }
        lifecycle.addObserver(connectionWatcher)

        recyclerComments.layoutManager = LinearLayoutManager(this)
        // The adapter gets the shared list, the viewer id and the owner id, plus one lambda per
        // row action. Reply and react first pass through GuestAuthHelper.requireAuth. Tapping a
        // comment's likes count passes likes_count when it is above 0 and otherwise the sum of the
        // reaction counts: likes_count 0 with reactions counted 2 and 3 gives 5.
        commentsAdapter = CommentsAdapter(
            comments = comments,
            currentUserId = currentUserId,
            postOwnerId = postOwnerId,
            onReply = { comment ->
                if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_reply))) {
                    startReplyMode(comment)
                }
            },
            onEdit = { comment -> showEditDialog(comment) },
            onDelete = { comment -> confirmDelete(comment) },
            onHide = { comment -> toggleHide(comment) },
            onUserClick = { comment ->
                if (comment.user_id > 0 && comment.user_id != currentUserId) {
                    // Both branches open the same profile screen with the commenter's id. A
                    // comment whose user_id is 0 or less, and not equal to the viewer's id, opens
                    // nothing.
                    val intent = Intent(this, UserProfileActivity::class.java)
                    intent.putExtra("USER_ID", comment.user_id)
                    startActivity(intent)
                } else if (comment.user_id == currentUserId) {
                    val intent = Intent(this, UserProfileActivity::class.java)
                    intent.putExtra("USER_ID", currentUserId)
                    startActivity(intent)
                }
            },
            onReact = { comment, emoji ->
                if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_react_comments))) {
                    reactToComment(comment, emoji)
                }
            },
            onLikesCountClick = { comment ->
                val total = if (comment.likes_count > 0) comment.likes_count
                    else comment.reactions.sumBy { it.count }
                PostLikesHelper.showCommentLikesSheet(this, comment.id, currentUserId, total)
            }
        )
        recyclerComments.adapter = commentsAdapter

        // The count pill is styled here and again in bindPostToUi after each new count.
        PostLikesHelper.styleCountPill(tvLikesCount)
        // A plain tap passes a null emoji, so toggleLike flips the like state rather than setting
        // a reaction.
        findViewById<View>(R.id.btnDetailLike).setOnClickListener {
            if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_like))) {
                currentPost?.let { toggleLike(it, null) }
            }
        }
        // The picker is handed the viewer's current reaction: my_reaction when the post is liked
        // (❤️ if that is blank), or null when it is not liked. Returning true consumes the long
        // press, even when no post is loaded yet.
        findViewById<View>(R.id.btnDetailLike).setOnLongClickListener { v ->
            val p = currentPost ?: return@setOnLongClickListener true
            if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_react))) {
                val cur = if (p.is_liked_by_me == true) (p.my_reaction?.takeIf { it.isNotBlank() } ?: "❤️") else null
                PostLikesHelper.showReactionPicker(this, v, cur) { emoji -> toggleLike(p, emoji) }
            }
            true
        }
        // Looked up with ?. so a layout without this button simply skips it; otherwise it behaves
        // like the long press above.
        findViewById<View>(R.id.btnDetailLikePick)?.setOnClickListener { v ->
            val p = currentPost ?: return@setOnClickListener
            if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_react))) {
                val cur = if (p.is_liked_by_me == true) (p.my_reaction?.takeIf { it.isNotBlank() } ?: "❤️") else null
                PostLikesHelper.showReactionPicker(this, v, cur) { emoji -> toggleLike(p, emoji) }
            }
        }
        // Opens the likes sheet with the post's count, using 0 when the count is null.
        tvLikesCount.setOnClickListener {
            val p = currentPost ?: return@setOnClickListener
            PostLikesHelper.showLikesSheet(this, p.id, currentUserId, p.likes_count ?: 0)
        }
        // After a share, only the share count is copied into currentPost and the text; the rest of
        // the post stays as it was.
        btnDetailShare.setOnClickListener {
            val post = currentPost ?: return@setOnClickListener
            PostShareAndViewHelper.showShareDialog(this, currentUserId, post, { _, newCount ->
                currentPost = currentPost?.copy(shares_count = newCount)
                tvDetailSharesCount.text = newCount.toString()
            })
        }

        // These buttons live in layoutPostActions, which bindPostToUi shows only when the post can
        // be edited or deleted.
        findViewById<MaterialButton>(R.id.btnEditPost).setOnClickListener { showEditPostDialog() }
        findViewById<MaterialButton>(R.id.btnDeletePost).setOnClickListener { confirmDeletePost() }

        // Cached data is painted first so the screen is filled before the network answers. The
        // later responses overwrite both the post and the list.
        if (!isGuestMode) {
            OfflineStore.getCachedPostDetails(this, postId, currentUserId)?.let { bindPostToUi(it) }
            val cachedComments = OfflineStore.getCachedComments(this, postId)
            if (cachedComments.isNotEmpty()) {
                comments.clear()
                comments.addAll(cachedComments)
                commentsAdapter.updateComments(comments)
                tvNoComments.visibility = View.GONE
            }
            refreshPendingCommentsBox()
        }

        // Both requests run in parallel and their callbacks can arrive in either order.
        loadPostDetails()
        loadComments()
        // Marks the watcher online before any response arrives. Successful loads mark it online
        // again, and refreshPendingCommentsBox(true) marks it offline after a failure.
        connectionWatcher.markOnline()
    }

    /**
     * Guests get the restricted banner in place of the input bar, and the return skips every input
     * listener below. Signed-in users get their avatar and the emoji, clear, cancel-reply and send
     * controls.
     */
    private fun setupBottomCommentBar(prefs: SharedPreferences) {
        if (isGuestMode) {
            layoutCommentInputBar?.visibility = View.GONE
            tvCommentRestricted?.visibility = View.VISIBLE
            tvCommentRestricted?.text = getString(R.string.pd_guest_comment_banner, GuestAuthHelper.getAccountName(this))
            tvCommentRestricted?.setOnClickListener {
                GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_comment_add))
            }
            return
        }

        // The avatar loads only when a non-empty URL is stored; otherwise the layout's own image
        // stays.
        val myAvatarUrl = prefs.getString("PROFILE_IMAGE_URL", null)
        if (!myAvatarUrl.isNullOrEmpty()) {
            Glide.with(this).load(OfflineStore.resolveUrl(myAvatarUrl)).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(android.R.drawable.ic_menu_myplaces).error(android.R.drawable.ic_menu_myplaces).into(imgCurrentUserCommentAvatar)
        }

        // Each of the eight emoji views inserts its own label text at the cursor.
        val emojiIds = listOf(R.id.emoji1, R.id.emoji2, R.id.emoji3, R.id.emoji4, R.id.emoji5, R.id.emoji6, R.id.emoji7, R.id.emoji8)
        emojiIds.forEach { id -> findViewById<TextView>(id).setOnClickListener { v -> insertEmojiAtCursor((v as TextView).text.toString()) } }

        btnToggleEmojiBar.setOnClickListener { scrollEmojiBar.visibility = if (scrollEmojiBar.visibility == View.VISIBLE) View.GONE else View.VISIBLE }
        btnClearComment.setOnClickListener { etCommentInput.text.clear() }
        btnCancelReply.setOnClickListener { cancelReplyMode() }

        // Sets the starting state (send disabled and grey, clear hidden) before any text is typed.
        updateSendButtonState("")
        etCommentInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { updateSendButtonState(s?.toString().orEmpty()) }
            override fun afterTextChanged(s: Editable?) {}
        })

        // The text is trimmed before sending, so whitespace only shows the "write first" toast. An
        // active reply target sends a reply to that comment; otherwise a top-level comment is
        // added.
        btnSendComment.setOnClickListener {
            val text = etCommentInput.text.toString().trim()
            if (text.isEmpty()) { Toast.makeText(this, getString(R.string.pd_write_comment_first), Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            replyingToComment?.let { replyComment(it.id, text) } ?: addComment(text)
        }
    }

    /**
     * Builds an amber notice TextView, hidden at first, and inserts it at index 0 of the input bar
     * so it sits above the input row. The padding, margins, stroke and corner radius are raw pixel
     * values. If the bar is not a LinearLayout, no box is created.
     */
    private fun setupPendingCommentsBox() {
        val editInputBar = findViewById<View>(R.id.layoutCommentInputBar)
        if (editInputBar is LinearLayout) {
            val tvPending = TextView(this).apply {
                visibility = View.GONE; setTextColor(android.graphics.Color.parseColor("#92400E")); textSize = 13f; setPadding(24, 16, 24, 16)
                background = GradientDrawable().apply { setColor(android.graphics.Color.parseColor("#FFFBEB")); setStroke(2, android.graphics.Color.parseColor("#F59E0B")); cornerRadius = 16f }
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(16, 8, 16, 8) }
            }
            editInputBar.addView(tvPending, 0)
            tvPendingCommentsBox = tvPending
        }
    }

    /**
     * Builds the pending box from the items queued for this post. The offline flag first marks the
     * watcher offline, and that happens even when no box exists. With no items while online the
     * box is hidden. Otherwise the text is the offline banner (when offline), the header with the
     * item count, and one line per item: a reply-to prefix when a REPLY has a username, or "• "
     * for anything else. trim() drops the leading newline when no banner comes first. Offline with
     * no items shows the banner alone.
     */
    internal fun refreshPendingCommentsBox(isOffline: Boolean = false) {
        if (isOffline) connectionWatcher.markOffline()
        val items = OfflineStore.getPendingCommentsForPost(this, postId)
        val tvBox = tvPendingCommentsBox ?: return
        if (items.isEmpty() && !isOffline) { tvBox.visibility = View.GONE; return }
        
        val text = buildString {
            if (isOffline) append(getString(R.string.pd_offline_banner))
            if (items.isNotEmpty()) {
                append(getString(R.string.pd_pending_comments_hdr, items.size))
                items.forEach { item ->
                    val prefix = if (item.type == "REPLY") {
                        if (!item.replyToUsername.isNullOrEmpty()) getString(R.string.pd_reply_prefix, item.replyToUsername) else "• "
                    } else "• "
                    append("\n$prefix${item.content}")
                }
            }
        }
        tvBox.text = text.trim()
        tvBox.visibility = View.VISIBLE
    }

    /**
     * Send is enabled only when the trimmed text is non-empty, while the clear button shows for
     * any text at all. So "  " leaves send disabled and grey but shows the clear button.
     */
    private fun updateSendButtonState(text: String) {
        val hasText = text.trim().isNotEmpty()
        btnSendComment.isEnabled = hasText
        btnClearComment.visibility = if (text.isNotEmpty()) View.VISIBLE else View.GONE
        ImageViewCompat.setImageTintList(btnSendComment, ColorStateList.valueOf(android.graphics.Color.parseColor(if (hasText) "#2563EB" else "#9CA3AF")))
    }

    /**
     * With no selection the positions come back as -1 and are raised to 0, so the emoji goes at
     * the start. min and max handle a selection made backwards, and any selected text is replaced
     * by the emoji.
     */
    private fun insertEmojiAtCursor(emoji: String) {
        val start = etCommentInput.selectionStart.coerceAtLeast(0)
        val end = etCommentInput.selectionEnd.coerceAtLeast(0)
        etCommentInput.text.replace(minOf(start, end), maxOf(start, end), emoji)
        etCommentInput.requestFocus()
    }

    /**
     * Only an explicit can_comment of false blocks replying; null is treated as allowed. The
     * server's restriction reason is shown when present.
     */
    private fun startReplyMode(parent: Comment) {
        if (currentPost?.can_comment == false) {
            Toast.makeText(this, currentPost?.comment_restriction_reason ?: getString(R.string.pd_comment_restricted), Toast.LENGTH_SHORT).show()
            return
        }
        replyingToComment = parent
        layoutReplyingTo.visibility = View.VISIBLE
        tvReplyingTo.text = getString(R.string.pd_replying_to, parent.username)
        etCommentInput.hint = getString(R.string.pd_write_reply_hint, parent.username)
        etCommentInput.requestFocus()
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(etCommentInput, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Leaves the typed text in place; only the reply target, its banner and the hint are reset.
     */
    private fun cancelReplyMode() {
        replyingToComment = null
        layoutReplyingTo.visibility = View.GONE
        etCommentInput.hint = getString(R.string.pd_write_comment_hint)
    }

    private fun hideKeyboard() {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(etCommentInput.windowToken, 0)
    }

    /**
     * Fills every post view from one Post object and sets currentPost. It runs for the cached copy
     * in onCreate and again for each successful fetch, so each branch must both show and hide its
     * views, and set or clear its listeners.
     */
    private fun bindPostToUi(post: Post) {
        currentPost = post
        // postOwnerId follows the loaded post, since the value from the intent may be missing or
        // out of date; the comments menu reads the adapter's copy.
        postOwnerId = post.user_id
        commentsAdapter.postOwnerId = postOwnerId
        tvUsername.text = post.username

        // Meta line example: a category named Food with no icon, plus only a city, gives "🏷️ Food
        // •  📍 <city>". Location pieces keep the country, city, district order and skip blank
        // ones. A comment-privacy label is added only for following, mutual or nobody.
        val metaTags = mutableListOf<String>()
        if (!post.category_name.isNullOrBlank()) metaTags.add("${post.category_icon ?: "🏷️"} ${post.category_name}".trim())
        val locationPieces = listOfNotNull(post.country?.takeIf { it.isNotBlank() }, post.city?.takeIf { it.isNotBlank() }, post.district?.takeIf { it.isNotBlank() })
        if (locationPieces.isNotEmpty()) metaTags.add("📍 ${locationPieces.joinToString(" - ")}")
        
        val privLabel = when (post.comment_privacy) {
            "following" -> getString(R.string.post_comment_limit_following)
            "mutual" -> getString(R.string.post_comment_limit_mutual)
            "nobody" -> getString(R.string.post_comment_limit_nobody)
            else -> null
        }
        privLabel?.let { metaTags.add(it) }

        tvDetailMetaTags?.apply {
            if (metaTags.isNotEmpty()) { text = metaTags.joinToString("  •  "); visibility = View.VISIBLE }
            else visibility = View.GONE
        }

        // Three cases for the input area. Guests see the sign-in banner. A post whose can_comment
        // is false shows its reason, or a default text, with no click action. Otherwise the input
        // bar is shown and the banner hidden.
        if (isGuestMode) {
            layoutCommentInputBar?.visibility = View.GONE
            tvCommentRestricted?.visibility = View.VISIBLE
            tvCommentRestricted?.text = getString(R.string.pd_guest_comment_banner, GuestAuthHelper.getAccountName(this))
            tvCommentRestricted?.setOnClickListener { GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_comment_add)) }
        } else if (post.can_comment == false) {
            layoutCommentInputBar?.visibility = View.GONE
            tvCommentRestricted?.visibility = View.VISIBLE
            tvCommentRestricted?.text = post.comment_restriction_reason ?: getString(R.string.pd_comment_unavailable)
            tvCommentRestricted?.setOnClickListener(null)
        } else {
            layoutCommentInputBar?.visibility = View.VISIBLE
            tvCommentRestricted?.visibility = View.GONE
            tvCommentRestricted?.setOnClickListener(null)
        }

        tvContent.text = post.content
        tvTime.text = TimeFormatter.formatRelativeTime(post.created_at)
        tvLikesCount.text = (post.likes_count ?: 0).toString()
        PostLikesHelper.styleCountPill(tvLikesCount)
        // The icon shows the non-blank reaction, else ❤️ when the post is liked, else 🤍.
        tvLikeIcon.text = post.my_reaction?.takeIf { it.isNotBlank() } ?: if (post.is_liked_by_me == true) "❤️" else "🤍"
        tvDetailSharesCount.text = post.shares_count.toString()
        tvDetailViewsCount.text = post.views_count.toString()

        // A shared post fills the inner card: each of its text, image and video views is shown
        // only when it has a value. Tapping the card opens another instance of this screen for the
        // shared post.
        val sharedPost = post.shared_post
        if (sharedPost != null) {
            cardDetailSharedPost.visibility = View.VISIBLE
            tvDetailSharedUsername.text = sharedPost.username
            tvDetailSharedTime.text = TimeFormatter.formatRelativeTime(sharedPost.created_at)
            if (!sharedPost.profile_image_url.isNullOrEmpty()) Glide.with(this).load(OfflineStore.resolveUrl(sharedPost.profile_image_url)).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(android.R.drawable.ic_menu_myplaces).into(imgDetailSharedAvatar)
            else imgDetailSharedAvatar.setImageResource(android.R.drawable.ic_menu_myplaces)
            
            if (!sharedPost.content.isNullOrBlank()) { tvDetailSharedContent.visibility = View.VISIBLE; tvDetailSharedContent.text = sharedPost.content }
            else tvDetailSharedContent.visibility = View.GONE

            if (!sharedPost.image_url.isNullOrEmpty()) { imgDetailSharedImage.visibility = View.VISIBLE; Glide.with(this).load(OfflineStore.resolveUrl(sharedPost.image_url)).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(android.R.drawable.ic_menu_gallery).into(imgDetailSharedImage) }
            else imgDetailSharedImage.visibility = View.GONE

            // The video is bound through OfflineStore; the given lambda opens the full-screen
            // player with the shared post's URL and id.
            if (!sharedPost.video_url.isNullOrEmpty()) {
                OfflineStore.bindLazyDetailVideo(videoDetailSharedPost, sharedPost.video_url) {
                    val intent = Intent(this, FullScreenVideoActivity::class.java)
                    intent.putExtra("VIDEO_URL", sharedPost.video_url); intent.putExtra("POST_ID", sharedPost.id)
                    startActivity(intent)
                }
            } else videoDetailSharedPost.visibility = View.GONE

            cardDetailSharedPost.setOnClickListener {
                val i = Intent(this, PostDetailsActivity::class.java)
                i.putExtra("POST_ID", sharedPost.id); i.putExtra("POST_OWNER_ID", sharedPost.user_id)
                startActivity(i)
            }
        } else {
            cardDetailSharedPost.visibility = View.GONE
            cardDetailSharedPost.setOnClickListener(null)
        }

        // The preview binder is told whether the post has an uploaded image or video.
        val layoutLinkPreview = findViewById<android.widget.FrameLayout>(R.id.detailLinkPreviewContainer)
        val linkPreview = post.link_preview
        val isMediaAttached = !post.image_url.isNullOrEmpty() || !post.video_url.isNullOrEmpty()
        LinkPreviewBinder.bind(layoutLinkPreview, linkPreview, hasUploadedMedia = isMediaAttached)

        // Without a profile image URL the avatar falls back to the same platform placeholder.
        if (!post.profile_image_url.isNullOrEmpty()) Glide.with(this).load(OfflineStore.resolveUrl(post.profile_image_url)).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(android.R.drawable.ic_menu_myplaces).error(android.R.drawable.ic_menu_myplaces).into(imgDetailAvatar)
        else imgDetailAvatar.setImageResource(android.R.drawable.ic_menu_myplaces)

        // The image is shown only when the post has one, and tapping it opens the full-screen
        // viewer with the unresolved URL.
        if (!post.image_url.isNullOrEmpty()) {
            imgDetailPostImage.visibility = View.VISIBLE
            Glide.with(this).load(OfflineStore.resolveUrl(post.image_url)).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(android.R.drawable.ic_menu_gallery).into(imgDetailPostImage)
            imgDetailPostImage.setOnClickListener {
                val intent = Intent(this, FullScreenImageActivity::class.java); intent.putExtra("IMAGE_URL", post.image_url); startActivity(intent)
            }
        } else imgDetailPostImage.visibility = View.GONE

        if (!post.video_url.isNullOrEmpty()) {
            OfflineStore.bindLazyDetailVideo(videoDetailPost, post.video_url) {
                val intent = Intent(this, FullScreenVideoActivity::class.java)
                intent.putExtra("VIDEO_URL", post.video_url); intent.putExtra("POST_ID", post.id)
                startActivity(intent)
            }
        } else videoDetailPost.visibility = View.GONE

        // The edit and delete row shows when either flag is true, so both buttons appear even if
        // only one action is allowed.
        layoutPostActions.visibility = if (post.can_edit == true || post.can_delete == true) View.VISIBLE else View.GONE
    }

    /**
     * A success marks the watcher online, caches the post for non-guests, binds it and resets the
     * pending box. A server-unavailable code or a transport failure shows the offline box for
     * non-guests. Any other error response leaves the screen as it is.
     */
    private fun loadPostDetails() {
        RetrofitClient.instance.getPostDetails(postId, currentUserId).enqueue(object : Callback<PostDetailsResponse> {
            override fun onResponse(call: Call<PostDetailsResponse>, response: Response<PostDetailsResponse>) {
                if (response.isSuccessful && response.body() != null) {
                    connectionWatcher.markOnline()
                    val post = response.body()!!.post
                    if (!isGuestMode) OfflineStore.savePostDetails(this@PostDetailsActivity, post)
                    bindPostToUi(post)
                    if (!isGuestMode) refreshPendingCommentsBox(false)
                } else if (!isGuestMode && OfflineStore.isServerUnavailableCode(response.code())) {
                    refreshPendingCommentsBox(true)
                }
            }
            override fun onFailure(call: Call<PostDetailsResponse>, t: Throwable) {
                if (!isGuestMode) refreshPendingCommentsBox(true)
            }
        })
    }

    /**
     * A success replaces the shared list with the server's comments, caches it for non-guests,
     * refreshes the adapter and toggles the empty label. An error is handled the same way as in
     * loadPostDetails. This method is internal and is called again after every comment change on
     * this screen.
     */
    internal fun loadComments() {
        RetrofitClient.instance.getComments(postId, currentUserId).enqueue(object : Callback<CommentsResponse> {
            override fun onResponse(call: Call<CommentsResponse>, response: Response<CommentsResponse>) {
                if (response.isSuccessful && response.body() != null) {
                    connectionWatcher.markOnline()
                    comments.clear(); comments.addAll(response.body()!!.comments)
                    if (!isGuestMode) OfflineStore.saveComments(this@PostDetailsActivity, postId, comments)
                    commentsAdapter.updateComments(comments)
                    tvNoComments.visibility = if (comments.isEmpty()) View.VISIBLE else View.GONE
                    // When the offline queue holds items, a sync runs first; the pending box and
                    // the list are then rebuilt, so sent items show up as normal comments.
                    if (!isGuestMode && OfflineStore.getPendingCount(this@PostDetailsActivity) > 0) lifecycleScope.launch { PostDetailsPendingSync(this@PostDetailsActivity).syncPendingAndRefresh() }
                    
                    // The index in the comments list is used directly as the adapter position. If
                    // the target id is not in the first list received, the flag is still set and
                    // no later load will scroll.
                    if (scrollToCommentId != -1 && !didInitialScroll) {
                        didInitialScroll = true
                        val targetIndex = comments.indexOfFirst { it.id == scrollToCommentId }
                        if (targetIndex >= 0) {
                            recyclerComments.post {
                                recyclerComments.scrollToPosition(targetIndex)
                                // Highlight the target comment once its view holder is laid out
                                recyclerComments.postDelayed({ recyclerComments.findViewHolderForAdapterPosition(targetIndex)?.itemView?.setBackgroundColor(0xFFFFF3CD.toInt()) }, 200L)
                            }
                        }
                    }
                } else if (!isGuestMode && OfflineStore.isServerUnavailableCode(response.code())) refreshPendingCommentsBox(true)
            }
            override fun onFailure(call: Call<CommentsResponse>, t: Throwable) {
                if (!isGuestMode) refreshPendingCommentsBox(true)
            }
        })
    }

    /**
     * After the helper's save callback, the post is fetched again so the screen shows the edit.
     */
    private fun showEditPostDialog() { currentPost?.let { PostEditDialogHelper.show(this, currentUserId, it) { loadPostDetails() } } }
    private fun confirmDeletePost() {
        AlertDialog.Builder(this).setTitle(getString(R.string.post_del_title)).setMessage(getString(R.string.pd_del_post_msg))
            .setPositiveButton(getString(R.string.common_delete)) { _, _ -> deletePost() }.setNegativeButton(getString(R.string.common_cancel), null).show()
    }

    /**
     * On success the activity closes with a toast. An error response or a failure is silent, and
     * the screen stays open.
     */
    private fun deletePost() {
        RetrofitClient.instance.deletePost(postId, currentUserId).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) { if (response.isSuccessful) { Toast.makeText(this@PostDetailsActivity, getString(R.string.pd_del_post_ok), Toast.LENGTH_SHORT).show(); finish() } }
            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {}
        })
    }

    /**
     * Sends the like or reaction request, and passes the local update along as a lambda rather
     * than running it here.
     */
    private fun toggleLike(post: Post, emoji: String? = null) {
        // Worked from the post snapshot passed in. Not liked with 10 likes, plain tap: liked, ❤️,
        // 11. Liked with 👍 at 11, pick 😂: still liked, count stays 11, 😂. Liked with ❤️, pick ❤️
        // again: unliked, 10. Unliking never goes below 0. The new count and state are also
        // written to the cached post.
        val applyLocalLike = {
            val isNowLiked = if (emoji != null) post.my_reaction != emoji else post.is_liked_by_me != true
            val newReaction = if (isNowLiked) (emoji ?: "❤️") else null
            val newLikes = max(0, (post.likes_count ?: 0) + if (isNowLiked) (if (post.is_liked_by_me == true) 0 else 1) else -1)
            val updatedDetails = post.copy(likes_count = newLikes, is_liked_by_me = isNowLiked, my_reaction = newReaction)
            currentPost = updatedDetails; tvLikeIcon.text = newReaction ?: "🤍"; tvLikesCount.text = newLikes.toString()
            OfflineStore.updateCachedPostLike(this, currentUserId, post.id, isNowLiked, newLikes)
        }
        // The local update is handed to PostDetailsLikeCallback, and that callback decides when the
        // screen and cache change.
        RetrofitClient.instance.toggleLike(post.id, LikeRequest(currentUserId, post.id, emoji))
            .enqueue(PostDetailsLikeCallback(emoji, post, this, applyLocalLike))
    }

    /**
     * The dialog opens with the current text. Saving empty or whitespace-only text does nothing.
     */
    private fun showEditDialog(comment: Comment) {
        val input = EditText(this).apply { setText(comment.content); minLines = 2; setPadding(32,32,32,32) }
        AlertDialog.Builder(this).setTitle(getString(R.string.pd_edit_comment_title)).setView(input)
            .setPositiveButton(getString(R.string.common_save)) { _, _ -> input.text.toString().trim().takeIf { it.isNotEmpty() }?.let { editComment(comment.id, it) } }
            .setNegativeButton(getString(R.string.common_cancel), null).show()
    }
    private fun confirmDelete(comment: Comment) {
        AlertDialog.Builder(this).setTitle(getString(R.string.pd_del_comment_title)).setMessage(getString(R.string.pd_del_comment_msg))
            .setPositiveButton(getString(R.string.common_delete)) { _, _ -> deleteComment(comment.id) }.setNegativeButton(getString(R.string.common_cancel), null).show()
    }

    /**
     * Send is disabled while the request runs. Success clears the input, leaves reply mode, hides
     * the keyboard and reloads. A server-unavailable code or a network/server-down failure queues
     * the comment offline and shows the pending box instead. Any other outcome keeps the text and
     * restores the send button.
     */
    private fun addComment(content: String) {
        btnSendComment.isEnabled = false
        RetrofitClient.instance.addComment(postId, AddCommentRequest(currentUserId, postId, content)).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                if (response.isSuccessful) { etCommentInput.text.clear(); cancelReplyMode(); hideKeyboard(); Toast.makeText(this@PostDetailsActivity, getString(R.string.composer_published), Toast.LENGTH_SHORT).show(); loadComments() }
                else if (OfflineStore.isServerUnavailableCode(response.code())) { OfflineStore.enqueueComment(this@PostDetailsActivity, currentUserId, postId, content); etCommentInput.text.clear(); cancelReplyMode(); hideKeyboard(); refreshPendingCommentsBox(true); Toast.makeText(this@PostDetailsActivity, getString(R.string.pd_comment_queued), Toast.LENGTH_SHORT).show() }
                else updateSendButtonState(etCommentInput.text.toString())
            }
            override fun onFailure(call: Call<BaseResponse>, t: Throwable) { if (OfflineStore.isNetworkOrServerDown(t)) { OfflineStore.enqueueComment(this@PostDetailsActivity, currentUserId, postId, content); etCommentInput.text.clear(); cancelReplyMode(); hideKeyboard(); refreshPendingCommentsBox(true); Toast.makeText(this@PostDetailsActivity, getString(R.string.pd_comment_queued), Toast.LENGTH_SHORT).show() } else updateSendButtonState(etCommentInput.text.toString()) }
        })
    }

    /**
     * The username is captured before the request because cancelReplyMode clears replyingToComment
     * in the callback. It is stored with a queued reply so the pending box can show who the reply
     * was for. Success and failure follow the same paths as addComment.
     */
    private fun replyComment(parentId: Int, content: String) {
        val replyToUser = replyingToComment?.username
        btnSendComment.isEnabled = false
        RetrofitClient.instance.replyComment(parentId, ReplyCommentRequest(currentUserId, content, parentId)).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                if (response.isSuccessful) { etCommentInput.text.clear(); cancelReplyMode(); hideKeyboard(); Toast.makeText(this@PostDetailsActivity, getString(R.string.pd_replied_ok), Toast.LENGTH_SHORT).show(); loadComments() }
                else if (OfflineStore.isServerUnavailableCode(response.code())) { OfflineStore.enqueueReply(this@PostDetailsActivity, currentUserId, postId, parentId, content, replyToUser); etCommentInput.text.clear(); cancelReplyMode(); hideKeyboard(); refreshPendingCommentsBox(true); Toast.makeText(this@PostDetailsActivity, getString(R.string.pd_reply_queued), Toast.LENGTH_SHORT).show() }
                else updateSendButtonState(etCommentInput.text.toString())
            }
            override fun onFailure(call: Call<BaseResponse>, t: Throwable) { if (OfflineStore.isNetworkOrServerDown(t)) { OfflineStore.enqueueReply(this@PostDetailsActivity, currentUserId, postId, parentId, content, replyToUser); etCommentInput.text.clear(); cancelReplyMode(); hideKeyboard(); refreshPendingCommentsBox(true); Toast.makeText(this@PostDetailsActivity, getString(R.string.pd_reply_queued), Toast.LENGTH_SHORT).show() } else updateSendButtonState(etCommentInput.text.toString()) }
        })
    }

    /**
     * Reloads on success. An error response is silent, and a transport failure shows the
     * connection toast.
     */
    private fun editComment(commentId: Int, content: String) {
        RetrofitClient.instance.editComment(commentId, EditCommentRequest(currentUserId, content)).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) { if (response.isSuccessful) { Toast.makeText(this@PostDetailsActivity, getString(R.string.pd_edited_ok), Toast.LENGTH_SHORT).show(); loadComments() } }
            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                Toast.makeText(this@PostDetailsActivity, getString(R.string.common_conn_err), Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Reloads on success; any error response or failure is silent.
     */
    private fun deleteComment(commentId: Int) {
        RetrofitClient.instance.deleteComment(commentId, currentUserId).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) { if (response.isSuccessful) { Toast.makeText(this@PostDetailsActivity, getString(R.string.pd_deleted_ok), Toast.LENGTH_SHORT).show(); loadComments() } }
            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {}
        })
    }

    /**
     * Sends the hide request for this comment and reloads the list on success; errors are silent.
     */
    private fun toggleHide(comment: Comment) {
        RetrofitClient.instance.hideComment(comment.id, currentUserId).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) { if (response.isSuccessful) loadComments() }
            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {}
        })
    }

    /**
     * Returns early without a valid user id. The reply's reactions, my_reaction and likes_count
     * replace those fields on the matching comment, found by id, and the rest of the comment is
     * kept. If the comment is no longer in the list, nothing is updated or cached.
     */
    private fun reactToComment(comment: Comment, emoji: String) {
        if (currentUserId <= 0) return
        RetrofitClient.instance.reactToComment(comment.id, ReactCommentRequest(currentUserId, emoji))
            .enqueue(object : Callback<ReactCommentResponse> {
                override fun onResponse(call: Call<ReactCommentResponse>, response: Response<ReactCommentResponse>) {
                    if (response.isSuccessful && response.body() != null) {
                        val body = response.body()!!
                        val idx = comments.indexOfFirst { it.id == comment.id }
                        if (idx >= 0) {
                            comments[idx] = comments[idx].copy(
                                reactions = body.reactions,
                                my_reaction = body.my_reaction,
                                likes_count = body.likes_count
                            )
                            commentsAdapter.updateComments(comments)
                            if (!isGuestMode) OfflineStore.saveComments(this@PostDetailsActivity, postId, comments)
                        }
                    } else {
                        Toast.makeText(this@PostDetailsActivity, getString(R.string.pd_react_fail), Toast.LENGTH_SHORT).show()
                    }
                }
                override fun onFailure(call: Call<ReactCommentResponse>, t: Throwable) {
                    Toast.makeText(this@PostDetailsActivity, getString(R.string.common_conn_err), Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Asks the server for the current mute state, then sends unmute if the post is muted and mute
     * if it is not. An error response or failure of that first request does nothing.
     */
    private fun toggleMute() {
        RetrofitClient.instance.isPostMuted(postId, currentUserId).enqueue(object : Callback<MuteStatusResponse> {
            override fun onResponse(call: Call<MuteStatusResponse>, response: Response<MuteStatusResponse>) {
                if (response.isSuccessful && response.body() != null) {
                    val isMuted = response.body()!!.muted
                    if (isMuted) RetrofitClient.instance.unmutePost(postId, currentUserId).enqueue(PostDetailsMuteOnCallback(this@PostDetailsActivity))
                    else RetrofitClient.instance.mutePost(postId, currentUserId).enqueue(PostDetailsMuteOffCallback(this@PostDetailsActivity))
                }
            }
            override fun onFailure(call: Call<MuteStatusResponse>, t: Throwable) {}
        })
    }
}
