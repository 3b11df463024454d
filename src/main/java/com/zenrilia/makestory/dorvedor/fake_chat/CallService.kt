/*
 * Runs a foreground countdown and, when it runs out, raises an incoming-call presentation. A
 * "start_foreground" intent carries a serialized ConversationData, which startCountdown stores in
 * the companion-level currentCallData. A Timer thread then ticks once a second, updating the
 * foreground notification (id 3) and broadcasting the seconds left to this package. When the time
 * is spent, endCallIfInBackground hands off to telecom through MyConnectionService from API 26, or
 * to showCallNotification below that, and the service stops itself. "stop_foreground" and the
 * notification's own Cancel action stop it early, and the Cancel action first broadcasts -1.
 */
package com.zenrilia.makestory.dorvedor.fake_chat

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.chatstorymaker.textstorymaker.fakemessage.R
import java.util.Timer
import java.util.TimerTask

class CallService : Service() {


    companion object {

        /**
         * Shared by the companion and every instance, and exposed through getCurrentCallData. It
         * is written in startCountdown and read from the Timer thread. It stays set after the
         * service stops, so callers get the last countdown's data until the next start replaces
         * it.
         */
        private var currentCallData: ConversationData? = null

        fun getCurrentCallData(): ConversationData? {
            return currentCallData
        }

        /**
         * FLAG_UPDATE_CURRENT replaces the extras of an existing match. From API 31 the intent is
         * mutable, below that immutable.
         */
        private fun getPendingIntentFlags(): Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            else
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

        /**
         * Acts only when the screen is not interactive. ACQUIRE_CAUSES_WAKEUP turns the screen on
         * at acquire time, and ON_AFTER_RELEASE keeps it lit for a while after the release that
         * follows at once, so the 60 s timeout is just an upper bound.
         */
        private fun wakeUpScreen(context: Context) {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            if (!powerManager.isInteractive) {
                val wakeLock = powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK or
                            PowerManager.ACQUIRE_CAUSES_WAKEUP or
                            PowerManager.ON_AFTER_RELEASE,
                    "${context.packageName}WAKELOCK"
                )
                wakeLock.acquire(60_000)
                wakeLock.release()
            }
        }

        /**
         * Posts the incoming-call notification with id 666, so a repeat replaces the previous one.
         * Each tap target opens PresentActivity with a copy of callData whose callAction tells
         * what was pressed: 0 for the body or full-screen intent, 1 for accept and -1 for end.
         * Request codes 2, 1 and 0 keep the three PendingIntents distinct, because extras alone
         * don't tell PendingIntents apart and FLAG_UPDATE_CURRENT would otherwise overwrite one
         * with another.
         */
        fun showCallNotification(callData: ConversationData, context: Context) {
            wakeUpScreen(context)

            val callTexts = CallTexts(context)
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Starts at once (0 ms delay), then vibrates 500 ms, pauses 500 ms, vibrates 500 ms
            // and pauses 500 ms.
            val vibrationPattern = longArrayOf(0, 500, 500, 500, 500)

            // The channel is created on every call. Once it exists, Android keeps its original
            // sound and vibration, so the settings here apply only when the channel does not exist
            // yet.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val soundUri =
                    Uri.parse("android.resource://${context.packageName}/${R.raw.ringtune}")
                val channelId = "messenger_call"

                val channel = NotificationChannel(
                    channelId,
                    "Messenger Call Channel",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    // USAGE_ALARM plays the ringtone on the alarm stream, so it follows the alarm
                    // volume rather than the notification volume.
                    setSound(
                        soundUri,
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .build()
                    )
                    this.vibrationPattern = vibrationPattern
                }

                notificationManager.createNotificationChannel(channel)
            }

            // Local helper used only for contentIntent; the accept and end intents are built
            // inline with the same shape.
            fun createPendingIntent(requestCode: Int, action: Int): PendingIntent {
                return PendingIntent.getActivity(
                    context,
                    requestCode,
                    Intent(context, PresentActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        putExtra("conversation_data", callData.copy(callAction = action))
                    },
                    getPendingIntentFlags()
                )
            }

            val contentIntent = createPendingIntent(2, 0)
            val acceptCallIntent = PendingIntent.getActivity(
                context,
                1,
                Intent(context, PresentActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    val data = callData.copy(callAction = 1)
                    DebugLog.writer.log("========>>>>>>> intent accept data is ", data)
                    putExtra("conversation_data", data)
                },
                getPendingIntentFlags()
            )

            val endCallIntent = PendingIntent.getActivity(
                context,
                0,
                Intent(context, PresentActivity::class.java).apply {
                    putExtra("conversation_data", callData.copy(callAction = -1))
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                },
                getPendingIntentFlags()
            )

            val endAction = NotificationCompat.Action(
                R.drawable.ic_end_call_outline,
                callTexts.endCallText(),
                endCallIntent
            )

            val acceptAction = NotificationCompat.Action(
                R.drawable.ic_phone_outlinne,
                callTexts.acceptText(),
                acceptCallIntent
            )

            // Each is assigned exactly once, in either branch. smallIcon is used by both
            // notification branches, while contentText is used only by the API 31+ CallStyle
            // branch.
            val contentText: String
            val smallIcon: Int

            if (callData.isAudioCall) {
                smallIcon = R.drawable.ic_phone_outlinne
                contentText = callTexts.audioCallText()
            } else {
                smallIcon = R.drawable.ic_video_call
                contentText = callTexts.videoCallText()
            }

            // From API 31 the platform CallStyle supplies the answer and decline buttons itself,
            // so endAction and acceptAction are added only in the older branch. Both branches post
            // on channel messenger_call, which is created above only from API 26; below that,
            // NotificationCompat ignores the channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                DebugLog.writer.log("==========>>>>>>>>> show call notification ")

                val caller = Person.Builder()
                    .setName(callData.callerName)
                    .setImportant(true)
                    .build()

                val notification = Notification.Builder(context, "messenger_call")
                    .setContentText(contentText)
                    .setSmallIcon(smallIcon)
                    .setStyle(
                        Notification.CallStyle.forIncomingCall(
                            caller,
                            endCallIntent,
                            acceptCallIntent
                        )
                    )
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentIntent(contentIntent)
                    .setFullScreenIntent(contentIntent, true)
                    .setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setOngoing(true)
                    .setFlag(Notification.FLAG_INSISTENT, true)
                    .addPerson(caller)
                    .build().apply {
                        // flags is assigned rather than added to, so the posted notification
                        // carries just ONGOING_EVENT and INSISTENT. INSISTENT repeats the sound
                        // until the notification is cancelled or the shade is opened.
                        flags = Notification.FLAG_ONGOING_EVENT or Notification.FLAG_INSISTENT
                    }

                notificationManager.notify(666, notification)
            } else {
                val notification = NotificationCompat.Builder(context, "messenger_call")
                    .setSmallIcon(smallIcon)
                    .setContentIntent(contentIntent)
                    .setFullScreenIntent(contentIntent, true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .addAction(endAction)
                    .addAction(acceptAction)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setContentTitle(callData.callerName)
                    .setOngoing(true)
                    .setContentText(callTexts.textCallingFrom())
                    .build().apply {
                        flags = Notification.FLAG_ONGOING_EVENT or Notification.FLAG_INSISTENT
                    }

                notificationManager.notify(666, notification)
            }
        }
    }





    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Set by startCountdown and nulled only in endCallIfInBackground. onStartCommand treats null
     * as no countdown running, so a second start intent during a countdown is ignored.
     */
    private var timerTask: TimerTask? = null
    /**
     * Owns the tick thread; onDestroy cancels it.
     */
    private var timer: Timer? = null

    private lateinit var notificationManager: NotificationManager
    private val foregroundChannelId = "receiver_call"
    /**
     * Deleted when a countdown starts and recreated once fewer than five seconds remain.
     */
    private val receiveCallChannelId = "_notification_call_id"
    /**
     * totalSeconds is the requested duration and elapsedSeconds the ticks so far. startCountdown
     * resets both, and the Timer thread then advances elapsedSeconds.
     */
    private var totalSeconds = 0
    private var elapsedSeconds = 0

    /**
     * Whole hours are dropped: 125 gives "02:05", and 3725 (1 h 2 min 5 s) also gives "02:05".
     */
    private fun formatTime(seconds: Int): String {
        val minutes = (seconds % 3600) / 60
        val remainingSeconds = seconds % 60
        return String.format("%02d:%02d", minutes, remainingSeconds)
    }


    /**
     * Creates the high-importance channel only if it is absent, so calling it on each of the last
     * ticks costs one lookup.
     */
    private fun createReceiveCallChannel(){
        // Create a notification channel (required for Android 8.0+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = notificationManager.getNotificationChannel(receiveCallChannelId)
            if(channel==null) {
                val channel = NotificationChannel(
                    receiveCallChannelId,
                    "Receive Call notification",
                    NotificationManager.IMPORTANCE_HIGH
                )
                notificationManager.createNotificationChannel(channel)
            }
        }
    }

    /**
     * Must run before startForeground in onCreate, which posts to this channel.
     */
    private fun createForegroundChannel(){
        // Create a notification channel (required for Android 8.0+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Foreground Service Channel"
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(foregroundChannelId, name, importance)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Unlike the companion version, below API 31 this omits FLAG_UPDATE_CURRENT, so an existing
     * matching PendingIntent keeps its old extras.
     */
    private fun getPendingIntentFlags(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        else
            PendingIntent.FLAG_IMMUTABLE

    /**
     * Worked example with durationSeconds 3: the first tick runs at once with elapsed 1 and shows
     * 00:02, then 00:01 and 00:00 follow one second apart. The fourth tick, at 3 s, finds 4 > 3
     * and ends the countdown. A missing extra or a null duration gives 0, so the first tick ends
     * it at once.
     */
    private fun startCountdown(intent: Intent?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.deleteNotificationChannel(receiveCallChannelId)
        }

        currentCallData = intent?.getSerializableExtra("conversation_data") as ConversationData?
        val duration = currentCallData?.durationSeconds ?: 0
        notificationManager.cancel(1211)
        totalSeconds = duration
        elapsedSeconds = 0
        timerTask = object : TimerTask() {
            override fun run() {
                // Incremented before the check, so on the first tick timeLeft is already one less
                // than the duration.
                elapsedSeconds++

                if (elapsedSeconds > totalSeconds) {
                    endCallIfInBackground()
                } else {
                    val timeLeft = totalSeconds - elapsedSeconds
                    val body = buildString {
                        append(currentCallData?.countdownLabel ?: "Countdown time:")
                        append(" ")
                        append(formatTime(timeLeft))
                    }
                    // Reuses id 3, the id passed to startForeground, so each tick replaces the
                    // foreground notification in place.
                    val notification = buildForegroundNotification(getString(R.string.app_name),body)
                    notificationManager.notify(3, notification)
                    broadcastTimeLeft(timeLeft)
                }

            }
        }
        // Each countdown starts a new Timer thread, ended in onDestroy. run() executes there, not
        // on the main thread.
        timer = Timer().apply { scheduleAtFixedRate(timerTask, 0, 1000) }

    }

    /**
     * Sends a broadcast that setPackage limits to this package, carrying time_left. broadcastStop
     * uses the same action with -1, so receivers tell a stop from a count by the sign. While
     * timeLeft is 4 down to 0, it makes sure the call channel exists.
     */
    private fun broadcastTimeLeft(timeLeft: Int) {
        ServiceLog.writer.log("================>>>> time left service  " , timeLeft)
        val intent = Intent("intent_filter_action").setPackage(packageName)
        intent.putExtra("time_left", timeLeft)
        sendBroadcast(intent)

        if (timeLeft<5){
            createReceiveCallChannel()
        }
    }

    private fun broadcastStop(){
        val intent = Intent("intent_filter_action").setPackage(packageName)
        intent.putExtra("time_left", -1)
        sendBroadcast(intent)
    }


    /**
     * Both PendingIntents use request code 0, but one targets an activity and the other a service,
     * so they don't collide. The action label comes from currentCallData.cancelLabel, falling back
     * to "Cancel". The first notification, built in onCreate before any start intent arrives,
     * shows the fallback or the previous run's label.
     */
    private fun buildForegroundNotification(title : String , body: String): Notification {

        val startActivity = Intent(this, MainActivity::class.java)
        val intent = PendingIntent.getActivity(
            this,
            0,
            startActivity,
            getPendingIntentFlags()
        )

        val stopIntent = Intent(this, CallService::class.java).apply {
            action = "stop_foreground_by_notification"
        }
        val pendingStopIntent = PendingIntent.getService(this, 0, stopIntent, getPendingIntentFlags())
        val notification = NotificationCompat.Builder(this, foregroundChannelId)
            .setContentTitle(title)
            .setContentText(body)
            .setOngoing(true)
            .setSmallIcon(R.drawable.ic_app)
            .setContentIntent(intent)
            .addAction(R.drawable.ic_app,currentCallData?.cancelLabel ?: "Cancel",pendingStopIntent)
            .build()
        return notification
    }

    /**
     * Registers a self-managed PhoneAccount that points telecom at MyConnectionService, then
     * reports an incoming call on it with the fixed address tel:0. Telecom answers by calling
     * MyConnectionService.onCreateIncomingConnection. Registering again with the same handle
     * updates the earlier account.
     */
    private fun registerPhoneAccount(context: Context) {
        val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
        val componentName = ComponentName(context, MyConnectionService::class.java)
        val accountHandle = PhoneAccountHandle(componentName, "CallKit")
        val phoneAccount = PhoneAccount.builder(accountHandle, "CallKit")
            .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
            .build()
        telecomManager.registerPhoneAccount(phoneAccount)
        val intent =
            Intent()
        intent.apply {
            component =
                ComponentName(
                    "com.android.server.telecom",
                    "com.android.server.telecom.settings.EnableAccountPreferenceActivity"
                )
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        Log.d("=====================", ">>>>createPhoneAccount extras")
        val extras = Bundle().apply {
            putParcelable(
                TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                Uri.fromParts("tel", "0", null)
            )
            putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, accountHandle)
        }
        Log.d("===============>>>> ", "createPhoneAccount addNewIncomingCall")
        telecomManager.addNewIncomingCall(accountHandle, extras)
    }

    /**
     * Stops the ticks and removes the foreground notification before stopping, so the countdown
     * notification does not outlive the service.
     */
    private fun stopCall(){
        timerTask?.cancel()
        notificationManager.cancel(1321)
        // The int overload and STOP_FOREGROUND_REMOVE exist only from API 24, hence the version
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            stopForeground(true) // This is deprecated in API 24+
        }
        // Reached from onStartCommand on the main thread, or from endCallIfInBackground on the
        // Timer thread. stopSelf leads to onDestroy, which cancels the Timer.
        stopSelf()
    }



    /**
     * topActivity is only logged. From API 26, where self-managed accounts exist, the call goes
     * through telecom, and below that through showCallNotification.
     */
    private fun endCallIfInBackground() {

        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val topActivity = activityManager.appTasks?.firstOrNull()?.taskInfo?.topActivity?.className
        DebugLog.writer.log("===========>>>>>>>>> last activity  is " , topActivity)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerPhoneAccount(this)
        } else {
            currentCallData?.let { showCallNotification(it,this) }
        }
        // Nulling timerTask here, before stopCall, lets onStartCommand accept a new
        // start_foreground while this instance is still alive.
        timerTask?.cancel()
        timerTask = null
        stopCall()
    }


    /**
     * Calls startForeground right away with an empty body, because a service started as foreground
     * must call it promptly. onCreate runs before the first onStartCommand, so the notification
     * exists before any countdown.
     */
    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createForegroundChannel()
        val title = getString(R.string.app_name)
        val notification = buildForegroundNotification(title , "")
        startForeground(3, notification)
    }

    override fun onDestroy() {
        // Stops further ticks and the timer thread once the service is destroyed.
        timerTask?.cancel()
        timer?.cancel()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // The three checks are independent ifs, and any action string matches at most one of them.
        // A null intent matches none.
        if (timerTask==null && intent?.action == "start_foreground") {
            startCountdown(intent)
        }
        if(intent?.action == "stop_foreground"){
            stopCall()
        }

        if (intent?.action == "stop_foreground_by_notification"){
            broadcastStop()
            stopCall()
        }

        // Not restarted after the process is killed: without the intent no countdown can start.
        return START_NOT_STICKY
    }

}
