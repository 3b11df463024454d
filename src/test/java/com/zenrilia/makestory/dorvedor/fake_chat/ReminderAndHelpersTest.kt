/*
 * Checks the daily reminder that AppStarter schedules and posts, and the dpToPx and getColorCompat
 * helpers.
 */
package com.zenrilia.makestory.dorvedor.fake_chat

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.dorvedor.recorder.flutter_recorder.record.dpToPx
import com.dorvedor.recorder.flutter_recorder.record.getColorCompat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ReminderAndHelpersTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Nothing here schedules an alarm, so these tests expect the single alarm to exist already
     * when the application has been created.
     */
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    @Test
    fun appStartSchedulesDailyReminderToNotificationPublisher() {
        val alarm = alarms.scheduledAlarms.single()

        // The repeat interval is one day, and the alarm's PendingIntent targets
        // NotificationPublisher.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.intervalMs)
        assertEquals(NotificationPublisher::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
    }

    @Test
    fun reminderPostsNotificationThatOpensMainScreen() {
        // Firing the alarm sends the broadcast, and idling the main looper lets
        // NotificationPublisher run and post.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        ShadowLooper.idleMainLooper()

        val posted = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .activeNotifications.single().notification
        assertEquals("Start right now!", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Let's create your interesting conversations together.", posted.extras.getString(Notification.EXTRA_TEXT))
        // Tapping the reminder opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun dpToPxScalesByDensity() {
        // At xhdpi the density is 2, so 16 dp becomes 32 px.
        assertEquals(32f, app.dpToPx(16f), 0f)
    }

    @Test
    fun getColorCompatGivesTheColourValue() {
        // The framework's holo_red_dark colour, as an ARGB int.
        assertEquals(0xffcc0000.toInt(), app.getColorCompat(android.R.color.holo_red_dark))
    }
}
