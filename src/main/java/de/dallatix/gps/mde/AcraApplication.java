/*
 * Sets up the process before any activity runs. ACRA is initialised in attachBaseContext, before
 * onCreate, and its reports with the listed fields go to LocalReportStorage. onCreate, except in
 * ACRA's sender process, starts logging, prepares the backup folder, records the GPS and telephony
 * features in Consts, opens every data source singleton, and initialises Tools and the daily
 * auto-sync alarm. scheduleTrackingJob and stopTrackingJob arm and clear a repeating broadcast to
 * TrackingJobService through one matching PendingIntent.
 */
package de.dallatix.gps.mde;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;
import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

import java.io.File;

import de.dallatix.gps.mde.db.BaseDataResolver;
import de.dallatix.gps.mde.db.CheckpointDataSource;
import de.dallatix.gps.mde.db.InventurDataSource;
import de.dallatix.gps.mde.db.MandatDataSource;
import de.dallatix.gps.mde.db.PausenDataSource;
import de.dallatix.gps.mde.db.TrackingDataSource;
import de.dallatix.gps.mde.db.TrackingJobService;
import de.dallatix.gps.mde.tools.Consts;
import de.dallatix.gps.mde.tools.LocalReportStorage;
import de.dallatix.gps.mde.tools.Logger;
import de.dallatix.gps.mde.tools.Tools;

/**
 * Process-wide start: crash reports (the fields LocalReportStorage writes) to the local log, log and backup folders, the databases, the
 * settings helpers and the device features; schedules the tracking alarm.
 */
@ReportsCrashes(reportSenderFactoryClasses = {AcraApplication.LocalReportStorageFactory.class},
		customReportContent = {ReportField.REPORT_ID, ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME,
				ReportField.STACK_TRACE, ReportField.TOTAL_MEM_SIZE, ReportField.AVAILABLE_MEM_SIZE, ReportField.IS_SILENT})
public class AcraApplication extends Application {
	// Identifies the tracking PendingIntent, so that stop finds the one that schedule created.
	private static final int TRACKING_REQUEST_CODE = 4111457;
	// 5 × 60 × 1000 = 300000 ms, five minutes between tracking broadcasts.
	private static final long TRACKING_INTERVAL_MS = 5 * 60 * 1000;

	public static class LocalReportStorageFactory implements ReportSenderFactory {
		@Override
		public ReportSender create(Context context, ACRAConfiguration config) {
			return new LocalReportStorage();
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		ACRA.init(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// ACRA's sender service runs in its own process, which needs none of the setup below.
		if (ACRA.isACRASenderServiceProcess()) return;

		Logger.init(this, new File(getExternalFilesDir(null), "log"));
		Consts.setUpBackupFolder(this);

		PackageManager pm = getPackageManager();
		Consts.ENABLE_GPS = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
		Consts.ENABLE_PHONE = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		// SMS is taken to be available whenever telephony is.
		Consts.ENABLE_SMS = Consts.ENABLE_PHONE;

		// Each data source is created with the application context and opened once here for the
		// whole process.
		BaseDataResolver.init(this);
		BaseDataResolver.getInstance().open();
		MandatDataSource.init(this);
		MandatDataSource.getInstance().open();
		PausenDataSource.init(this);
		PausenDataSource.getInstance().open();
		CheckpointDataSource.init(this);
		CheckpointDataSource.getInstance().open();
		InventurDataSource.init(this);
		InventurDataSource.getInstance().open();
		TrackingDataSource.init(this);
		TrackingDataSource.getInstance().open();

		// Tools.init gives the settings helpers their context; setupAutoSync then arms or cancels
		// the daily alarm from auto_sync_time.
		Tools.init(this);
		Tools.setupAutoSync(this);
	}

	private PendingIntent getTrackingIntent() {
		// The same request code, target and flags return the same PendingIntent on each call,
		// which cancel relies on.
		return PendingIntent.getBroadcast(this, TRACKING_REQUEST_CODE, new Intent(this, TrackingJobService.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	// An inexact repeat lets the system batch wake-ups; the first broadcast comes one interval
	// from now.
	public void scheduleTrackingJob() {
		((AlarmManager) getSystemService(ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + TRACKING_INTERVAL_MS, TRACKING_INTERVAL_MS, getTrackingIntent());
	}

	public void stopTrackingJob() {
		PendingIntent pi = getTrackingIntent();
		((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(pi);
		// Cancelling the PendingIntent itself as well drops it, so the next getBroadcast makes a
		// fresh one.
		pi.cancel();
	}
}
