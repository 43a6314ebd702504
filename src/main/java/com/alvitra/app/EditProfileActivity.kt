/*
 * Lets the signed-in user edit their profile: text fields, a birth date with a visibility choice,
 * social links, and avatar and cover images. onCreate reads the user id from the "SelaPrefs"
 * preferences, binds the views and fills four fields from values cached there. loadProfileData
 * then replaces every field with the server copy. saveProfile validates the form, sends one update
 * request, writes the returned values back into the same preferences and closes the screen. Image
 * picks come back through onActivityResult, go to AvatarUploadHelper, and end with another
 * loadProfileData call so the screen shows the stored images.
 */
package com.alvitra.app

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.alvitra.app.data.cache.CacheManager
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditProfileActivity : SelaBaseActivity() {

    /**
     * Stays -1 until onCreate reads USER_ID. Every request and helper call in this class sends
     * this id, and a value of zero or below closes the screen before any view is bound.
     */
    var currentUserId: Int = -1

    private lateinit var imgCover: ImageView
    private lateinit var btnDeleteCover: MaterialButton
    /**
     * Must differ from PICK_AVATAR_REQUEST (4001), because onActivityResult tells cover picks and
     * avatar picks apart only by this number.
     */
    private val PICK_COVER_REQUEST = 4002

    private val PICK_AVATAR_REQUEST = 4001
    private lateinit var imgAvatar: CircleImageView
    private lateinit var btnDeleteAvatar: MaterialButton
    private lateinit var etDisplayName: TextInputEditText
    private lateinit var etBio: TextInputEditText
    private lateinit var tvBioCount: TextView
    private lateinit var etLocation: TextInputEditText
    private lateinit var etPublicPhone: TextInputEditText
    private lateinit var etJobTitle: TextInputEditText
    private lateinit var etWebsite: TextInputEditText
    private lateinit var etBirthDate: TextInputEditText
    private lateinit var btnClearBirthDate: MaterialButton
    private lateinit var spBirthDateVisibility: Spinner
    /**
     * Same order as birthVisLabels, so a spinner position maps to a server value by index:
     * position 1 is sent as "day_month".
     */
    private val birthVisValues = listOf("hidden", "day_month", "full")
    // Resolved on access: string resources are not available while the activity is being constructed
    private val birthVisLabels get() = listOf(
        getString(R.string.edit_birth_hide),
        getString(R.string.edit_birth_dm),
        getString(R.string.edit_birth_full)
    )
    private lateinit var etSocInstagram: TextInputEditText
    private lateinit var etSocX: TextInputEditText
    private lateinit var etSocFacebook: TextInputEditText
    private lateinit var etSocYoutube: TextInputEditText
    private lateinit var etSocTelegram: TextInputEditText
    private lateinit var etSocTiktok: TextInputEditText
    private lateinit var etSocLinkedin: TextInputEditText
    private lateinit var btnSave: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any RetrofitClient.instance call below, including the loadProfileData call
        // at the end of this method.
        RetrofitClient.init(applicationContext)
        setContentView(R.layout.activity_edit_profile)

        val sharedPref = getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
        currentUserId = sharedPref.getInt("USER_ID", -1)
        // The return matters here: on this path the lateinit views are never assigned, so any
        // later line that touched them would throw.
        if (currentUserId <= 0) { finish(); return }

        findViewById<Toolbar>(R.id.toolbarEditProfile)
            .setNavigationOnClickListener { finish() }

        imgCover = findViewById(R.id.imgEditCover)
        btnDeleteCover = findViewById(R.id.btnDeleteEditCover)

        imgAvatar = findViewById(R.id.imgEditAvatar)
        btnDeleteAvatar = findViewById(R.id.btnDeleteEditAvatar)
        etDisplayName = findViewById(R.id.etEditDisplayName)
        etBio = findViewById(R.id.etEditBio)
        tvBioCount = findViewById(R.id.tvEditBioCount)
        etLocation = findViewById(R.id.etEditLocation)
        etPublicPhone = findViewById(R.id.etEditPublicPhone)
        etJobTitle = findViewById(R.id.etEditJobTitle)
        etWebsite = findViewById(R.id.etEditWebsite)
        etBirthDate = findViewById(R.id.etEditBirthDate)
        btnClearBirthDate = findViewById(R.id.btnClearBirthDate)
        spBirthDateVisibility = findViewById(R.id.spEditBirthDateVisibility)
        etSocInstagram = findViewById(R.id.etSocInstagram)
        etSocX = findViewById(R.id.etSocX)
        etSocFacebook = findViewById(R.id.etSocFacebook)
        etSocYoutube = findViewById(R.id.etSocYoutube)
        etSocTelegram = findViewById(R.id.etSocTelegram)
        etSocTiktok = findViewById(R.id.etSocTiktok)
        etSocLinkedin = findViewById(R.id.etSocLinkedin)
        btnSave = findViewById(R.id.btnSaveEditProfile)

        // The spinner shows the labels, while saveProfile and loadProfileData convert between its
        // position and birthVisValues.
        spBirthDateVisibility.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, birthVisLabels)
        etBirthDate.setOnClickListener { openBirthDatePicker() }
        btnClearBirthDate.setOnClickListener {
            // After clearing, the field holds an empty string, and saveProfile still sends that as
            // the birth date.
            etBirthDate.setText("")
            btnClearBirthDate.visibility = android.view.View.GONE
        }

        // Cached values give an immediate prefill, but only for these four fields; the others stay
        // empty until loadProfileData's response arrives.
        etDisplayName.setText(sharedPref.getString("DISPLAY_NAME", "") ?: "")
        val cachedBio = sharedPref.getString("BIO", "") ?: ""
        etBio.setText(cachedBio)
        // The 200 matches the limit in saveProfile. This counter counts the raw text, whereas
        // saveProfile checks the trimmed length.
        tvBioCount.text = "${cachedBio.length} / 200"
        etLocation.setText(sharedPref.getString("LOCATION", "") ?: "")
        etPublicPhone.setText(sharedPref.getString("PUBLIC_PHONE", "") ?: "")

        etBio.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                tvBioCount.text = "${s?.length ?: 0} / 200"
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // زر رفع صورة الغلاف
        findViewById<MaterialButton>(R.id.btnUploadEditCover).setOnClickListener {
            // ACTION_GET_CONTENT with an image MIME type lets any content provider supply the
            // picture, and the result arrives in onActivityResult under PICK_COVER_REQUEST.
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply { type = "image/*" }
            startActivityForResult(intent, PICK_COVER_REQUEST)
        }

        // زر حذف صورة الغلاف
        btnDeleteCover.setOnClickListener {
            // The UI is reset inside the callback, so it changes only when AvatarUploadHelper
            // invokes it.
            AvatarUploadHelper.deleteCover(this, currentUserId) {
                // Clearing through Glide first cancels any cover load still in flight, which could
                // otherwise draw the old image after it is hidden.
                Glide.with(this).clear(imgCover)
                imgCover.setImageDrawable(null)
                imgCover.visibility = View.GONE
                btnDeleteCover.visibility = View.GONE
            }
        }

        findViewById<MaterialButton>(R.id.btnUploadEditAvatar).setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply { type = "image/*" }
            startActivityForResult(intent, PICK_AVATAR_REQUEST)
        }

        btnDeleteAvatar.setOnClickListener {
            // Drops the avatar URL from preferences and from CacheManager. The cache update runs
            // in lifecycleScope, and any exception from it is ignored.
            AvatarUploadHelper.delete(this, currentUserId) {
                getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
                    .edit().remove("PROFILE_IMAGE_URL").apply()
                lifecycleScope.launch {
                    try { CacheManager(this@EditProfileActivity).updateProfileImage(currentUserId, null) }
                    catch (_: Exception) {}
                }
                Glide.with(this).clear(imgAvatar)
                imgAvatar.setImageResource(android.R.drawable.ic_menu_myplaces)
                btnDeleteAvatar.visibility = View.GONE
            }
        }

        btnSave.setOnClickListener { saveProfile() }
        // Runs after the cache prefill, so the server response overwrites the cached text.
        loadProfileData()
    }

    private fun loadProfileData() {
        // The call is asynchronous, and Retrofit delivers its callback on the main thread, where
        // the views are updated directly.
        RetrofitClient.instance.getUserProfile(currentUserId)
            .enqueue(object : Callback<UserProfileResponse> {
                override fun onResponse(call: Call<UserProfileResponse>, response: Response<UserProfileResponse>) {
                    // The response can arrive after the user has left; touching views or Glide
                    // then would act on a finished activity.
                    if (isFinishing || isDestroyed) return
                    // A failed or empty response leaves the prefill untouched. A successful one
                    // overwrites every field, including text typed in the meantime.
                    if (!response.isSuccessful || response.body() == null) return
                    val u = response.body()!!.user
                    etDisplayName.setText(u.display_name)
                    val bio = u.bio ?: ""
                    etBio.setText(bio)
                    tvBioCount.text = "${bio.length} / 200"
                    etLocation.setText(u.location ?: "")
                    etPublicPhone.setText(u.public_phone ?: "")
                    etJobTitle.setText(u.job_title ?: "")
                    etWebsite.setText(u.website ?: "")
                    val bd = u.birth_date ?: ""
                    etBirthDate.setText(bd)
                    btnClearBirthDate.visibility = if (bd.isNotEmpty()) android.view.View.VISIBLE else android.view.View.GONE
                    // A missing or unknown value gives indexOf -1, which takeIf turns into
                    // position 0, "hidden"; "full", for example, selects position 2.
                    val vi = birthVisValues.indexOf(u.birth_date_visibility ?: "hidden").takeIf { it >= 0 } ?: 0
                    spBirthDateVisibility.setSelection(vi)
                    // Absent keys become empty fields, and saveProfile later leaves empty ones out
                    // of the map it sends.
                    val sl = u.social_links ?: emptyMap()
                    etSocInstagram.setText(sl["instagram"] ?: "")
                    etSocX.setText(sl["x"] ?: "")
                    etSocFacebook.setText(sl["facebook"] ?: "")
                    etSocYoutube.setText(sl["youtube"] ?: "")
                    etSocTelegram.setText(sl["telegram"] ?: "")
                    etSocTiktok.setText(sl["tiktok"] ?: "")
                    etSocLinkedin.setText(sl["linkedin"] ?: "")

                    u.profile_image_url?.takeIf { it.isNotEmpty() }?.let {
                        // Any value starting with "http" (https included) is used as it is; a
                        // server-relative path such as "/u/a.jpg" gets the fixed host prepended.
                        val fullUrl = if (it.startsWith("http")) {
                            it
                        } else {
                            "https://profile-host.example$it"
                        }
                        Glide.with(this@EditProfileActivity)
                            .load(fullUrl)
                            .placeholder(android.R.drawable.ic_menu_myplaces)
                            .into(imgAvatar)
                        btnDeleteAvatar.visibility = android.view.View.VISIBLE
                    } ?: run {
                        imgAvatar.setImageResource(android.R.drawable.ic_menu_myplaces)
                        btnDeleteAvatar.visibility = android.view.View.GONE
                    }

                    // 🔥 إظهار الغلاف في التعديل
                    u.cover_image_url?.takeIf { it.isNotEmpty() }?.let { coverUrl ->
                        val fullCoverUrl = if (coverUrl.startsWith("http")) {
                            coverUrl
                        } else {
                            "https://profile-host.example$coverUrl"
                        }
                        // When there is no cover, the cover view is hidden entirely, unlike the
                        // avatar, which shows a placeholder instead.
                        imgCover.visibility = android.view.View.VISIBLE
                        Glide.with(this@EditProfileActivity).load(fullCoverUrl).into(imgCover)
                        btnDeleteCover.visibility = android.view.View.VISIBLE
                    } ?: run {
                        imgCover.visibility = android.view.View.GONE
                        btnDeleteCover.visibility = android.view.View.GONE
                    }

                    // Refreshes the preference cache so the next visit prefills with the server
                    // values.
                    getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE).edit()
                        .putString("DISPLAY_NAME", u.display_name)
                        .putString("BIO", bio)
                        .putString("LOCATION", u.location ?: "")
                        .putString("PUBLIC_PHONE", u.public_phone ?: "")
                        .putString("PROFILE_IMAGE_URL", u.profile_image_url)
                        .apply()
                }
                // Network failures are ignored, so the screen keeps the cached prefill.
                override fun onFailure(call: Call<UserProfileResponse>, t: Throwable) {}
            })
    }

    private fun openBirthDatePicker() {
        // Expects the "yyyy-MM-dd" text this picker writes. Anything else, including an empty
        // field, opens the picker at 1 January 2000.
        val cur = etBirthDate.text?.toString()?.trim().orEmpty()
        val cal = Calendar.getInstance()
        var y = 2000
        var m = 0
        var d = 1
        val parts = cur.split("-")
        if (parts.size == 3) {
            val py = parts[0].toIntOrNull()
            val pm = parts[1].toIntOrNull()
            val pd = parts[2].toIntOrNull()
            // Calendar months are zero-based, so "1995-07-14" opens the dialog with y=1995, m=6,
            // d=14.
            if (py != null && pm != null && pd != null && pm in 1..12 && pd in 1..31) {
                y = py
                m = pm - 1
                d = pd
            }
        }
        // The callback adds one back to the zero-based month, and Locale.US keeps ASCII digits
        // whatever the device locale: year 1995, month 6, day 14 becomes "1995-07-14".
        val dlg = DatePickerDialog(
            this,
            { _, year, month, day ->
                val formatted = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)
                etBirthDate.setText(formatted)
                btnClearBirthDate.visibility = android.view.View.VISIBLE
            },
            y, m, d
        )
        // Caps the picker at the current moment so no future date can be chosen; there is no lower
        // limit.
        dlg.datePicker.maxDate = cal.timeInMillis
        dlg.show()
    }

    private fun saveProfile() {
        // Every field is trimmed before checking and sending, so input made only of whitespace
        // counts as empty.
        val name = etDisplayName.text?.toString()?.trim() ?: ""
        val bio = etBio.text?.toString()?.trim() ?: ""
        val location = etLocation.text?.toString()?.trim() ?: ""
        val publicPhone = etPublicPhone.text?.toString()?.trim() ?: ""
        val jobTitle = etJobTitle.text?.toString()?.trim() ?: ""
        val website = etWebsite.text?.toString()?.trim() ?: ""
        val birthDate = etBirthDate.text?.toString()?.trim() ?: ""
        // selectedItemPosition is -1 when nothing is selected; getOrNull then yields null and the
        // value falls back to "hidden".
        val birthVis =
            birthVisValues.getOrNull(spBirthDateVisibility.selectedItemPosition) ?: "hidden"
        // Only non-empty links go into the map, so a cleared field is sent as a missing key rather
        // than as an empty string.
        val social = mutableMapOf<String, String>()
        etSocInstagram.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { social["instagram"] = it }
        etSocX.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { social["x"] = it }
        etSocFacebook.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { social["facebook"] = it }
        etSocYoutube.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { social["youtube"] = it }
        etSocTelegram.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { social["telegram"] = it }
        etSocTiktok.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { social["tiktok"] = it }
        etSocLinkedin.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { social["linkedin"] = it }

        // The checks run in this order and stop at the first failure with a toast, before any
        // request is made; a one-letter name is reported even if the bio is also too long.
        if (name.length < 2) {
            Toast.makeText(this, getString(R.string.edit_name_min2), Toast.LENGTH_SHORT).show(); return
        }
        if (bio.length > 200) {
            Toast.makeText(this, getString(R.string.edit_bio_max200), Toast.LENGTH_SHORT).show(); return
        }
        if (jobTitle.length > 100) {
            Toast.makeText(this, getString(R.string.edit_job_max100), Toast.LENGTH_SHORT).show(); return
        }

        // Disabling the button stops repeated taps from sending duplicate updates. Both callbacks
        // re-enable it and restore its label.
        btnSave.isEnabled = false
        btnSave.text = getString(R.string.common_saving)

        RetrofitClient.instance.updateUserProfile(
            UpdateProfileRequest(
                currentUserId,
                name,
                bio,
                location,
                publicPhone,
                jobTitle,
                website,
                social,
                birthDate,
                birthVis
            )
        ).enqueue(object : Callback<UpdateProfileResponse> {
            override fun onResponse(call: Call<UpdateProfileResponse>, response: Response<UpdateProfileResponse>) {
                btnSave.isEnabled = true
                btnSave.text = getString(R.string.edit_save_btn)
                if (response.isSuccessful) {
                    val u = response.body()?.user
                    // Prefers the values the server stored. If the body has no user, the name
                    // falls back to what was sent, while bio, location and phone are cached as
                    // empty strings.
                    val savedName = u?.display_name ?: name
                    val savedBio = u?.bio ?: ""
                    val savedLocation = u?.location ?: ""
                    val savedPhone = u?.public_phone ?: ""
                    getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE).edit()
                        .putString("DISPLAY_NAME", savedName)
                        .putString("BIO", savedBio)
                        .putString("LOCATION", savedLocation)
                        .putString("PUBLIC_PHONE", savedPhone)
                        .apply()
                    Toast.makeText(this@EditProfileActivity, getString(R.string.edit_saved_ok), Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    // The error body can be read only once. A JSON object with a "detail" field
                    // supplies the message; a body that is not JSON falls back to the generic
                    // failure string.
                    val err = response.errorBody()?.string() ?: ""
                    val msg = try { JSONObject(err).optString("detail", getString(R.string.edit_save_fail)) }
                    catch (_: Exception) { getString(R.string.edit_save_fail) }
                    Toast.makeText(this@EditProfileActivity, msg, Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<UpdateProfileResponse>, t: Throwable) {
                btnSave.isEnabled = true
                btnSave.text = getString(R.string.edit_save_btn)
                Toast.makeText(this@EditProfileActivity, getString(R.string.common_conn_err_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Uses the older result API, where the request code alone routes a result to the avatar branch
     * or the cover branch.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_AVATAR_REQUEST && resultCode == RESULT_OK && data != null) {
            val uri = data.data ?: return
            // The callback stores the new URL in preferences and CacheManager, mirroring how the
            // delete path clears them, then reloads the profile so the view shows the server copy.
            AvatarUploadHelper.upload(this, currentUserId, uri) { imageUrl ->
                getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
                    .edit().putString("PROFILE_IMAGE_URL", imageUrl).apply()
                lifecycleScope.launch {
                    try { CacheManager(this@EditProfileActivity).updateProfileImage(currentUserId, imageUrl) }
                    catch (_: Exception) {}
                }
                loadProfileData()
            }
        } else if (requestCode == PICK_COVER_REQUEST && resultCode == RESULT_OK && data != null) {
            val uri = data.data ?: return
            // Cover uploads update no local cache; reloading the profile is what makes the new
            // cover appear.
            AvatarUploadHelper.uploadCover(this, currentUserId, uri) {
                loadProfileData()
            }
        }
    }
}
