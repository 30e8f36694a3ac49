/*
 * Edits three preferences and the own profile picture. Each control is set from AppPreferences
 * before its listener is attached, so showing the stored value saves nothing. Every later change
 * is written straight to the preferences and sets RESULT_OK. The picture comes from a system
 * content picker behind the storage permission check, and is copied into the profile folder before
 * being shown.
 */
package com.tellavio.fakechat.fakenger

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import androidx.appcompat.widget.SwitchCompat
import com.tellavio.fakechat.fakenger.managers.AppPreferences
import com.tellavio.fakechat.fakenger.managers.PermissionManager
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.views.CircleImageView
import java.io.File
import java.io.FileOutputStream

/**
 * The home preferences: new layout, start tab, in-app picker and the own profile picture. Every
 * change returns RESULT_OK.
 */
class SettingsActivity : BaseActivity() {

    /**
     * Array order is the stored startTab value: 0 messages, 1 active, 2 groups, 3 calls.
     */
    private val startTabIds = intArrayOf(R.id.rbStartMessages, R.id.rbStartActive, R.id.rbStartGroups, R.id.rbStartCalls)

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_settings)
        val prefs = AppPreferences.getInstance()

        val swNewLayout = findViewById<SwitchCompat>(R.id.swNewLayout)
        swNewLayout.isChecked = prefs.isNewLayout
        swNewLayout.setOnCheckedChangeListener { _, checked ->
            prefs.isNewLayout = checked
            setResult(RESULT_OK)
        }

        val swInAppPicker = findViewById<SwitchCompat>(R.id.swInAppPicker)
        swInAppPicker.isChecked = prefs.cameraGalleryEnabled()
        swInAppPicker.setOnCheckedChangeListener { _, checked ->
            prefs.setCameraGalleryEnabled(checked)
            setResult(RESULT_OK)
        }

        val rgStartTab = findViewById<RadioGroup>(R.id.rgStartTab)
        // An out-of-range stored value is clamped, e.g. 7 shows Calls and -1 shows Messages.
        rgStartTab.check(startTabIds[prefs.startTab.coerceIn(0, 3)])
        rgStartTab.setOnCheckedChangeListener { _, checkedId ->
            val tab = startTabIds.indexOf(checkedId)
            // An id not in startTabIds, such as -1 when the group is cleared, saves nothing.
            if (tab >= 0) {
                prefs.startTab = tab
                setResult(RESULT_OK)
            }
        }

        findViewById<View>(R.id.rlMyProfilePicture).setOnClickListener(this)
        showProfilePicture()
    }

    override fun onClick(view: View?) {
        if (view?.id == R.id.rlMyProfilePicture) {
            if (PermissionManager.getInstance().hasStoragePermission(applicationContext)) {
                pickProfilePicture()
            } else {
                // 5002 is matched in onRequestPermissionsResult, which opens the picker once
                // access is granted.
                PermissionManager.getInstance().requestStoragePermission(this, "", 5002)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result, as when the request is interrupted, or any denial leaves the picker
        // closed.
        if (requestCode == 5002 && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            pickProfilePicture()
        }
    }

    private fun pickProfilePicture() {
        // Any image type can be chosen; 7002 ties the answer to onActivityResult.
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 7002)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode == 7002 && resultCode == RESULT_OK && uri != null) {
            try {
                // Overwrites the previous picture, and the picked bytes are copied unchanged
                // whatever their format.
                val file = File(profilePicturePath())
                file.parentFile?.mkdirs()
                // If the resolver gives no stream, nothing is copied, yet the picture is refreshed
                // and RESULT_OK is still set.
                contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(file).use { input.copyTo(it) }
                }
                showProfilePicture()
                setResult(RESULT_OK)
            } catch (e: Exception) {
                // A failed copy is only logged, and no result is set.
                e.printStackTrace()
            }
        }
    }

    // The file MainActivity shows as the own profile picture.
    private fun profilePicturePath(): String =
        ImageLoader.resolvePath("my_profile_pic.png", null, ImageLoader.Companion.ImageType.PROFILE, false)

    private fun showProfilePicture() {
        val view = findViewById<CircleImageView>(R.id.civMyProfilePicture)
        val file = File(profilePicturePath())
        if (file.exists()) {
            // Clearing first makes setImageURI load again, since ImageView skips a URI equal to
            // the one it already shows, and this path never changes.
            view.setImageBitmap(null)
            view.setImageURI(Uri.fromFile(file))
        } else {
            // With no saved picture the launcher icon stands in.
            view.setImageResource(R.mipmap.ic_launcher)
        }
    }
}
