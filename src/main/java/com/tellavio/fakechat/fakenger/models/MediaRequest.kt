/*
 * A mutable holder for one pick request; every field starts null, or 0 for width and height, and
 * is set after construction.
 */
package com.tellavio.fakechat.fakenger.models

import com.tellavio.fakechat.fakenger.utility_activities.MediaPickerActivity
import com.tellavio.fakechat.fakenger.utils.ImageLoader

/**
 * One pick through BaseActivity's media picker. fileName is a bare name inside
 * ImageLoader.getDirectory(directoryName, imageType ?: MEDIA).
 */
class MediaRequest(var directoryName: String? = null) {
    var fileName: String? = null
    var imageType: ImageLoader.Companion.ImageType? = null
    var requestType: MediaRequestType? = null
    var mediaType: MediaPickerActivity.MediaType? = null
    // nothing sets it yet; read by ConversationActivity
    var caption: String? = null
    /**
     * Width and height stay 0 until something sets them.
     */
    var width: Int = 0
    var height: Int = 0

    enum class MediaRequestType { CAMERA_ONLY, GALLERY_ONLY, CAMERA_GALLERY }
}
