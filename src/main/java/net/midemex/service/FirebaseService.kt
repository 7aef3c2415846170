/*
 * Receives Firebase Cloud Messaging data messages and routes them by whether the app's process is
 * in the foreground. In the foreground, only messages whose tipo is status_corrida are forwarded,
 * as a local broadcast carrying a PushMapper sent through the MainActivity instance, and other
 * types are dropped. In the background, every non-empty message becomes a system notification that
 * reopens MainActivity with a PushMapper extra. getToken fetches the current instance-id token
 * asynchronously and reports it through a ReturnModel callback.
 */
package net.midemex.service

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import net.midemex.R
import net.midemex.model.PushMapper
import net.midemex.model.ReturnModel
import net.midemex.ui.main.MainActivity
import net.midemex.util.Constants

class FirebaseService : FirebaseMessagingService() {

    private val TAG = "TAG_FIREBASE_SERVICE"

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val message = remoteMessage.data
        Log.d(TAG, message.toString())

        // Messages with no data entries are ignored in both states.
        if (!message.isEmpty()) {
            if (appInForeground(this)) {
                val type = message["tipo"]
                when (type) {
                    "status_corrida" -> {
                        val intent = Intent()
                        intent.action = Constants.PUSH_MESSAGE_RECEIVER
                        intent.putExtra("message", PushMapper(message))
                        // The broadcast is sent from this activity's context, so
                        // MainActivity.getInstance() must return a live instance whenever the
                        // process is in the foreground.
                        val homeActivity = MainActivity.getInstance()
                        homeActivity.baseContext.sendBroadcast(intent)
                    }
                }
            } else {
                showNotification(message)
            }
        }
    }

    private fun appInForeground(context: Context): Boolean {
        val activityManager: ActivityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningAppProcess: List<ActivityManager.RunningAppProcessInfo>? =
            activityManager.runningAppProcesses

        // True only when a running process has this package's name and foreground importance; a
        // null process list counts as background.
        return runningAppProcess?.any { appProcess ->
            appProcess.processName == context.packageName && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        } ?: false
    }

    private fun showNotification(message: Map<String, String>) {
        val intent = Intent(this, MainActivity::class.java).apply {
            putExtra("messagePush", PushMapper(message))
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras are
        // replaced by the newest message's PushMapper.
        val pendingIntent: PendingIntent =
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val builder = NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.logo_default)
            .setContentTitle(message["title"])
            .setContentText(message["body"])
            .setAutoCancel(true)
            .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
            .setContentIntent(pendingIntent)

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed id 0 makes each new notification replace the one already shown rather than
        // stacking.
        manager.notify(0, builder.build())
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The refreshed token is only logged; nothing here stores or sends it.
        Log.d(TAG, token)
    }

    /**
     * On success the token is passed as the third ReturnModel argument; on failure only the
     * exception's message is passed.
     */
    fun getToken(callback: (ReturnModel) -> Unit) {
        FirebaseInstanceId.getInstance().instanceId
            .addOnSuccessListener(object : OnSuccessListener<InstanceIdResult> {
                override fun onSuccess(result: InstanceIdResult) {
                    Log.d(TAG, result.token)
                    callback.invoke(ReturnModel(true, "Realizado com sucesso", result.token))
                }
            }).addOnFailureListener(object : OnFailureListener {
                override fun onFailure(exception: Exception) {
                    callback.invoke(ReturnModel(false, exception.message))
                }
            })
    }
}
