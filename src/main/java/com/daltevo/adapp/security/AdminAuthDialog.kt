/*
 * Shows a modal prompt for an admin passkey and reports the result through AuthCallback. OK passes
 * the typed text to the AdminAuthManager singleton and calls onAuthSuccess, or shows a toast and
 * calls onAuthFailure. Cancel also calls onAuthFailure.
 */
package com.daltevo.adapp.security

import android.app.AlertDialog
import android.content.Context
import android.widget.EditText
import android.widget.Toast

class AdminAuthDialog(private val context: Context) {

    fun show(callback: AuthCallback) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Admin Authentication")

        val input = EditText(context).apply {
            hint = "Enter admin passkey"
            setSingleLine()
        }
        builder.setView(input)

        builder.setPositiveButton("OK") { dialog, _ ->
            val passkey = input.text.toString()
            // Only whether a session id comes back matters here. The id itself is not kept, so
            // callers cannot later check it with isCurrentlyAuthorized.
            if (AdminAuthManager.getInstance(context).authorizeAdmin(passkey) != null) {
                callback.onAuthSuccess()
            } else {
                Toast.makeText(context, "Invalid passkey", Toast.LENGTH_SHORT).show()
                callback.onAuthFailure()
            }
            dialog.dismiss()
        }

        builder.setNegativeButton("Cancel") { dialog, _ ->
            callback.onAuthFailure()
            // cancel rather than dismiss also fires any cancel listener, though none is set on
            // this builder.
            dialog.cancel()
        }

        builder.show()
    }

    interface AuthCallback {
        fun onAuthSuccess()
        fun onAuthFailure()
    }
}
