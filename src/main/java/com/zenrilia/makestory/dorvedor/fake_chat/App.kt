package com.zenrilia.makestory.dorvedor.fake_chat

import android.app.Application

class App : Application() {
    companion object

    override fun onCreate() {
        super.onCreate()
        // Runs app-wide startup after the base Application has initialised.
        AppStarter.start(this)
    }

}
