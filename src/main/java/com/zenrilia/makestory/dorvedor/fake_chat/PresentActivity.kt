/*
 * Sits between the call notifications and MainActivity. It reads ConversationData from the
 * launching intent. If the device is unlocked or MainActivity is visible, it forwards the data to
 * MainActivity and finishes at once. Otherwise it stays, and each onResume schedules a check 200
 * ms later that forwards as soon as the device counts as unlocked. onNewIntent swaps in fresh
 * data, so a later forward carries the latest call action.
 */
package com.zenrilia.makestory.dorvedor.fake_chat

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager

class PresentActivity : Activity() {

    companion object {
        /**
         * Counts as locked when the keyguard restricts input or, failing that, when the screen is
         * off (isInteractive from API 20, isScreenOn before). So an unlocked device with its
         * screen off still reports locked.
         */
        fun isDeviceLocked(context: Context): Boolean {
            val keyguardManager =
                context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            var isLocked = keyguardManager.inKeyguardRestrictedInputMode()
            if (!isLocked) {
                val powerManager =
                    context.getSystemService(Context.POWER_SERVICE) as PowerManager
                isLocked = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    !powerManager.isInteractive
                } else {
                    !powerManager.isScreenOn
                }
            }
            val str =
                if (isLocked) "locked" else "unlocked"
            DebugLog.writer.log(String.format("Now device is %s.", str))
            return isLocked
        }
    }

    private val mainHandler by lazy {
        Handler(
            Looper.getMainLooper()
        )
    }
    private var callData: ConversationData? = null
    /**
     * Set when the launch is deferred. It is only logged; the retry in onResume runs either way.
     */
    private var pendingLockedStart = false

    /**
     * Uses the same condition as onCreate's direct launch. After finish, no later resume repeats
     * the forward.
     */
    private fun navigateToMainIfUnlocked(activity: PresentActivity){
        if (!isDeviceLocked(this) || MainActivity.isMainVisible(activity)) {
            val intentMain = Intent(this, MainActivity::class.java)
            intentMain.putExtra("conversation_data", callData)
            startActivity(intentMain)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        callData =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtra(
                    "conversation_data",
                    ConversationData::class.java
                )
            } else {
                intent.getSerializableExtra("conversation_data") as? ConversationData
            }

        val intentMain = Intent(this, MainActivity::class.java)
        intentMain.putExtra("conversation_data", callData)

        val isLocked = isDeviceLocked(this)

        DebugLog.writer.log("========>>>>>>>> start on locked " , isLocked)
        DebugLog.writer.log("========>>>>>>>> start on locked " , callData)


        if (isLocked && !MainActivity.isMainVisible(this)) {
            // Defer navigation until the device is unlocked
            pendingLockedStart = true
        } else {
            // Proceed with normal activity launch
            startActivity(intentMain)
            finish()
        }

    }


    /**
     * Replaces callData with the new intent's data. getIntent is not updated, but navigation reads
     * only callData.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        callData =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtra(
                    "conversation_data",
                    ConversationData::class.java
                )
            } else {
                intent.getSerializableExtra("conversation_data") as? ConversationData
            }

        DebugLog.writer.log("===========>>>>>>>> on new intent  isDeviceLocked(this) ${isDeviceLocked(this)} ", callData)

    }

    override fun onResume() {
        super.onResume()
        DebugLog.writer.log("-==========>>>>>>>> resume  present " , pendingLockedStart)
        DebugLog.writer.log("-==========>>>>>>>> resume  present isDeviceLocked(this)" , isDeviceLocked(this))
        mainHandler.removeCallbacksAndMessages(null)

        // removeCallbacksAndMessages above drops any earlier pending check, so repeated resumes
        // leave at most one queued.
        mainHandler.postDelayed({
            navigateToMainIfUnlocked(this)
        }, 200)
    }
}
