/*
 * Relaunches MainActivity whenever the system reports boot completion or a package replacement, in
 * a new task with any activities above an existing MainActivity cleared.
 */
package com.daltevo.adapp.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.daltevo.adapp.MainActivity

class BootReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "BootReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_PACKAGE_REPLACED -> {
                // Any exception from startActivity is swallowed, so a failed launch produces no
                // output and the broadcast still completes normally.
                try {
                    // Start main activity
                    val mainIntent = Intent(context, MainActivity::class.java)
                    // A broadcast receiver's context has no activity task, so startActivity
                    // requires FLAG_ACTIVITY_NEW_TASK here.
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    context.startActivity(mainIntent)
                } catch (e: Exception) {
                    // Handle exception silently
                }
            }
        }
    }
}
