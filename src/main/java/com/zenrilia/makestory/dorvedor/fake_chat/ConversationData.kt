package com.zenrilia.makestory.dorvedor.fake_chat

import java.io.Serializable

/**
 * The fake call that MainActivity schedules and CallService rings. callAction is 0 when the call
 * notification itself is opened, 1 when it is accepted and -1 when it is ended. A null label
 * leaves CallService's default in place.
 */
data class ConversationData(
    val callerName: String,
    val isAudioCall: Boolean,
    val durationSeconds: Int? = null,
    val countdownLabel: String? = null,
    val cancelLabel: String? = null,
    val callAction: Int = 0,
) : Serializable
