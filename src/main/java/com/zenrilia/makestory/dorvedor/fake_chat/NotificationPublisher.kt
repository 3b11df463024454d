/*
 * Handles any broadcast delivered to it by ignoring the intent's contents and posting a fixed
 * reminder notification through AppStarter.showNotification.
 */
package com.zenrilia.makestory.dorvedor.fake_chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NotificationPublisher : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AppStarter.showNotification(context, "Start right now!", "Let's create your interesting conversations together.")
    }

}
