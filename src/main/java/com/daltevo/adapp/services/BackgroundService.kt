package com.daltevo.adapp.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Started service that keeps the app's process running; restarted by the system if it is killed.
 */
class BackgroundService : Service() {

    companion object {
        fun startService(context: Context) {
            context.startService(Intent(context, BackgroundService::class.java))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null
}
