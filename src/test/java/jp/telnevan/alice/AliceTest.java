/*
 * Robolectric tests for the app's analytics hits and notification alarms, run against the shadow
 * AlarmManager and NotificationManager of the app's context. Alarms are told apart by the type of
 * their saved intent. A fired alarm is replayed by building NotificationService with that intent
 * and calling handleIntent directly. Analytics hits are read back from the log, where the stub
 * tracker writes each one. Tests that move the clock swap the default time zone, and restoreZone
 * puts it back after every test.
 */
package jp.telnevan.alice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AliceTest {

    private static final long HOUR = 60 * 60 * 1000L;

    /**
     * Captured when the test instance is built, before any test body runs, so restoreZone can undo
     * setLocalTime.
     */
    private final TimeZone mZone = TimeZone.getDefault();
    private final ShadowAlarmManager mAlarms =
            shadowOf((AlarmManager) AliceApplication.sContext.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager mPosted =
            shadowOf((NotificationManager) AliceApplication.sContext.getSystemService(Context.NOTIFICATION_SERVICE));

    @After
    public void restoreZone() {
        TimeZone.setDefault(mZone);
    }

    /**
     * Returns the message of the index-th entry logged under the tracker's tag, which is the
     * index-th hit sent in this test.
     */
    private static String hit(int index) {
        return ShadowLog.getLogsForTag(Tracker.TAG).get(index).msg;
    }

    private static Intent intent(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /**
     * Lists the intent type of every scheduled alarm, in the order the shadow keeps them, so a
     * test can compare the whole set at once.
     */
    private List<String> alarmTypes() {
        List<String> types = new ArrayList<>();
        mAlarms.getScheduledAlarms().forEach(alarm -> types.add(intent(alarm).getType()));
        return types;
    }

    private ScheduledAlarm alarm(String type) {
        // A type with no alarm gives indexOf -1, and get(-1) then throws IndexOutOfBoundsException
        // rather than returning null.
        return mAlarms.getScheduledAlarms().get(alarmTypes().indexOf(type));
    }

    private static void assertDelay(long start, long delay, ScheduledAlarm alarm) {
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The service reads the clock somewhere between start and now, so the trigger must fall
        // between start + delay and now + delay; with delay 3 * HOUR, both bounds sit 10,800,000
        // ms after those two readings.
        assertTrue(alarm.triggerAtTime >= start + delay && alarm.triggerAtTime <= System.currentTimeMillis() + delay);
    }

    private static void fire(Intent intent) {
        // Runs the service's work synchronously on the test thread, as if the alarm had just gone
        // off.
        Robolectric.buildIntentService(NotificationService.class, intent).create().handleIntent();
    }

    private static void fire(String type) {
        // The title is set to the type as well, so a posted notification shows which fire call it
        // came from.
        NotificationInfo info = new NotificationInfo();
        info.type = type;
        info.title = type;
        fire(new Intent().putExtra("info", info));
    }

    /** Sets the default time zone so that the local clock reads hhmm and 30 seconds. */
    private static void setLocalTime(int hhmm) {
        long day = 24 * HOUR;
        // Target time of day minus the current UTC time of day, with 30 seconds of slack so the
        // minute doesn't roll over mid-test; Java's % keeps the sign, so this lies strictly
        // between -day and day. Example: at 10:00:00 UTC with hhmm 700, 25,230,000 - 36,000,000
        // gives -10,770,000, a zone of UTC-2:59:30 that reads 07:00:30.
        long offset = ((hhmm / 100) * HOUR + (hhmm % 100) * 60000 + 30000 - System.currentTimeMillis() % day) % day;
        // Folds the offset into about ±12 hours. Example: at 23:00 UTC with hhmm 0, -82,770,000 is
        // below -day / 2, so a day is added, giving +1:00:30.
        offset += offset > day / 2 ? -day : offset < -day / 2 ? day : 0;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
    }

    @Test
    public void crashIsReportedAndHandedOn() {
        // The process-wide handler is saved and put back in finally, so later tests don't inherit
        // the recording lambda.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handed = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handed.add(e));
        try {
            assertSame(RuntimeEnvironment.getApplication(), AliceApplication.sContext);
            // onCreate runs again after the recording handler is in place, so whatever handler it
            // installs wraps that one; the asserts check that the crash is both reported and
            // passed on.
            RuntimeEnvironment.getApplication().onCreate();
            RuntimeException crash = new RuntimeException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            // Only the end is checked, since the hit starts with the tracking id and whatever
            // screen name earlier calls left on the tracker.
            assertTrue(hit(0).endsWith("hit=exception, description=java.lang.RuntimeException: boom}"));
            assertEquals(List.of(crash), handed);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void screenAndEventHitsCarryTheirFields() {
        AliceApplication.setupGoogleAnalytics();
        AliceApplication.sendScreenGoogleAnalytics("Title");
        AliceApplication.sendEventTrackingEventWithParamsGoogleAnalytics("Stage", "Clear", "Stage 1");

        assertEquals("{trackingId=UA-00000000-1, screen=Title, hit=screenview}", hit(0));
        // The screen name set by the screen hit stays on the tracker, so the later event hit
        // carries screen=Title too.
        assertEquals("{trackingId=UA-00000000-1, screen=Title, hit=event, category=Stage, action=Clear, label=Stage 1}", hit(1));
    }

    @Test
    public void registGoldKeepsOneAlarmPerHourCount() {
        long start = System.currentTimeMillis();
        NotificationService.registGold(3);
        // The second call must replace the first alarm, not add a second gold3.
        NotificationService.registGold(3);
        assertEquals(List.of("gold3"), alarmTypes());
        assertDelay(start, 3 * HOUR, alarm("gold3"));

        // A different count, here 600 hours, makes a second alarm beside gold3.
        NotificationService.registGold(600);
        assertEquals(2, alarmTypes().size());
        assertDelay(start, 600 * HOUR, alarm("gold600"));
    }

    @Test
    public void registOpenAndBonus() {
        long start = System.currentTimeMillis();
        // registOpen takes seconds: 90 becomes a 90,000 ms delay.
        NotificationService.registOpen(90);
        assertDelay(start, 90 * 1000L, alarm("open"));

        NotificationService.registBonus();
        // The bonus alarm must land exactly on the next local midnight, not within a window.
        assertEquals(LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                alarm("bonus").triggerAtTime);
    }

    @Test
    public void cancelAllLeavesOddGoldCounts() {
        NotificationService.registGold(2);
        NotificationService.registGold(3);
        NotificationService.registGold(24);
        NotificationService.registOpen(60);
        NotificationService.registBonus();
        // Of the five alarms, only gold3 must survive cancelAll.
        NotificationService.cancelAll();
        assertEquals(List.of("gold3"), alarmTypes());
    }

    @Test
    public void firedAlarmPostsNotificationThatOpensTheGame() {
        NotificationService.registOpen(60);
        fire(intent(alarm("open")));

        // The first notification posted in a test takes id 101.
        Notification notification = mPosted.getNotification(101);
        assertEquals("殺アリ", shadowOf(notification).getContentTitle());
        assertEquals("新しい仲間が開放できそうだよ！", shadowOf(notification).getContentText());
        // The notification's time is the alarm's trigger time, which the service can only learn
        // from the intent, not the moment of posting.
        assertEquals(alarm("open").triggerAtTime, notification.when);
        assertEquals(R.drawable.icon, notification.icon);
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals(AppActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void goldIsDroppedFromMidnightThroughSeven() {
        // Gold alarms fired at 00:00:30 and 07:00:30 local time post nothing.
        setLocalTime(0);
        fire("gold2");
        setLocalTime(700);
        fire("gold2");
        assertEquals(0, mPosted.size());

        // Other types, and a null type, post even inside that window; gold2 posts again at
        // 07:01:30, giving 3.
        fire("open");
        fire((String) null);
        setLocalTime(701);
        fire("gold2");
        assertEquals(3, mPosted.size());
    }

    @Test
    public void notificationIdsCycleFrom101To103() {
        for (String type : new String[] {"a", "b", "c", "d"}) {
            fire(type);
        }
        // Ids run 101, 102, 103 and then wrap, so the fourth post replaces the first: 3 remain,
        // with 101 showing d and 103 showing c as content text.
        assertEquals(3, mPosted.size());
        assertEquals("d", shadowOf(mPosted.getNotification(101)).getContentText());
        assertEquals("c", shadowOf(mPosted.getNotification(103)).getContentText());
    }
}
