/*
 * Posts a local notification saying a conversion finished, titled with the file name. The channel
 * is registered every time before posting, so the first call creates it; on later calls Android
 * keeps the existing channel. The notification id comes from the file name's hash, so a second
 * notice for the same name replaces the first instead of stacking.
 */
package com.talretec.conversor

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/** The app's notifications; only local ones are posted (no push messages are received). */
class IreFirebaseMessagingService {
    companion object {
        private const val CHANNEL_ID = "conversiones"

        fun showConversionNotification(context: Context, fileName: String) {
            val manager = NotificationManagerCompat.from(context)
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Conversiones", NotificationManager.IMPORTANCE_DEFAULT)
            )
            // Without the permission (API 33+) notify would throw, so nothing is posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) return
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ire_logo)
                .setContentTitle("Conversión completada")
                .setContentText(fileName)
                .setAutoCancel(true)
                .build()
            // setAutoCancel makes a tap dismiss the notice. Names with equal hashCode share an id,
            // so each replaces the other's notice.
            manager.notify(fileName.hashCode(), notification)
        }
    }
}
