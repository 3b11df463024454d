/*
 * Schedules a fake call and shows its state. Start sends a ConversationData to CallService as a
 * foreground start. Cancel sends a stop, and a receiver shows the countdown that CallService
 * broadcasts. When opened with call data from the call notification, the screen cancels the
 * ringing notification and shows whether the call was opened, answered or ended. A shared resumed
 * flag lets other code ask whether this screen is visible.
 */
package com.zenrilia.makestory.dorvedor.fake_chat

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chatstorymaker.textstorymaker.fakemessage.R

class MainActivity : Activity() {

    companion object {
        /**
         * Static and shared by every instance. It is set only in onResume and onPause, so a screen
         * that is never paused leaves it true.
         */
        private var resumed = false

        /**
         * True while the main screen is resumed.
         */
        fun isMainVisible(context: Context): Boolean = resumed
    }

    /**
     * Assigned in onCreate before the receiver is registered, because the receiver writes to it.
     */
    private lateinit var status: TextView

    /**
     * CallService's countdown: the seconds left, or -1 when it was stopped from its notification.
     */
    private val timeLeftReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra also reads as -1 and shows the stopped text. For example, 29 shows
            // the time-left string with 29.
            val timeLeft = intent.getIntExtra("time_left", -1)
            status.text =
                if (timeLeft < 0) getString(R.string.countdown_stopped)
                else getString(R.string.time_left, timeLeft)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        status = findViewById(R.id.status)
        val callerName = findViewById<EditText>(R.id.caller_name)
        val delaySeconds = findViewById<EditText>(R.id.delay_seconds)
        val videoCall = findViewById<CheckBox>(R.id.video_call)

        // The delay goes through toIntOrNull, so "5" gives 5, while "" or "abc" gives a null
        // duration. The video box is inverted into isAudioCall.
        findViewById<Button>(R.id.start).setOnClickListener {
            val callData = ConversationData(
                callerName = callerName.text.toString(),
                isAudioCall = !videoCall.isChecked,
                durationSeconds = delaySeconds.text.toString().toIntOrNull()
            )
            val intent = Intent(this, CallService::class.java)
                .setAction("start_foreground")
                .putExtra("conversation_data", callData)
            // A foreground-service start, so CallService has to promote itself with
            // startForeground.
            ContextCompat.startForegroundService(this, intent)
        }
        // The status changes at once, without waiting for CallService's -1 broadcast.
        findViewById<Button>(R.id.cancel).setOnClickListener {
            startService(Intent(this, CallService::class.java).setAction("stop_foreground"))
            status.setText(R.string.countdown_stopped)
        }

        // Listens for the countdown action. RECEIVER_NOT_EXPORTED keeps other apps from sending
        // it.
        ContextCompat.registerReceiver(
            this,
            timeLeftReceiver,
            IntentFilter("intent_filter_action"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Notification posting needs a runtime grant from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        (intent.getSerializableExtra("conversation_data") as? ConversationData)?.let { showCall(it) }
    }

    /**
     * Stops the ringing and shows the call as the notification's action left it.
     */
    private fun showCall(callData: ConversationData) {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(666)
        // Example: callAction 1 with caller Ann gives "Answered call from Ann". Any value other
        // than 1 or -1 falls to the incoming text.
        val text = when (callData.callAction) {
            1 -> R.string.call_answered
            -1 -> R.string.call_ended
            else -> R.string.call_incoming
        }
        status.text = getString(text, callData.callerName)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    override fun onPause() {
        // Cleared when pausing, so isMainVisible turns false as soon as the screen leaves the
        // foreground.
        resumed = false
        super.onPause()
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate, so a destroyed screen keeps no receiver.
        unregisterReceiver(timeLeftReceiver)
        super.onDestroy()
    }
}
