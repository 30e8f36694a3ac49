package com.tellavio.fakechat.fakenger.models

/**
 * One story image; imageName is the file name in the story folder.
 */
class StatusEntry(var imageName: String? = null)
