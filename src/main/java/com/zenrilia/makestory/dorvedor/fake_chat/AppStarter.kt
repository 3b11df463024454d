/*
 * Schedules a daily reminder and posts it as a notification. start hands AlarmManager a broadcast
 * to NotificationPublisher. showNotification builds the notification that opens MainActivity,
 * creating its channel first on API 26 and later. Both methods share only the channel and
 * notification ids below.
 */
package com.zenrilia.makestory.dorvedor.fake_chat

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.chatstorymaker.textstorymaker.fakemessage.R

object AppStarter {

    /**
     * Used by both the channel and the builder; the two must match, or on API 26+ the notification
     * is posted to a channel that does not exist.
     */
    private const val reminderChannelId = "reminder"
    /**
     * A fixed id, so each new reminder replaces the one still showing rather than stacking.
     */
    private const val reminderNotificationId = 100

    /**
     * Schedules the reminder broadcast to NotificationPublisher once a day, from a day after the
     * start. The same PendingIntent each time, so a later start replaces the earlier alarm.
     */
    fun start(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Request code 0 and the same target make this the same PendingIntent on every call, which
        // is what lets a later alarm replace an earlier one.
        val intent = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, NotificationPublisher::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        // RTC does not wake the device; an inexact alarm may drift, and the first one comes one
        // day after the call.
        alarmManager.setInexactRepeating(
            AlarmManager.RTC,
            System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
            AlarmManager.INTERVAL_DAY,
            intent
        )
    }

    /**
     * Posts a reminder that opens MainActivity when tapped.
     */
    fun showNotification(context: Context, title: String, body: String) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26. This runs on every post, and an existing
        // channel with this id is kept rather than duplicated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                reminderChannelId,
                context.getString(R.string.reminder_channel),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }
        val contentIntent = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        // setAutoCancel removes the reminder once it is tapped and MainActivity opens.
        val notification = NotificationCompat.Builder(context, reminderChannelId)
            .setSmallIcon(R.drawable.ic_app)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
        notificationManager.notify(reminderNotificationId, notification)
    }
}
