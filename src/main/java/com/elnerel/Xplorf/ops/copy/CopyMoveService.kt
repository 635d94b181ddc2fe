package com.elnerel.Xplorf.ops.copy

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.R

/**
 * Foreground service that keeps the app alive while a copy or move runs, and shows its progress
 * notification. The work itself is done by the app's CopyMoveOperation, which updates
 * notificationBuilder and posts it.
 */
class CopyMoveService : Service() {
	private lateinit var app: App
	lateinit var notificationManager: NotificationManager
		private set
	lateinit var notificationBuilder: NotificationCompat.Builder
		private set

	override fun onBind(intent: Intent): IBinder? = null

	override fun onCreate() {
		super.onCreate()
		app = application as App
		notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			notificationManager.createNotificationChannel(NotificationChannel(CHANNEL, getText(R.string.TXT_COPY), NotificationManager.IMPORTANCE_LOW))

		val op = app.copyMoveOperation
		val pi = PendingIntent.getActivity(this, 0, Intent(this, Browser::class.java), PendingIntent.FLAG_IMMUTABLE)
		notificationBuilder = NotificationCompat.Builder(app, CHANNEL).apply {
			setSmallIcon(if (op?.isMove == true) R.drawable.op_move else R.drawable.op_copy)
			setContentTitle(op?.title)
			setContentIntent(pi)
			setOngoing(true)
			setOnlyAlertOnce(true)
			setProgress(0, 0, true)
			// The ETA is shown as a chronometer counting down to the expected end.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) setChronometerCountDown(true)
		}
		app.copyMoveService = this
		startForeground(ID, notificationBuilder.build())
	}

	override fun onDestroy() {
		if (app.copyMoveService === this) app.copyMoveService = null
		stopForeground(true)
		super.onDestroy()
	}

	companion object {
		const val ID = 1
		private const val CHANNEL = "copy"
	}
}
