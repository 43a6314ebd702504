package com.alvitra.app

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.switchmaterial.SwitchMaterial
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The user's own privacy choices: hidden follow lists, which calls and messages others may send,
 * who may comment on new posts, who sees the birthday, and a switch that blocks all incoming chat.
 * Every change is sent to the server at once; a failed request reloads the server's values.
 */
class PrivacyActivity : SelaBaseActivity() {

    private lateinit var switchHideFollowing: SwitchMaterial
    private lateinit var switchHideFollowers: SwitchMaterial
    private lateinit var switchAllowVoiceCalls: SwitchMaterial
    private lateinit var switchAllowVideoCalls: SwitchMaterial
    private lateinit var switchAllowVoiceMessages: SwitchMaterial
    private lateinit var switchAllowVideoMessages: SwitchMaterial
    private lateinit var switchBlockAllChat: SwitchMaterial
    private lateinit var spCommentPrivacy: Spinner
    private lateinit var spBirthDatePrivacy: Spinner

    private var currentUserId: Int = -1

    /** Spinner positions index these lists, so labels and values keep the same order. */
    private val commentValues = listOf("everyone", "following", "mutual", "nobody")
    private val birthValues = listOf("hidden", "day_month", "full")

    /** True while server values are put into the switches, so their listeners send nothing back. */
    private var isBinding = false
    /**
     * The spinner positions last shown. A spinner reports its selection again after layout, so
     * only a position that differs from these is a choice of the user's.
     */
    private var commentPos = 0
    private var birthPos = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RetrofitClient.init(applicationContext)
        setContentView(R.layout.activity_privacy)

        currentUserId = getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE).getInt("USER_ID", -1)
        // Privacy belongs to a signed-in account; guests have nothing to set.
        if (currentUserId <= 0) { finish(); return }

        findViewById<MaterialToolbar>(R.id.toolbarPrivacy).setNavigationOnClickListener { finish() }

        switchHideFollowing = findViewById(R.id.switchHideFollowing)
        switchHideFollowers = findViewById(R.id.switchHideFollowers)
        switchAllowVoiceCalls = findViewById(R.id.switchAllowVoiceCalls)
        switchAllowVideoCalls = findViewById(R.id.switchAllowVideoCalls)
        switchAllowVoiceMessages = findViewById(R.id.switchAllowVoiceMessages)
        switchAllowVideoMessages = findViewById(R.id.switchAllowVideoMessages)
        switchBlockAllChat = findViewById(R.id.switchBlockAllChat)
        spCommentPrivacy = findViewById(R.id.spCommentPrivacy)
        spBirthDatePrivacy = findViewById(R.id.spBirthDatePrivacy)

        spCommentPrivacy.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item,
            listOf(
                getString(R.string.priv_cmt_everyone), getString(R.string.priv_cmt_following),
                getString(R.string.priv_cmt_mutual), getString(R.string.priv_cmt_nobody)
            )
        )
        spBirthDatePrivacy.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item,
            listOf(getString(R.string.priv_birth_hidden), getString(R.string.priv_birth_dm), getString(R.string.priv_birth_full))
        )

        listOf(
            switchHideFollowing, switchHideFollowers, switchAllowVoiceCalls,
            switchAllowVideoCalls, switchAllowVoiceMessages, switchAllowVideoMessages
        ).forEach { sw -> sw.setOnCheckedChangeListener { _, _ -> if (!isBinding) savePrivacySettings() } }

        switchBlockAllChat.setOnCheckedChangeListener { _, on -> if (!isBinding) toggleBlockAllChat(on) }

        spCommentPrivacy.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position == commentPos) return
                commentPos = position
                saveCommentPrivacy(commentValues[position])
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        spBirthDatePrivacy.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position == birthPos) return
                birthPos = position
                savePrivacySettings()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        loadPrivacySettings()
        loadBlockAllStatus()
    }

    private fun loadPrivacySettings() {
        RetrofitClient.instance.getPrivacySettings(currentUserId).enqueue(object : Callback<PrivacySettingsResponse> {
            override fun onResponse(call: Call<PrivacySettingsResponse>, response: Response<PrivacySettingsResponse>) {
                val s = response.body() ?: return
                if (!response.isSuccessful) return
                isBinding = true
                switchHideFollowing.isChecked = s.hide_following
                switchHideFollowers.isChecked = s.hide_followers
                switchAllowVoiceCalls.isChecked = s.allow_voice_calls
                switchAllowVideoCalls.isChecked = s.allow_video_calls
                switchAllowVoiceMessages.isChecked = s.allow_voice_messages
                switchAllowVideoMessages.isChecked = s.allow_video_messages
                isBinding = false
                // An unknown value falls back to the first choice.
                commentPos = commentValues.indexOf(s.default_comment_privacy).coerceAtLeast(0)
                birthPos = birthValues.indexOf(s.birth_date_visibility).coerceAtLeast(0)
                spCommentPrivacy.setSelection(commentPos, false)
                spBirthDatePrivacy.setSelection(birthPos, false)
            }
            override fun onFailure(call: Call<PrivacySettingsResponse>, t: Throwable) {
                Toast.makeText(this@PrivacyActivity, getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun loadBlockAllStatus() {
        RetrofitClient.instance.getBlockAllStatus(currentUserId).enqueue(object : Callback<BlockAllChatResponse> {
            override fun onResponse(call: Call<BlockAllChatResponse>, response: Response<BlockAllChatResponse>) {
                val b = response.body() ?: return
                if (!response.isSuccessful) return
                isBinding = true
                switchBlockAllChat.isChecked = b.block_all
                isBinding = false
            }
            override fun onFailure(call: Call<BlockAllChatResponse>, t: Throwable) {
                showFailure(t.message ?: "")
            }
        })
    }

    /** Sends every switch and the birthday choice together, with the comment choice as shown. */
    private fun savePrivacySettings() {
        val req = PrivacySettingsRequest(
            hide_following = switchHideFollowing.isChecked,
            hide_followers = switchHideFollowers.isChecked,
            allow_voice_calls = switchAllowVoiceCalls.isChecked,
            allow_video_calls = switchAllowVideoCalls.isChecked,
            allow_voice_messages = switchAllowVoiceMessages.isChecked,
            allow_video_messages = switchAllowVideoMessages.isChecked,
            default_comment_privacy = commentValues.getOrNull(spCommentPrivacy.selectedItemPosition) ?: "everyone",
            birth_date_visibility = birthValues.getOrNull(spBirthDatePrivacy.selectedItemPosition) ?: "hidden"
        )
        RetrofitClient.instance.updatePrivacySettings(currentUserId, req)
            .enqueue(saveCallback(R.string.priv_updated) { loadPrivacySettings() })
    }

    private fun saveCommentPrivacy(value: String) {
        RetrofitClient.instance.updateCommentPrivacy(UpdateCommentPrivacyRequest(currentUserId, value))
            .enqueue(saveCallback(R.string.priv_cmt_updated) { loadPrivacySettings() })
    }

    private fun toggleBlockAllChat(block: Boolean) {
        RetrofitClient.instance.toggleBlockAllChat(currentUserId, block)
            .enqueue(saveCallback(R.string.priv_updated) { loadBlockAllStatus() })
    }

    /** A save's answer: its toast on success; otherwise the failure, and the server's values shown again. */
    private fun saveCallback(okText: Int, reload: () -> Unit) = object : Callback<BaseResponse> {
        override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
            if (response.isSuccessful) {
                Toast.makeText(this@PrivacyActivity, getString(okText), Toast.LENGTH_SHORT).show()
            } else {
                showFailure(response.code().toString())
                reload()
            }
        }
        override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
            showFailure(t.message ?: "")
            reload()
        }
    }

    private fun showFailure(detail: String) {
        Toast.makeText(this, getString(R.string.common_error_msg, detail), Toast.LENGTH_SHORT).show()
    }
}
