/*
 * Passes the Application to AppStarter.start once per process, before any activity, service or
 * receiver runs.
 */
package com.zenrilia.makestory.dorvedor.fake_chat

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        AppStarter.start(this)
    }

}
