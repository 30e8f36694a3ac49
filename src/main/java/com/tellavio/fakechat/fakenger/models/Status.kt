package com.tellavio.fakechat.fakenger.models

import com.tellavio.fakechat.fakenger.room.entities.ContactEntity

/**
 * One story of the stories strip. statusEntity is the contact whose story it is (id 0 for the
 * own story); statusEntries are the files of its STATUS folder, newest first.
 */
class Status(
    var name: String? = null,
    var isMale: Boolean? = null,
    var profilePic: String? = null,
    var activityState: ContactEntity.ContactActivityState? = null,
    var statusEntity: ContactEntity? = null,
    var statusEntries: List<StatusEntry>? = null
)
