/*
 * Telecom connection service behind the self-managed account that CallService registers; telecom
 * binds it after addNewIncomingCall. Only onCreateIncomingConnection builds anything: a
 * FakeConnection moved straight to active under a fixed display name. The other overrides only
 * log, or log and delegate to the base class.
 */
package com.zenrilia.makestory.dorvedor.fake_chat

import android.content.Intent
import android.os.Build
import android.telecom.Conference
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

class MyConnectionService : ConnectionService() {

    override fun onCreate() {
        println("===========================onCreate")
        super.onCreate()
    }

    override fun startActivity(intent: Intent?) {
        println("===========================startActivity")
        super.startActivity(intent)
    }


    override fun onCreateIncomingConference(
        connectionManagerPhoneAccount: PhoneAccountHandle,
        request: ConnectionRequest
    ): Conference? {
        println("===========================onCreateIncomingConference")
        return super.onCreateIncomingConference(connectionManagerPhoneAccount, request)
    }

    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection? {
        ServiceLog.writer.log("===================>>>>onCreateIncomingConnection")
        // Marked self-managed from API 26 to match the account's CAPABILITY_SELF_MANAGED. The
        // state goes from initializing to active at once, with no ringing state in between, and
        // the caller display name is a fixed string.
        val connection: Connection = FakeConnection(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            connection.connectionProperties = Connection.PROPERTY_SELF_MANAGED
        }
        connection.setInitializing()
        connection.setCallerDisplayName("Display Name", TelecomManager.PRESENTATION_ALLOWED)
        connection.setActive()
        return connection
    }

    /**
     * Telecom calls this instead of onCreateIncomingConnection when the incoming call can't be
     * created; here it only logs both arguments before delegating.
     */
    override fun onCreateIncomingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ) {
        ServiceLog.writer.log("===========================onCreateIncomingConnectionFailed: ",connectionManagerPhoneAccount)
        ServiceLog.writer.log("===========================request: ",request)
        super.onCreateIncomingConnectionFailed(connectionManagerPhoneAccount, request)
    }

    override fun onDestroy() {
        ServiceLog.writer.log("===================>>>>onDestroy")
        super.onDestroy()
    }
}
