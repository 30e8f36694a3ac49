/*
 * Pairs a has-check with a request for each feature's permission set. Both go through two helpers:
 * hasAll checks through ContextCompat, and requestAll may show a rationale toast before asking
 * through ActivityCompat. One shared, stateless instance serves every caller, and nothing here
 * waits for the answer.
 */
package com.tellavio.fakechat.fakenger.managers

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.tellavio.fakechat.fakenger.utils.Logger

/**
 * Runtime permission checks and requests. A request's result reaches the activity's
 * onRequestPermissionsResult with the given request code.
 */
class PermissionManager private constructor() {

    fun hasStoragePermission(context: Context): Boolean =
        hasAll(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    fun requestStoragePermission(activity: Activity, message: String, requestCode: Int) {
        requestAll(activity, message, requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    fun hasContactsPermission(context: Context): Boolean =
        hasAll(context, Manifest.permission.READ_CONTACTS)

    fun requestContactsPermission(activity: Activity, message: String, requestCode: Int) {
        requestAll(activity, message, requestCode, Manifest.permission.READ_CONTACTS)
    }

    /**
     * Camera and storage, what the image pickers need.
     */
    fun isGranted(context: Context): Boolean =
        hasAll(context, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * Asks for camera and storage together under one request code, the same pair isGranted checks.
     */
    fun request(activity: Activity, message: String, requestCode: Int) {
        requestAll(activity, message, requestCode, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    fun hasRecordAudioPermission(context: Context): Boolean =
        hasAll(context, Manifest.permission.RECORD_AUDIO)

    fun requestRecordAudioPermission(activity: Activity, message: String, requestCode: Int) {
        requestAll(activity, message, requestCode, Manifest.permission.RECORD_AUDIO)
    }

    /**
     * With withAudio false only the camera counts, yet requestVideoCallPermissions always asks for
     * both camera and microphone.
     */
    fun hasVideoCallPermissions(context: Context, withAudio: Boolean): Boolean =
        if (withAudio) {
            hasAll(context, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        } else {
            hasAll(context, Manifest.permission.CAMERA)
        }

    fun requestVideoCallPermissions(activity: Activity, message: String, requestCode: Int) {
        requestAll(activity, message, requestCode, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Every listed permission must be granted; one denial makes the result false, and an empty
     * list gives true.
     */
    private fun hasAll(context: Context, vararg permissions: String): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * A non-empty message is shown as a toast when the system asks for a rationale.
     */
    private fun requestAll(activity: Activity, message: String, requestCode: Int, vararg permissions: String) {
        // A single permission that needs a rationale is enough for the toast.
        if (message.isNotEmpty() && permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }) {
            Logger.showToast(activity, message)
        }
        // The request goes out whether or not the toast was shown, so the toast and the system
        // dialog can appear together.
        ActivityCompat.requestPermissions(activity, arrayOf(*permissions), requestCode)
    }

    companion object {
        private val instance = PermissionManager()

        fun getInstance(): PermissionManager = instance
    }
}
