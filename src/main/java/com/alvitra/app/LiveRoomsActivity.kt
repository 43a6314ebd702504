/*
 * Lists live rooms for the signed-in user and lets them open one or create a new one. The rooms
 * list is filled by loadRooms on every resume and on pull-to-refresh, and LiveRoomsAdapter draws
 * it. The create dialog builds its form in code, previews a viewer cap from a local table as
 * spinners change, and posts a CreateLiveRoomRequest. On success both paths open LiveRoomActivity
 * with a ROOM_ID extra. Server error bodies from either call are turned into toast text by
 * extractServerError.
 */
package com.alvitra.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import de.hdodenhof.circleimageview.CircleImageView
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LiveRoomsActivity : SelaBaseActivity() {

    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var recycler: RecyclerView
    private lateinit var tvEmpty: TextView
    /**
     * The adapter keeps a reference to this same list, so loadRooms changes it in place instead of
     * replacing it.
     */
    private val rooms = mutableListOf<LiveRoomSummary>()
    private lateinit var adapter: LiveRoomsAdapter
    /**
     * Read from SelaPrefs in onCreate. Any value of zero or below ends the activity before any
     * request is made.
     */
    private var currentUserId = -1

    /**
     * Viewer caps per room mode, indexed by guest count 0 through 8, so each array needs nine
     * entries. They are used only to fill the capacity preview in the create dialog and are never
     * sent to the server.
     */
    private val listenerCaps = mapOf(
        "audio_stage"  to intArrayOf(1000, 800, 650, 550, 480, 400, 340, 290, 250),
        "host_video"   to intArrayOf(400,  320, 260, 220, 190, 160, 140, 120, 100),
        "multi_video"  to intArrayOf(400,  250, 160, 110, 80,  60,  45,  35,  28)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Guests are sent to authentication and this screen closes before any layout or views are
        // set up.
        if (GuestAuthHelper.isGuest(this)) { GuestAuthHelper.requireAuth(this, getString(R.string.live_rooms_auth_req)); finish(); return }
        currentUserId = getSharedPreferences("SelaPrefs", MODE_PRIVATE).getInt("USER_ID", -1)
        if (currentUserId <= 0) { finish(); return }

        setContentView(R.layout.activity_live_rooms)
        swipe = findViewById(R.id.swipeLiveRooms)
        recycler = findViewById(R.id.recyclerLiveRooms)
        tvEmpty = findViewById(R.id.tvNoLiveRooms)

        findViewById<ImageButton>(R.id.btnLiveLobbyBack).setOnClickListener { finish() }
        findViewById<MaterialButton>(R.id.btnCreateLiveRoom).setOnClickListener { showCreateRoomDialog() }

        // A tap on a full room shows a toast and does not open it, even though the card's button
        // is already disabled for full rooms.
        adapter = LiveRoomsAdapter(rooms) { room ->
            if (room.is_full) Toast.makeText(this, getString(R.string.live_room_full_toast), Toast.LENGTH_SHORT).show()
            else startActivity(Intent(this, LiveRoomActivity::class.java).putExtra("ROOM_ID", room.id))
        }
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
        swipe.setOnRefreshListener { loadRooms() }
    }

    /**
     * Reloading on resume also refreshes the list after the user returns from a room or from one
     * they just created.
     */
    override fun onResume() { super.onResume(); loadRooms() }

    private fun loadRooms() {
        swipe.isRefreshing = true
        // The spinner is cleared in both callbacks, so it stops whether the call succeeds, gets an
        // HTTP error, or fails to connect.
        RetrofitClient.getInstance().getLiveRooms(currentUserId).enqueue(object : Callback<LiveRoomsResponse> {
            override fun onResponse(call: Call<LiveRoomsResponse>, response: Response<LiveRoomsResponse>) {
                swipe.isRefreshing = false
                if (response.isSuccessful) {
                    // A null body counts as an empty list, which shows the empty-state text rather
                    // than an error.
                    rooms.clear(); rooms.addAll(response.body()?.rooms ?: emptyList()); adapter.notifyDataSetChanged()
                    tvEmpty.visibility = if (rooms.isEmpty()) View.VISIBLE else View.GONE
                } else Toast.makeText(this@LiveRoomsActivity, extractServerError(response, getString(R.string.live_load_fail)), Toast.LENGTH_LONG).show()
            }
            override fun onFailure(call: Call<LiveRoomsResponse>, t: Throwable) {
                swipe.isRefreshing = false
                Toast.makeText(this@LiveRoomsActivity, getString(R.string.live_conn_server_err), Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun showCreateRoomDialog() {
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(44, 24, 44, 12) }
        val etTitle = EditText(this).apply { hint = getString(R.string.live_title_hint) }
        // 3 room modes
        val modeLabels = listOf(
            getString(R.string.live_create_mode_1),
            getString(R.string.live_create_mode_2),
            getString(R.string.live_create_mode_3)
        )
        val spMode = Spinner(this).apply { adapter = ArrayAdapter(this@LiveRoomsActivity, android.R.layout.simple_spinner_dropdown_item, modeLabels) }
        // guest slots 0..8
        val guestLabels = (0..8).map { g -> if (g == 0) getString(R.string.live_guest_solo) else getString(R.string.live_guest_count_fmt, g, g + 1) }
        // Preselecting index 3 means the dialog opens with three guest slots. The labels pass both
        // g and g + 1, the guest count and the total including the host.
        val spGuests = Spinner(this).apply { adapter = ArrayAdapter(this@LiveRoomsActivity, android.R.layout.simple_spinner_dropdown_item, guestLabels); setSelection(3) }
        val tvCapacity = TextView(this).apply { textSize = 12f; setTextColor(Color.parseColor("#0F766E")); setPadding(8, 12, 8, 12) }
        // Maps the mode position to a table key and reads the cap at the guest index. For example,
        // audio_stage with 3 guests reads index 3, which is 550. An unknown key would fall back to
        // a one-entry array, and any index above 0 would then overflow it.
        val updateCap = {
            val modeKey = when (spMode.selectedItemPosition) {
                1 -> "host_video"
                2 -> "multi_video"
                else -> "audio_stage"
            }
            val g = spGuests.selectedItemPosition.coerceIn(0, 8)
            val maxViewer = (listenerCaps[modeKey] ?: intArrayOf(500))[g]
            val unit = if (modeKey == "audio_stage") getString(R.string.live_unit_listener) else getString(R.string.live_unit_viewer)
            tvCapacity.text = getString(R.string.live_capacity_fmt, g, maxViewer, unit)
        }
        // Both spinners redraw the preview on selection, so changing either mode or guest count
        // updates the cap text.
        spMode.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: android.view.View?, pos: Int, id: Long) = updateCap()
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
        }
        spGuests.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: android.view.View?, pos: Int, id: Long) = updateCap()
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
        }
        // Fills the preview once for the default selections, since the listeners may not fire
        // before the dialog is shown.
        updateCap()
        val priv = listOf(
            getString(R.string.live_priv_everyone),
            getString(R.string.live_priv_followers)
        )
        val spPrivacy = Spinner(this).apply { adapter = ArrayAdapter(this@LiveRoomsActivity, android.R.layout.simple_spinner_dropdown_item, priv) }
        val cbComments = CheckBox(this).apply { text = getString(R.string.live_allow_comments); isChecked = true }
        val cbImages = CheckBox(this).apply { text = getString(R.string.live_allow_cmt_imgs_short); isChecked = true }
        val cbShare = CheckBox(this).apply { text = getString(R.string.live_share_feed_cb); isChecked = true }
        root.addView(etTitle); root.addView(spMode); root.addView(spGuests); root.addView(tvCapacity); root.addView(spPrivacy); root.addView(cbComments); root.addView(cbImages); root.addView(cbShare)

        AlertDialog.Builder(this).setTitle(getString(R.string.live_start_dialog_title)).setView(root)
            .setPositiveButton(getString(R.string.live_start_btn)) { _, _ ->
                val title = etTitle.text.toString().trim()
                // Titles shorter than two characters after trimming are rejected with a toast. The
                // dialog has already closed, so the form must be filled again.
                if (title.length < 2) {
                    Toast.makeText(this, getString(R.string.live_enter_title_toast), Toast.LENGTH_SHORT).show(); return@setPositiveButton
                }
                // This must follow the order of modeLabels, and it matches the mapping in
                // updateCap. Any position other than 1 or 2 becomes audio_stage.
                val mode = when (spMode.selectedItemPosition) {
                    1 -> "host_video"
                    2 -> "multi_video"
                    else -> "audio_stage"
                }
                // The selected guest index is sent directly as the maximum number of speakers, so
                // 0 means a solo room.
                val maxSp = spGuests.selectedItemPosition.coerceIn(0, 8)
                // Only position 1 means followers. Everything else, including no selection, is
                // sent as everyone.
                val privacy = if (spPrivacy.selectedItemPosition == 1) "followers" else "everyone"
                RetrofitClient.getInstance().createLiveRoom(
                    CreateLiveRoomRequest(currentUserId, title, mode, privacy, cbComments.isChecked, cbImages.isChecked, cbShare.isChecked, maxSp)
                ).enqueue(object : Callback<CreateLiveRoomResponse> {
                    override fun onResponse(call: Call<CreateLiveRoomResponse>, response: Response<CreateLiveRoomResponse>) {
                        // A successful reply without a positive room_id is treated as a failure.
                        // Its error body is empty, so extractServerError returns the
                        // create-failure fallback.
                        val rid = response.body()?.room_id ?: 0
                        if (response.isSuccessful && rid > 0) startActivity(Intent(this@LiveRoomsActivity, LiveRoomActivity::class.java).putExtra("ROOM_ID", rid))
                        else Toast.makeText(this@LiveRoomsActivity, extractServerError(response, getString(R.string.live_create_fail)), Toast.LENGTH_LONG).show()
                    }
                    override fun onFailure(call: Call<CreateLiveRoomResponse>, t: Throwable) {
                        Toast.makeText(this@LiveRoomsActivity, getString(R.string.live_conn_server_fail), Toast.LENGTH_SHORT).show()
                    }
                })
            }.setNegativeButton(getString(R.string.common_cancel), null).show()
    }

    /**
     * A 401 always gives the session-expired text. Otherwise the JSON error body is read, and a
     * blank body, unparsable JSON or an empty message all give the fallback.
     */
    private fun extractServerError(response: Response<*>, fallback: String): String {
        if (response.code() == 401) return getString(R.string.live_session_expired)
        return try {
            // The error body is read once here into a string. A blank body returns early without
            // JSON parsing.
            val raw = response.errorBody()?.string().orEmpty(); if (raw.isBlank()) return fallback
            val json = JSONObject(raw); val detail = json.opt("detail")
            // A "detail" object gives its message, and a "detail" string is used as is. Without
            // either, the top-level "message" is used. For example, {"detail":{"message":""}}
            // yields the fallback.
            when (detail) { is JSONObject -> detail.optString("message").ifBlank { fallback }; is String -> detail.ifBlank { fallback }; else -> json.optString("message").ifBlank { fallback } }
        } catch (_: Exception) { fallback }
    }

    /**
     * Reads the shared list without copying it, so callers must call notifyDataSetChanged after
     * changing it. onJoin receives the bound room.
     */
    class LiveRoomsAdapter(private val items: List<LiveRoomSummary>, private val onJoin: (LiveRoomSummary) -> Unit) : RecyclerView.Adapter<LiveRoomsAdapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = VH(LayoutInflater.from(parent.context).inflate(R.layout.item_live_room, parent, false))
        override fun getItemCount(): Int = items.size
        override fun onBindViewHolder(holder: VH, position: Int) {
            val ctx = holder.itemView.context; val r = items[position]
            holder.host.text = r.host_name ?: r.host_username ?: ctx.getString(R.string.live_state_host)
            // A server-sent mode_label wins. Otherwise the label is chosen from mode and
            // max_speakers, and any mode other than the two video ones is shown as audio.
            holder.mode.text = r.mode_label ?: when { r.mode == "host_video" -> ctx.getString(R.string.live_card_host_vid, r.max_speakers); r.mode == "multi_video" -> if (r.max_speakers == 0) ctx.getString(R.string.live_card_multi_vid_solo) else ctx.getString(R.string.live_card_multi_vid, r.max_speakers); r.max_speakers == 0 -> ctx.getString(R.string.live_card_audio_solo); else -> ctx.getString(R.string.live_card_audio, r.max_speakers) }
            holder.title.text = r.title
            // Both counts add one for the host. For example, 2 speakers with max_speakers 4 shows
            // 3/5, while a max of 0 or below shows the solo badge.
            val guestsTxt = if (r.max_speakers <= 0) ctx.getString(R.string.live_badge_solo) else "🎤 ${r.speakers_count + 1}/${r.max_speakers + 1}"
            holder.stats.text = "$guestsTxt  •  👁️ ${r.listeners_count}/${r.max_listeners}"
            // Relative avatar paths get the media host prefix. With no avatar, the pending Glide
            // load is cleared so a recycled row does not show another host's image.
            if (!r.host_avatar.isNullOrEmpty()) { val url = if (r.host_avatar.startsWith("http")) r.host_avatar else "https://media-host.example${r.host_avatar}"; Glide.with(ctx).load(url).placeholder(android.R.drawable.ic_menu_myplaces).into(holder.avatar) } else { Glide.with(ctx).clear(holder.avatar); holder.avatar.setImageResource(android.R.drawable.ic_menu_myplaces) }
            // The listener is reset on every bind, so a recycled row always joins the room it
            // currently shows.
            holder.btnJoin.isEnabled = !r.is_full; holder.btnJoin.text = ctx.getString(if (r.is_full) R.string.live_room_full_btn else R.string.live_join_btn); holder.btnJoin.setOnClickListener { onJoin(r) }
        }
        /**
         * Looks up each row view once per holder, so binding does no repeated findViewById calls.
         */
        class VH(v: View) : RecyclerView.ViewHolder(v) { val avatar: CircleImageView = v.findViewById(R.id.imgLiveHostAvatar); val host: TextView = v.findViewById(R.id.tvLiveHostName); val mode: TextView = v.findViewById(R.id.tvLiveRoomMode); val title: TextView = v.findViewById(R.id.tvLiveRoomTitle); val stats: TextView = v.findViewById(R.id.tvLiveRoomStats); val btnJoin: MaterialButton = v.findViewById(R.id.btnJoinLiveRoom) }
    }
}
