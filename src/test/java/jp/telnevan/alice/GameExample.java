/*
 * Runs the app's whole path once and prints what came of it: the activity starts, analytics hits
 * go out, three alarms are registered and each is fired at once through NotificationService. It
 * then prints the posted notifications, the logged hits and the alarms left by cancelAll. Nothing
 * is asserted, so it fails only if a step throws.
 */
package jp.telnevan.alice;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotification;

import java.util.Date;

/** The start: Robolectric creates AliceApplication; this plays the engine's and AlarmManager's part. */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void play() {
        Robolectric.buildActivity(AppActivity.class).setup();
        AliceApplication.setupGoogleAnalytics();
        AliceApplication.sendScreenGoogleAnalytics("Title");
        AliceApplication.sendEventTrackingEventWithParamsGoogleAnalytics("Stage", "Clear", "Stage 1");
        NotificationService.registGold(2);
        NotificationService.registOpen(90);
        NotificationService.registBonus();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) AliceApplication.sContext.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Alarms fire straight away in the shadow's order, not at their trigger times, so
            // whether gold2 posts depends on the local time the test runs, as
            // goldIsDroppedFromMidnightThroughSeven shows.
            Robolectric.buildIntentService(NotificationService.class, shadowOf(alarm.operation).getSavedIntent()).create().handleIntent();
        }
        NotificationManager manager = (NotificationManager) AliceApplication.sContext.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            ShadowNotification shown = shadowOf(posted.getNotification());
            // The printed time is each alarm's trigger time, not when the notification was posted.
            System.out.println("Notification " + posted.getId() + ": " + shown.getContentTitle() + " / "
                    + shown.getContentText() + " at " + new Date(posted.getNotification().when));
        }
        ShadowLog.getLogsForTag(Tracker.TAG).forEach(hit -> System.out.println("Analytics hit: " + hit.msg));
        NotificationService.cancelAll();
        // By cancelAllLeavesOddGoldCounts, gold2, open and bonus are all removed, so this prints
        // 0.
        System.out.println("Alarms left after cancelAll: " + alarms.getScheduledAlarms().size());
    }
}
