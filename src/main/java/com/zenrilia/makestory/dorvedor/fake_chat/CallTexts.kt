/*
 * Reads the call notification's button and heading labels from string resources each time they are
 * asked for, so they follow the current locale.
 */
package com.zenrilia.makestory.dorvedor.fake_chat

import android.content.Context
import com.chatstorymaker.textstorymaker.fakemessage.R

/**
 * The labels of the incoming-call notification, from the app's string resources.
 */
class CallTexts(private val context: Context) {
    fun endCallText(): String = context.getString(R.string.end_call)
    fun acceptText(): String = context.getString(R.string.accept_call)
    fun audioCallText(): String = context.getString(R.string.audio_call)
    fun videoCallText(): String = context.getString(R.string.video_call)
    fun textCallingFrom(): String = context.getString(R.string.calling_from)
}
