/*
 * Drives the fake call end to end under Robolectric: the main screen's Start and Cancel,
 * CallService's countdown and its broadcasts, the telecom self-managed call, the call
 * notification's intents, and PresentActivity's routing to MainActivity on locked and unlocked
 * devices. Helpers click the real views and run the service through controllers, then read
 * notifications by id: 3 for the countdown and 666 for the call. The tests wait on a real timer
 * thread by idling the main looper. The test runner resets state between tests, and leave also
 * pauses every screen and destroys every service.
 */
package com.zenrilia.makestory.dorvedor.fake_chat

import android.app.Notification
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telecom.PhoneAccount
import android.telecom.TelecomManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.chatstorymaker.textstorymaker.fakemessage.R
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CallFlowTest {

    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Telecom's shadow records phone accounts and incoming calls, and it can allow or deny them.
     */
    private val telecom = shadowOf(app.getSystemService(Context.TELECOM_SERVICE) as TelecomManager)
    private val screens = mutableListOf<ActivityController<MainActivity>>()
    private val services = mutableListOf<ServiceController<CallService>>()

    /**
     * Pausing each screen clears MainActivity's static resumed flag, which would otherwise carry
     * "visible" into the next test.
     */
    @After
    fun leave() {
        screens.forEach { it.pause() }
        services.forEach { it.destroy() }
    }

    private fun mainScreen(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { screens += it }.get()

    private fun MainActivity.status() = findViewById<TextView>(R.id.status).text.toString()

    /** Types the call into the main screen, presses Start and returns the intent that it sends. */
    private fun MainActivity.start(name: String, delay: String, video: Boolean = false): Intent {
        findViewById<EditText>(R.id.caller_name).setText(name)
        findViewById<EditText>(R.id.delay_seconds).setText(delay)
        findViewById<CheckBox>(R.id.video_call).isChecked = video
        findViewById<Button>(R.id.start).performClick()
        // Start calls startForegroundService, and this reads back the intent it recorded.
        return shadowOf(app).nextStartedService
    }

    /**
     * Start id 1. The tests that feed the same service a further intent use 2.
     */
    private fun runService(intent: Intent): ServiceController<CallService> =
        Robolectric.buildService(CallService::class.java, intent).create().startCommand(0, 1)
            .also { services += it }

    /** Waits for CallService's timer thread, delivering what it posts to the main thread. */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        // Idles the main looper first, then tests the condition, polling every 20 ms for up to 5
        // s.
        while (ShadowLooper.idleMainLooper().let { !condition() }) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun textOf(notification: Notification?) =
        notification?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    private fun callData(intent: Intent) =
        intent.getSerializableExtra("conversation_data", ConversationData::class.java)!!

    /**
     * The Intent a PendingIntent wraps, so the test can inspect or replay it.
     */
    private fun PendingIntent.savedIntent(): Intent = shadowOf(this).savedIntent

    /** The Accept or End intent that CallStyle keeps in the call notification's extras. */
    private fun Notification.callIntent(key: String) =
        extras.getParcelable(key, PendingIntent::class.java)!!

    @Test
    fun startSendsTheCallToCallService() {
        val intent = mainScreen().start("Ann", "5", video = true)

        assertEquals(CallService::class.java.name, intent.component!!.className)
        assertEquals("start_foreground", intent.action)
        val data = callData(intent)
        assertEquals("Ann", data.callerName)
        assertEquals(false, data.isAudioCall)
        assertEquals(5, data.durationSeconds)
    }

    @Test
    fun countdownUpdatesNotificationAndMainScreen() {
        val screen = mainScreen()
        runService(screen.start("Ann", "2"))

        // A 2 s delay: after one tick the screen reads 1 s left and the countdown notification
        // reads 00:01.
        waitFor { screen.status() == "Call in 1 s" }
        assertEquals("Countdown time: 00:01", textOf(shadowOf(notifications).getNotification(3)))
    }

    @Test
    fun secondStartWhileCountingIsIgnored() {
        val screen = mainScreen()
        val service = runService(screen.start("Ann", "30"))
        // Bob's start with a 1 s delay reaches the service while Ann's 30 s countdown runs.
        service.withIntent(screen.start("Bob", "1")).startCommand(0, 2)

        assertEquals("Ann", CallService.getCurrentCallData()!!.callerName)
    }

    @Test
    fun cancelOnMainScreenStopsTheService() {
        val screen = mainScreen()
        val service = runService(screen.start("Ann", "30"))

        screen.findViewById<Button>(R.id.cancel).performClick()
        assertEquals("Countdown stopped", screen.status())
        val stop = shadowOf(app).nextStartedService
        assertEquals("stop_foreground", stop.action)
        // The stop intent is handed to the running service by hand, since the click only records
        // it.
        service.withIntent(stop).startCommand(0, 2)

        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun cancelInNotificationStopsTheServiceAndTellsTheMainScreen() {
        val screen = mainScreen()
        val service = runService(screen.start("Ann", "30"))
        // Waits for the first tick so the countdown notification is in place before Cancel is
        // used.
        waitFor { screen.status() == "Call in 29 s" }

        val cancel = shadowOf(service.get()).lastForegroundNotification.actions.single()
        assertEquals("Cancel", cancel.title)
        // Replays the Cancel action's own intent into the service, as a tap on it would.
        service.withIntent(cancel.actionIntent.savedIntent()).startCommand(0, 2)
        // Delivers the -1 broadcast to the main screen.
        ShadowLooper.idleMainLooper()

        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertEquals("Countdown stopped", screen.status())
        assertNull(shadowOf(notifications).getNotification(3))
    }

    @Test
    fun countdownEndRingsTheCallThroughTelecom() {
        // No delay typed: the duration is missing, so the first tick rings at once.
        val service = runService(mainScreen().start("Ann", ""))
        waitFor { shadowOf(service.get()).isStoppedBySelf }

        // Exactly one self-managed phone account must have been registered, under the id the test
        // expects.
        val account = telecom.allPhoneAccounts.single()
        assertEquals("CallKit", account.accountHandle.id)
        assertTrue(account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED))
        // Allowing the call makes telecom ask the connection service for the connection.
        val connection = telecom.allowIncomingCall(telecom.onlyIncomingCall)
        assertTrue(connection is FakeConnection)

        connection!!.onShowIncomingCallUi() // telecom's part, which Robolectric leaves out
        val call = shadowOf(notifications).getNotification(666)
        assertEquals("messenger_call", call.channelId)
        assertEquals("Incoming audio call", textOf(call))
        val caller = call.extras.getParcelable(Notification.EXTRA_CALL_PERSON, Person::class.java)!!
        assertEquals("Ann", caller.name)
        // The Accept intent carries callAction 1.
        val accept = call.callIntent(Notification.EXTRA_ANSWER_INTENT)
        assertEquals(1, callData(accept.savedIntent()).callAction)
        assertEquals("messenger_call", notifications.getNotificationChannel("messenger_call").id)
    }

    /** Runs the test as on a device of that API level, over Robolectric's SDK 35. */
    private fun onApi(level: Int, test: () -> Unit) {
        val real = Build.VERSION.SDK_INT
        // The field is restored in finally, so a failing test cannot leave later tests at the fake
        // level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)
        try { test() } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", real) }
    }

    @Test
    fun countdownEndBeforeApi26RingsWithoutTelecom() {
        // Built before the level is lowered, so only CallService runs as on API 25.
        val start = mainScreen().start("Ann", "")
        onApi(25) {
            val service = runService(start)
            waitFor { shadowOf(service.get()).isStoppedBySelf }

            // Below API 26 no phone account is registered, and the call notification is posted
            // directly with the caller as its title.
            assertTrue(telecom.allPhoneAccounts.isEmpty())
            val call = shadowOf(notifications).getNotification(666)
            assertEquals("Ann", call.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        }
    }

    @Test
    fun refusedIncomingCallPostsNothing() {
        // A delay of "0" rings on the first tick.
        val service = runService(mainScreen().start("Ann", "0"))
        waitFor { shadowOf(service.get()).isStoppedBySelf }

        // A denied call never reaches onShowIncomingCallUi, so nothing is posted.
        telecom.denyIncomingCall(telecom.onlyIncomingCall)

        assertNull(shadowOf(notifications).getNotification(666))
    }

    /** Posts the call notification as FakeConnection does and returns it. */
    private fun ringingCall(name: String): Notification {
        // Posts straight through CallService, with no countdown and no telecom.
        CallService.showCallNotification(ConversationData(name, isAudioCall = false), app)
        return shadowOf(notifications).getNotification(666)
    }

    @Test
    fun secondCallBeforeApi31OpensItsOwnCaller() = onApi(30) {
        ringingCall("Ann")
        val call = ringingCall("Bob")

        val intents = call.actions.map { it.actionIntent } + call.contentIntent
        // Both action intents and the content intent must carry Bob's data, not Ann's from the
        // earlier notification.
        assertEquals(listOf("Bob", "Bob", "Bob"), intents.map { callData(it.savedIntent()).callerName })
    }

    @Test
    fun acceptReachesMainScreenAtOnceWhenUnlocked() {
        val accept = ringingCall("Ann").callIntent(Notification.EXTRA_ANSWER_INTENT)
        // Creating PresentActivity with the Accept intent stands for tapping Accept.
        val present = Robolectric.buildActivity(PresentActivity::class.java, accept.savedIntent()).create().get()

        val main = shadowOf(present).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(1, callData(main).callAction)
        assertTrue(present.isFinishing)
    }

    /**
     * Restricted input mode stands for a locked device.
     */
    private val keyguard = shadowOf(app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)

    @Test
    fun lockedDeviceOpensMainScreenAtOnceWhileItIsVisible() {
        // Setting up the screen resumes it, so isMainVisible is true during this test.
        mainScreen()
        keyguard.setinRestrictedInputMode(true)
        val present = Robolectric.buildActivity(PresentActivity::class.java, ringingCall("Ann").contentIntent.savedIntent()).create().get()

        assertEquals(0, callData(shadowOf(present).nextStartedActivity).callAction)
    }

    @Test
    fun lockedDeviceWaitsForUnlockBeforeOpeningMainScreen() {
        keyguard.setinRestrictedInputMode(true)
        val decline = ringingCall("Ann").callIntent(Notification.EXTRA_DECLINE_INTENT)
        val controller = Robolectric.buildActivity(PresentActivity::class.java, decline.savedIntent()).setup()
        // Idling 200 ms gives any delayed check time to run. Nothing may open while the device is
        // locked.
        shadowOf(app.mainLooper).idleFor(Duration.ofMillis(200))
        assertNull(shadowOf(controller.get()).nextStartedActivity)

        keyguard.setinRestrictedInputMode(false)
        // Pausing and resuming makes PresentActivity look again now that the device is unlocked.
        controller.pause().resume()
        shadowOf(app.mainLooper).idleFor(Duration.ofMillis(200))

        assertEquals(-1, callData(shadowOf(controller.get()).nextStartedActivity).callAction)
    }

    @Test
    fun mainScreenStopsRingingAndShowsTheCall() {
        val call = ringingCall("Ann")
        // The three intents are taken from one notification, then replayed against fresh screens.
        val intents = mapOf(
            "Incoming call from Ann" to call.contentIntent,
            "Answered call from Ann" to call.callIntent(Notification.EXTRA_ANSWER_INTENT),
            "Ended call from Ann" to call.callIntent(Notification.EXTRA_DECLINE_INTENT),
        )
        for ((shown, pending) in intents) {
            // Rings again on each pass because the previous screen cancelled notification 666.
            ringingCall("Ann")
            // Copies the PendingIntent's extras into a plain launch of MainActivity.
            val screen = mainScreen(Intent(app, MainActivity::class.java).putExtras(pending.savedIntent()))
            assertEquals(shown, screen.status())
            assertNull(shadowOf(notifications).getNotification(666))
        }
    }
}
