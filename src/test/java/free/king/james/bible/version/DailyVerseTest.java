/*
 * Checks the daily verse. Launching home as from the intro schedules an alarm, and firing it posts
 * notification 3010. That notification's intent opens the reader at the verse with its row in the
 * primary colour, and an intro started with "Daily" leads through home to the image screen. Other
 * tests store a "verTime" and clear "isAlarm", launch again and measure how many minutes away the
 * new alarm is. One switches the daily verse preference and expects no alarm left.
 */
package free.king.james.bible.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.Locale;

/** Job 19 (the daily verse) and the rules of its time. */
public class DailyVerseTest extends AppTest {

    /**
     * Home is started with "Ref" set to "IntroActivity", the same extra HomeTest.home and
     * HomeMenuTest.openHome put.
     */
    static Intent launch() {
        return new Intent().putExtra("Ref", "IntroActivity");
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void alarmShowsNotificationThatOpensTheVerseAndDailyOpensItAsImage() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Robolectric.buildActivity(IsaacBullocks.class, launch()).setup();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        alarms().fireAlarm(alarm);
        idle(100);

        Notification shown = shadowOf(notifications).getNotification(3010);
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        ChildrenClothed reader = Robolectric.buildActivity(ChildrenClothed.class, open).setup().get();
        // The reader's list must be filled before the verse's row can be found; a second of looper
        // time is given for it.
        idle(1000);
        View row = AppHelper.INSTANCE.getViewByPosition(open.getIntExtra("Ver", 0), (ListView) reader.findViewById(android.R.id.list));
        assertEquals(reader.getResources().getColor(R.color.colorPrimary), ((ColorDrawable) row.getBackground()).getColor());
        // Opening the verse removes the notification, so it is gone once the reader is up.
        assertNull(shadowOf(notifications).getNotification(3010));

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, new Intent().putExtra("ExtraData", "Daily")).setup().get();
        IsaacBullocks home = Robolectric.buildActivity(IsaacBullocks.class, shadowOf(intro).getNextStartedActivity()).setup().get();
        ShallThing image = Robolectric.buildActivity(ShallThing.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Item 1 of getDailyVerse is the text the image title shows wrapped in quotes.
        String text = AppHelper.INSTANCE.getDailyVerse(app).get(1);
        assertEquals("\"" + text + "\"", ((TextView) image.findViewById(R.id.verseTitle)).getText().toString());
    }

    /** Minutes from now to the alarm the first launch sets for the stored time "HH:MM". */
    static long launchWithTime(long at) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(at);
        // The time is kept only to the minute in 24-hour form, so for example 09:05:40 is stored
        // as "09:05" and its seconds are dropped.
        String stored = String.format(Locale.US, "%02d:%02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("verTime", stored).apply();
        // Clearing "isAlarm" before the launch lets this launch schedule from the newly stored
        // time, so two calls in one test give two different alarms.
        AppHelper.INSTANCE.getPreferences(app).edit().putInt("isAlarm", 0).apply();
        Robolectric.buildActivity(IsaacBullocks.class, launch()).setup();
        // Integer division truncates, so an alarm 1438 min 40 s away counts as 1438.
        return (alarms().peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis()) / 60000;
    }

    @Test
    public void launchTimeWithZerosGivesTheNextOccurrence() {
        long now = System.currentTimeMillis();
        // One minute back: at 10:30:20 "10:29" is stored, which has passed. The alarm goes to
        // tomorrow 10:29:00, 1438 min 40 s away, so 1438, and the bound of 1440 - 3 leaves room
        // for the dropped seconds.
        long tomorrow = launchWithTime(now - 60000);
        assertTrue("minutes " + tomorrow, tomorrow >= 24 * 60 - 3 && tomorrow < 24 * 60);
        // Two minutes ahead: at 10:30:20 "10:32" is stored, still to come today. It is 1 min 40 s
        // away, so it counts as 1.
        long today = launchWithTime(now + 120000);
        assertTrue("minutes " + today, today >= 0 && today <= 2);
    }

    @Test
    public void neverCancelsTheAlarm() {
        Robolectric.buildActivity(IsaacBullocks.class, launch()).setup();
        assertEquals(1, alarms().getScheduledAlarms().size());
        // Picking position 2 of the "pref_daily_verses" choices must leave no alarm scheduled at
        // all.
        SettingsTest.pick(SettingsTest.openSettings(), "pref_daily_verses", 2);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
