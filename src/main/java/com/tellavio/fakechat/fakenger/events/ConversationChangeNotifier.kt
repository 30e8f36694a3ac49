package com.tellavio.fakechat.fakenger.events

import java.util.Observable

/**
 * Only its type is used (ConversationActivity.update); nothing registers or notifies.
 */
class ConversationChangeNotifier : Observable()
