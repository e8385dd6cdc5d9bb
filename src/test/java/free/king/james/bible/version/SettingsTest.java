/*
 * Drives the settings screen the way a user would: a home activity is built, its settings menu
 * item starts the settings activity, and the fragment inside that activity is handed to the tests.
 * Tests then click preferences and check the effects on state that Robolectric's shadows record:
 * the scheduled alarm, started services, the default night mode, stored preferences,
 * text-to-speech and permission requests. Each check reads the latest dialog, alarm or service the
 * shadows recorded, so every action is asserted before the next one runs.
 */
package free.king.james.bible.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.SwitchPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

/** Job 18: the settings screen, opened from the home menu. */
public class SettingsTest extends AppTest {

    static SettingsFragment openSettings() {
        IsaacBullocks home = Robolectric.buildActivity(IsaacBullocks.class, new Intent().putExtra("Ref", "IntroActivity")).setup().get();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        // The settings activity is built from the intent that home recorded as started, not from a
        // fresh one, so it gets exactly the extras home put there.
        ChariotContemptible screen = Robolectric.buildActivity(ChariotContemptible.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Lets the fragment attach before it is looked up by its container id; without the idle
        // the lookup can find nothing.
        idle(100);
        return (SettingsFragment) screen.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /** Picks an entry of a list preference in its dialog, as the user does. */
    static void pick(SettingsFragment settings, String key, int position) {
        settings.findPreference(key).performClick();
        idle(100);
        // The latest dialog is the one this click just opened. The position indexes rows the
        // dialog's list has laid out, so it must be among them.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(position), position, position);
        idle(100);
    }

    @Test
    public void weeklyVerseAtItsTimeToolbarAndNightMode() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsFragment settings = openSettings();
        // Entry 1 is the weekly choice, as the interval checked below shows.
        pick(settings, "pref_daily_verses", 1);
        settings.findPreference("btnDateFilter").performClick();
        // The time picker is the dialog that clicking the date filter opened.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(6, 45);
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // For example, 7 × 86,400,000 ms gives an interval of 604,800,000 ms.
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // The hour is not zero-padded, so 06:45 reads as "6:45".
        assertEquals("6:45", at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));

        // Clears services started earlier, for example during setup, so the next started service
        // is the one the toolbar switch starts.
        shadowOf(app).clearStartedServices();
        settings.findPreference("pref_toolbar").performClick();
        assertEquals(ToolbarService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        settings.findPreference("pref_night_mode").performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The default of 1 is only used if "modType" is absent, so reading 2 shows that the switch
        // stored it.
        assertEquals(2, AppHelper.INSTANCE.getPreferences(app).getInt("modType", 1));

        // Home's menu turns day back on: the switch shows it, and turning the switch on gives night.
        IsaacBullocks home = Robolectric.buildActivity(IsaacBullocks.class, new Intent().putExtra("Ref", "IntroActivity")).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_night);
        // A new settings screen reads the saved mode again, so the switch has to reflect the day
        // mode that home's menu set.
        SwitchPreference night = openSettings().findPreference("pref_night_mode");
        assertFalse(night.isChecked());
        night.performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void speechListsFillWhenTheEngineIsReadyAndSwitchesAskPermissions() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-sfg-local", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.<String>emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("fr-fr-x-vlf-local", Locale.FRANCE, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.<String>emptySet()));
        SettingsFragment settings = openSettings();
        // The init callback is fired by hand, and the language and voice lists fill only after a
        // successful init.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        ListPreference languages = settings.findPreference("pref_audio_lang");
        ListPreference voices = settings.findPreference("pref_audio_voices");
        assertEquals("English (United States)", languages.getSummary());
        // Two voices are registered, but only one of them is listed.
        assertEquals(1, voices.getEntries().length);
        assertTrue(voices.isEnabled());

        // Clicking the phone-state switch must request that permission from the hosting activity.
        settings.findPreference("pref_perm_state").performClick();
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(settings.requireActivity()).getLastRequestedPermission().requestedPermissions[0]);
    }
}
