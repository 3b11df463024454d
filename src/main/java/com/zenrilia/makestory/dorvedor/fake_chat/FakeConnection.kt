/*
 * Posts CallService's call notification when telecom asks a self-managed call to show its UI.
 * Nothing is posted if no call data is held.
 */
package com.zenrilia.makestory.dorvedor.fake_chat

import android.content.Context
import android.telecom.Connection

/**
 * The self-managed call that MyConnectionService hands to telecom. A self-managed app shows its
 * own incoming-call UI: here, CallService's call notification for the scheduled call.
 */
class FakeConnection(private val context: Context) : Connection() {
    override fun onShowIncomingCallUi() {
        CallService.getCurrentCallData()?.let { CallService.showCallNotification(it, context) }
    }
}
