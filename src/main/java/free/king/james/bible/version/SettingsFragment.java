/*
 * Builds the app's settings screen and reacts to each preference change. onCreatePreferences loads
 * one of two preference XMLs by API level, hides rows that the device or stored app flags rule
 * out, and creates a TextToSpeech engine; that engine's onInit callback fills the audio language
 * and voice lists. onSharedPreferenceChanged requests runtime permissions, starts or stops the
 * toolbar service, switches night mode, or reschedules the verse alarm, depending on the key.
 * Permission results come back through EasyPermissions to onPermissionsGranted or
 * onPermissionsDenied, and a denial turns the matching switch back off. Verse times come from a
 * spinner dialog on API 21 to 23 or a stock TimePickerDialog elsewhere, and both hand the time to
 * appHelper.scheduleAlarm.
 */
package free.king.james.bible.version;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.EasyPermissions;

public class SettingsFragment extends androidx.preference.PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener,
    TimePickerDialog.OnTimeSetListener,
    TextToSpeech.OnInitListener,
    EasyPermissions.PermissionCallbacks {

  /**
   * Key of the audio language list; populateAudioPrefs reads it both to see whether a language was
   * ever chosen and to filter the voices by language.
   */
  private static final String TTS_LANG = "pref_audio_lang";
  /**
   * Request codes handed to createPermissionRequest and matched again in onPermissionsGranted and
   * onPermissionsDenied; they must differ so location and phone-state results can be told apart.
   */
  static final int PREF_LOCATION = 25;
  static final int PREF_STATE = 35;

  /**
   * Becomes true in onCreatePreferences when at least one autostart intent resolves to an
   * activity, and then decides whether the autostart row is shown.
   */
  private boolean autostartFound = false;
  private final AppHelper appHelper = AppHelper.INSTANCE;
  private SharedPreferences preferences;
  /**
   * 1 stands for day mode and 2 for night mode; it is read from "modType" and written back after
   * each switch.
   */
  int nightModeType;
  private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
  private Context context;
  private Activity activity;
  private String verseTime;
  private SwitchPreference locationPref, statePref, overlayPref;
  private ListPreference dailyVersesPref, audioLangPref, audioVoicesPref;
  /**
   * Created in onCreatePreferences and stopped and shut down in onPause, onDestroyView, onDestroy
   * and onDetach, whichever of these runs.
   */
  private TextToSpeech tts;

  /**
   * Inclusive bounds. For example, min 21 and max 22 give true only on API 21 and 22.
   */
  private static boolean isSdkInRange(final int min, final int max) {
    final int sdk = Build.VERSION.SDK_INT;
    return (sdk >= min) && (sdk <= max);
  }

  /**
   * True on API 21 and 22; showTimePicker adds API 23 to pick its spinner dialog.
   */
  private static boolean isLollipop() {
    return isSdkInRange (Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Mirrors the registration in onResume, so no change callbacks arrive while the screen is
    // paused.
    getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener (this);
    if (tts != null) {
      tts.stop();
      tts.shutdown();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener (this);
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    // API 21 and up load pref; older devices load pref_low. That is why the branch below casts
    // rows to SwitchPreference in one case and CheckBoxPreference in the other.
    addPreferencesFromResource(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
        R.xml.pref : R.xml.pref_low);

    // onAttach normally sets context before this runs; the app-wide holder covers the case where
    // it has not.
    if (context == null) {
      context = AppContextHolder.getContext();
    }

    // Two stores are in use. The helper's preferences hold app-level flags such as "modType",
    // "state", "find" and "toolbar". The default shared preferences hold the values the preference
    // rows write.
    SharedPreferences prefs = appHelper.getPreferences(context);
    nightModeType = prefs.getInt ("modType", 1);
    preferences = PreferenceManager.getDefaultSharedPreferences(context);

    // The fallbacks are string resources parsed with Integer.parseInt, so they must hold decimal
    // integers.
    int state = prefs.getInt ("state",
        Integer.parseInt(context.getString(R.string.state)));
    int find = prefs.getInt ("find",
        Integer.parseInt(context.getString(R.string.find)));
    // findPreference returns null when a key is absent from the loaded XML, which is why most
    // later uses check for null first.
    locationPref = (SwitchPreference) findPreference("pref_perm_location");
    statePref = (SwitchPreference) findPreference("pref_perm_state");
    overlayPref = (SwitchPreference) findPreference("pref_perm_overlay");
    final Preference autostartPref = (SwitchPreference)
        findPreference("pref_perm_autostart");
    dailyVersesPref = (ListPreference) findPreference("pref_daily_verses");
    audioLangPref = (ListPreference) findPreference("pref_audio_lang");
    audioVoicesPref = (ListPreference) findPreference("pref_audio_voices");

    // Both branches do the same work and differ only in the row class used for the casts, which
    // matches the XML loaded above.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Preference toolbarPref =
          (SwitchPreference) findPreference("pref_toolbar");
      Preference callerPref =
          (SwitchPreference) findPreference("pref_caller");
      Preference nightModePref = (SwitchPreference) findPreference("pref_night_mode");

      if (toolbarPref != null) {
        int toolbarBarType = prefs.getInt ("toolbar",
            Integer.parseInt(context.getString(R.string.toolbar_notification)));
        // A stored "toolbar" flag of 0 hides the toolbar switch.
        if (toolbarBarType == 0) toolbarPref.setVisible(false);
      }

      // A "state" flag of 0 hides the caller, phone-state and overlay rows together.
      if (state == 0) {
        final Preference caller = callerPref;
        if (caller != null) caller.setVisible(false);

        final Preference phoneState = statePref;
        if (phoneState != null) phoneState.setVisible(false);

        final Preference overlay = overlayPref;
        if (overlay != null) overlay.setVisible(false);

      }

      // The switch shows as on only when the stored mode is 2, which means night.
      if (nightModePref != null) {
        ((SwitchPreference)nightModePref).setChecked(nightModeType == 2);
      }

    } else {

      Preference toolbarPref =
          (CheckBoxPreference) findPreference("pref_toolbar");
      Preference callerPref =
          (CheckBoxPreference) findPreference("pref_caller");
      Preference nightModePref = (CheckBoxPreference) findPreference("pref_night_mode");

      if (toolbarPref != null) {
        int toolbarBarType = prefs.getInt ("toolbar",
            Integer.parseInt(context.getString(R.string.toolbar_notification)));
        if (toolbarBarType == 0) toolbarPref.setVisible(false);
      }

      if (state == 0) {
        final Preference caller = callerPref;
        if (caller != null) caller.setVisible(false);

        final Preference phoneState = statePref;
        if (phoneState != null) phoneState.setVisible(false);

        final Preference overlay = overlayPref;
        if (overlay != null) overlay.setVisible(false);

      }

      if (nightModePref != null) {
        ((CheckBoxPreference) nightModePref).setChecked(nightModeType == 2);
      }
    }

    // Runtime permissions start at API 23, so below that every permission row and its category are
    // hidden. From API 23 up, only the location row can be hidden, and only when "find" is 0.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      final Preference location = locationPref;
      if (location != null) location.setVisible(false);

      final Preference phoneState = statePref;
      if (phoneState != null) phoneState.setVisible(false);

      final Preference overlay = overlayPref;
      if (overlay != null) overlay.setVisible(false);

      final Preference autostart = autostartPref;
      if (autostart != null) autostart.setVisible(false);

      PreferenceCategory prefCategory =
          (PreferenceCategory) findPreference("pref_permissions");
      if(prefCategory != null) prefCategory.setVisible(false);
    } else {
      if (find == 0) {
        locationPref.setVisible(false);
      }
    }

    // Stops at the first intent that resolves with MATCH_DEFAULT_ONLY. If the list is empty or
    // nothing resolves, autostartFound stays false.
    for (final Intent intent : appHelper.autostartIntents) {
      if (context.getPackageManager().resolveActivity(intent, PackageManager
          .MATCH_DEFAULT_ONLY) != null) {
        autostartFound = true;
        break;
      }
    }

    if (autostartPref != null) {
      if (autostartFound) {
        autostartPref.setVisible(true);
      } else {
        autostartPref.setVisible(false);
      }
    }

    // Opening settings clears the notification posted under SleepethBecause.NOTIFICATION_ID.
    NotificationManager mNotificationManager = (NotificationManager)
        context.getSystemService (Context.NOTIFICATION_SERVICE);

    if (mNotificationManager != null) {
      mNotificationManager.cancel(SleepethBecause.NOTIFICATION_ID);
    }

    // The engine is bound to the com.google.android.tts package and starts up asynchronously. The
    // audio lists are filled only when onInit fires later.
    tts = new TextToSpeech(AppContextHolder.getContext(),
        this, "com.google.android.tts");
    analytics.logScreenView (activity, "Settings");

    // Registers on the default store right away, so changes made before onResume are heard as
    // well.
    androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)
        .registerOnSharedPreferenceChangeListener (this);

    /* date pick filter */
    final Preference btnDatePref = findPreference("btnDateFilter");
    if (btnDatePref != null) {
      // Returning false leaves the click unconsumed after the picker opens.
      btnDatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          showTimePicker();
          return false;
        }
      });
    }

    Preference subscribePref = findPreference("pref_subscribe");

    if (subscribePref != null) {
      // Opens the GideonPriest screen and returns true to mark the click as handled.
      subscribePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public boolean onPreferenceClick(Preference preference) {
          analytics.logEvent (context, "Preferences", "Button", "Subscribe");
          Intent i = new Intent (activity, GideonPriest.class);
          startActivity(i);
          return true;
        }
      });
    }
  }

  /**
   * The host activity is kept for analytics and the subscribe intent; both stay null until this
   * runs.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
    activity = getActivity();
  }

  /**
   * Pairs a stored value with its displayed label for list preferences. Sorting uses the static
   * comparator, not compareTo.
   */
  static class OptionEntry implements Comparable<OptionEntry> {
    private String value;
    private String label;
    /**
     * Orders by label with case ignored, so "english" sorts before "French".
     */
    public static Comparator<OptionEntry> comparator =
        new Comparator<OptionEntry>() {

          @Override
          public int compare(OptionEntry e1, OptionEntry e2) {
            return e1.getLabel().toUpperCase()
                .compareToIgnoreCase(e2.getLabel().toUpperCase());
          }
        };

    /**
     * value goes into a list's entryValues and label into its entries.
     */
    OptionEntry (String value, String label) {
      this.value = value;
      this.label = label;
    }

    @Override
    public int compareTo(OptionEntry another) {
      return 0;
    }

    public String getLabel() {
      return label;
    }
  }

  /**
   * Fills two lists. The language list holds the available locales, each labeled with its display
   * name with the first letter capitalized (for example "english (United States)" becomes "English
   * (United States)"), and each valued by Locale.toString, such as "en_US".
   */
  private void populateAudioPrefs() {
    List<OptionEntry> items = new ArrayList<OptionEntry>();
    for (Locale locale : Locale.getAvailableLocales()) {
      // Only locales the engine supports with their country (and variant) are listed; a locale
      // whose language alone is available is left out.
      if (tts != null && tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_COUNTRY_AVAILABLE) {
        final String label = locale.getDisplayName()
            .substring(0, 1).toUpperCase()
            + locale.getDisplayName().substring(1);
        items.add(new OptionEntry(String.valueOf(locale), label));
      }
    }

    // entries and entryValues are then filled from the same index, so each label stays paired with
    // its value after sorting.
    Collections.sort(items, OptionEntry.comparator);

    CharSequence[] entries = new CharSequence[items.size()];
    CharSequence[] entryValues = new CharSequence[items.size()];

    for (int i = 0; i < entries.length; i++) {
      entries[i] = items.get(i).getLabel();
      entryValues[i] = items.get(i).value;
    }

    // When the engine reports no locales, the entries already in the XML are kept unchanged.
    if (entries.length > 0) {
      ListPreference list = audioLangPref;
      list.setEntries(entries);
      list.setEntryValues(entryValues);
      list.setEnabled (true);
    }

    // If no language has ever been saved, the list is preset to the tts_lang resource value.
    String selectedLanguage = preferences.getString(TTS_LANG, null);

    if (selectedLanguage == null) {
      ListPreference list = audioLangPref;
      list.setValue(getString(R.string.tts_lang));
    }

    // getVoices exists from API 21 onward. Without it, or without an engine or voice set, the
    // voice row is hidden.
    if (tts != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && tts.getVoices() != null) {
      List<OptionEntry> voices = new ArrayList<OptionEntry>();
      for (Voice v : tts.getVoices()) {
        // Only the language part of the saved code is matched. For example, "en_US" gives "en", so
        // every voice whose locale string starts with "en" is listed.
        final String defaultTTSLang = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(TTS_LANG, getString(R.string.tts_lang));
        final String defaultTTSLanguage = defaultTTSLang.contains("_") ? defaultTTSLang.split("_")[0] : defaultTTSLang;
        if (v.getLocale().toString().startsWith(defaultTTSLanguage)) {
          // The value packs name, locale, quality, latency, network need and features, separated
          // by ";". Any reader of "pref_audio_voices" must split it in that order.
          String val = v.getName() + ";" + v.getLocale() + ";" + v.getQuality() + ";" + v.getLatency() + ";" + v.isNetworkConnectionRequired() + ";" + v.getFeatures();
          voices.add(new OptionEntry(val, v.getName()));
        }
      }

      Collections.sort(voices, OptionEntry.comparator);

      CharSequence[] voiceEntries = new CharSequence[voices.size()];
      CharSequence[] voiceValues = new CharSequence[voices.size()];

      for (int i = 0; i < voiceEntries.length; i++) {
        // Turn raw voice names into "lang_REGION (region name)" labels
        String label = voices.get(i).label;
        // Given a name like "en-us#male_1-local", the part before '#' becomes "en_US" and the part
        // after becomes "male 1 local", which is passed to getRegionName.
        if (label.contains("#")) {
          String[] split = label.split("#");
          String countryCode = split[1].replace("_", " ").replace("-", " ");
          String[] lanSplit = split[0].split("-");
          label = lanSplit[0] + "_" + lanSplit[1].toUpperCase() + " (" + appHelper.getRegionName(countryCode) + ")";
        }

        // Given a name like "en-us-x-abc-local", the part before "-x-" becomes "en_US" and the
        // rest becomes "abc local" for getRegionName.
        if (label.contains("-x-")) {
          String[] split = label.split("-x-");
          String country = split[1].replace("-", " ");
          String[] lanSplit = split[0].split("-");
          label = lanSplit[0] + "_" + lanSplit[1].toUpperCase() + " (" + appHelper.getRegionName(country) + ")";
        }

        // Other hyphenated names are relabeled as follows: "en-US" becomes "en (" +
        // getRegionName("US") + ")", and "zh-Hans-CN" becomes "zh_Hans (" + getRegionName("CN") +
        // ")". Any other part count leaves the label unchanged.
        if (label.contains("-")) {
          String split[] = label.split("-");
          if (split.length == 2) {
            label = split[0] + " (" + appHelper.getRegionName(split[1]) + ")";
          } else if (split.length == 3) {
            label = split[0] + "_" + split[1] + " (" + appHelper.getRegionName(split[2]) + ")";
          }
        }
        // Only the displayed label is rewritten; the stored value is still the packed string.
        voiceEntries[i] = label;
        voiceValues[i] = voices.get(i).value;
      }
      if (voiceEntries.length > 0) {
        ListPreference voicesList = audioVoicesPref;
        voicesList.setEntries(voiceEntries);
        voicesList.setEntryValues(voiceValues);
        voicesList.setEnabled (true);
      }
    } else {
      audioVoicesPref.setVisible(false);
    }
  }

  /**
   * Called once the engine has finished starting; the lists are filled without looking at status.
   */
  @Override
  public void onInit(int status) {
    populateAudioPrefs();
  }

  /**
   * Runs on any returning request. If overlay permission is still missing, the stored flag and the
   * switch are both turned off and an alert is shown.
   */
  @TargetApi(Build.VERSION_CODES.M)
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (!Settings.canDrawOverlays(context.getApplicationContext())) {
        preferences.edit().putBoolean("pref_perm_overlay", false).apply();
        overlayPref.setChecked(false);
        Toast.makeText(context, String.valueOf(getResources().getText(R.string.no_permission_alert)),
            Toast.LENGTH_LONG).show();
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  // 2 switches to night mode, 1 to day mode
  private int nightMode(boolean nightMode) {
    if (nightMode) {
      AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
      nightModeType = 2;
    } else {
      AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
      nightModeType = 1;
    }
    return nightModeType;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Passes the result to the permissions library, which calls back into onPermissionsGranted
    // for granted or onPermissionsDenied for denied.
    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
  }

  /**
   * One callback serves every key. Each block compares the key and acts only on its own, so these
   * strings must match the keys in the preference XML.
   */
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                           String key) {

    // The helper store, used below by the autostart and night mode blocks.
    SharedPreferences prefs = appHelper.getPreferences(AppContextHolder.getContext());

    // Turning the switch on asks for coarse location only when it is not already held. Turning it
    // off only shows the revoke_permissions toast, and any granted permission stays in place.
    if (key.equals("pref_perm_location")) {
      boolean location =
          sharedPreferences.getBoolean("pref_perm_location", true);
      if (location) {
        // The outcome arrives in onPermissionsGranted or onPermissionsDenied under PREF_LOCATION.
        if (!EasyPermissions.hasPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
          EasyPermissions.requestPermissions(appHelper.createPermissionRequest(context, this,
              PREF_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION));
        }
      } else {
        Toast.makeText(context,
            String.valueOf(getResources().getText(R.string.revoke_permissions)),
            Toast.LENGTH_LONG).show();
      }
    }

    // Follows the same pattern for READ_PHONE_STATE, with results under PREF_STATE.
    if (key.equals("pref_perm_state")) {
      boolean state = sharedPreferences.getBoolean("pref_perm_state", true);
      if (state) {
        if (!EasyPermissions.hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
          EasyPermissions.requestPermissions(appHelper.createPermissionRequest(context, this, PREF_STATE,
              Manifest.permission.READ_PHONE_STATE));
        }
      } else {
        Toast.makeText(context,
            String.valueOf(getResources().getText(R.string.revoke_permissions)),
            Toast.LENGTH_LONG).show();
      }
    }

    // Only turning the switch on does anything here. onActivityResult turns it back off if overlay
    // permission is still missing.
    if (key.equals("pref_perm_overlay")) {
      boolean overlay =
          sharedPreferences.getBoolean("pref_perm_overlay", true);
      if (overlay) {
        appHelper.requestOverlayPermission(context, this);
      }
    }

    // Any change to this row, on or off, opens the first autostart intent that resolves and
    // records "chinesePermission" as 1 in the helper store.
    if (key.equals("pref_perm_autostart")) {
      for (final Intent intent : appHelper.autostartIntents) {
        if (context.getPackageManager().resolveActivity(intent, PackageManager
            .MATCH_DEFAULT_ONLY) != null) {
          startActivity(intent);
          prefs.edit().putInt("chinesePermission", 1).apply();
          break;
        }
      }
    }

    // The enabled state comes from appHelper rather than from this key's value. ToolbarService is
    // stopped when disabled and the toolbar is started when enabled.
    if (key.equals("pref_toolbar")) {
      boolean toolbar =
          appHelper.isToolbarEnabled(context);

      if (!toolbar) {
        context.stopService(new Intent(context, ToolbarService.class));
      } else {
        appHelper.startToolbar(context);
      }

      analytics.logEvent(context, "Preferences", "Toolbar",
          String.valueOf(toolbar));
    }

    // The phone-state and overlay rows are shown or hidden together with the caller switch.
    if (key.equals("pref_caller")) {
      boolean caller =
          sharedPreferences.getBoolean("pref_caller", true);
      Preference statePreference = statePref;
      Preference overlayPref = this.overlayPref;
      if (statePreference != null) {
        statePreference.setVisible(caller);
      }
      if (overlayPref != null) {
        overlayPref.setVisible(caller);
      }
    }

    if (key.equals("pref_night_mode")) {
      // The new mode is the one the switch now shows.
      nightModeType = nightMode(sharedPreferences.getBoolean(key, false));

      // Saved as "modType" so that onCreatePreferences sets the switch to match next time.
      prefs.edit().putInt ("modType", nightModeType).apply();
      analytics.logEvent (AppContextHolder.getContext(), "Preferences",
          "Action", "NightMode");
    }

    // Writes the list's current value back under the same key, on API 21 and up only.
    if (key.equals("pref_audio_voices")) {
      if (audioVoicesPref != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          SharedPreferences.Editor editor = sharedPreferences.edit();
          editor.putString("pref_audio_voices", audioVoicesPref.getValue());
          editor.apply();
        }
      }
    }

    if (key.equals("pref_daily_verses")) {
      if (dailyVersesPref != null) {
        // "verTime" holds "H:M" text. "0:00" is treated as unset and replaced by the default. The
        // numbers lose their padding, so "07:05" is rescheduled as "7:5".
        verseTime = sharedPreferences.getString("verTime", appHelper.getDefaultVerseTime());

        if (verseTime.equals("0:00")) {
          verseTime = appHelper.getDefaultVerseTime();
        }

        String[] parts = verseTime.split(":");
        int minute = Integer.parseInt(parts[1]);
        int hour = Integer.parseInt(parts[0]);

        // "0" schedules a daily alarm, "1" a weekly one, and "2" schedules with "never". Any other
        // value does nothing.
        switch (dailyVersesPref.getValue()) {
          case "0": // Daily Verse
            appHelper.scheduleAlarm(1, hour + ":" + minute,
                context, "day", "SleepethBecause", 1, "verTime");

            analytics.logEvent(context, "Alarm", "Set", "day");
            break;

          case "1": // Weekly Verse
            appHelper.scheduleAlarm(1, hour + ":" + minute,
                context, "week", "SleepethBecause", 1, "verTime");

            analytics.logEvent(context, "Alarm", "Set", "week");
            break;

          case "2":
            analytics.logEvent(context, "Alarm", "Set", "never");

            appHelper.scheduleAlarm(1, hour + ":" + minute,
                context, "never", "SleepethBecause", 1, "verTime");
            break;
        }
      }
    }
  }

  /**
   * Starts from the saved time, handled the same way as in the daily verse block.
   */
  private void showTimePicker() {
    verseTime = PreferenceManager.getDefaultSharedPreferences(context).
        getString("verTime", appHelper.getDefaultVerseTime());

    if (verseTime.equals("0:00")) {
      verseTime = appHelper.getDefaultVerseTime();
    }

    String[] parts = verseTime.split(":");
    int minute = Integer.parseInt(parts[1]);
    int hour = Integer.parseInt(parts[0]);

    // API 21 to 23 get a custom 12-hour spinner dialog. Other versions get a 24-hour
    // TimePickerDialog that reports back through onTimeSet.
    if (isLollipop() || Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
      String AMPM = "AM";
      String hourString, minuteString;

      // Hours from 12 on are PM, so 12 shows as "12 PM" and 0 as "00 AM"; Save reads 12 as 0
      // and adds 12 for PM, so 14:05 shows as 02/05/PM and is saved back as 14:5.
      if (hour >= 12) {
        hour = hour == 12 ? 12 : hour - 12;
        AMPM = "PM";
      }

      // Padding to two digits matches the "00" to "12" and "00" to "59" spinner items, so
      // getPosition can find the current values.
      hourString = hour < 10 ? "0" + hour : String.valueOf(hour);
      minuteString = minute < 10 ? "0" + minute : String.valueOf(minute);

      ArrayList<String> hours = new ArrayList<>();
      // Thirteen hour items, "00" through "12".
      for (int i = 0; i <= 12; i++) {
        String numberAsString = Integer.toString(i);
        if (i < 10) {
          numberAsString = "0" + numberAsString;
        }
        hours.add(numberAsString);
      }

      ArrayAdapter<String> hoursAdapter = new ArrayAdapter<>(context, R.layout.gates_received, hours);

      ArrayList<String> minutes = new ArrayList<>();
      for (int i = 0; i <= 59; i++) {
        String numberAsString = Integer.toString(i);
        if (i < 10) {
          numberAsString = "0" + numberAsString;
        }
        minutes.add(numberAsString);
      }

      ArrayAdapter<String> minutesAdapter = new ArrayAdapter<>(context, R.layout.gates_received, minutes);

      ArrayList<String> am = new ArrayList<>();
      am.add("AM");
      am.add("PM");

      ArrayAdapter<String> amAdapter = new ArrayAdapter<>(context, R.layout.gates_received, am);

      // Cancelable, so the back key dismisses the dialog without saving.
      final Dialog dialog = new Dialog(context, R.style.popupRationaleStyle);
      dialog.setCancelable(true);
      LayoutInflater inflater = LayoutInflater.from(context);

      LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.master_cinnamon, null);

      final Spinner hourSpinner = layout.findViewById(R.id.hourSpinner);
      hourSpinner.setAdapter(hoursAdapter);

      final Spinner minuteSpinner = layout.findViewById(R.id.minuteSpinner);
      minuteSpinner.setAdapter(minutesAdapter);

      final Spinner timeSpinner = layout.findViewById(R.id.timeSpinner);
      timeSpinner.setAdapter(amAdapter);

      hourSpinner.setSelection(hoursAdapter.getPosition(hourString));
      minuteSpinner.setSelection(minutesAdapter.getPosition(minuteString));
      timeSpinner.setSelection(amAdapter.getPosition(AMPM));

      Button btnCancel = layout.findViewById(R.id.promptCancel);
      btnCancel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dialog.dismiss();
        }
      });

      Button btnSave = layout.findViewById(R.id.promptSave);
      btnSave.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The % 12 turns "12" into 0 before PM adds 12. So 12 AM gives 0, 12 PM gives 12, and 03
          // PM gives 15.
          int hour = Integer.parseInt(hourSpinner.getSelectedItem().toString()) % 12;
          String time = timeSpinner.getSelectedItem().toString();

          if (time.equals("PM")) {
            hour += 12;
          }

          // Only day ("0") and week ("1") schedule anything; with "2" the dialog just closes. The
          // minute keeps its padding, giving for example "15:05".
          if (dailyVersesPref.getValue().equals("0")) {
            appHelper.scheduleAlarm(1, hour + ":" + minuteSpinner.getSelectedItem().toString(),
                context, "day", "SleepethBecause", 1, "verTime");

          } else if (dailyVersesPref.getValue().equals("1")) {
            appHelper.scheduleAlarm(1, hour + ":" + minuteSpinner.getSelectedItem().toString(),
                context, "week", "SleepethBecause", 1, "verTime");
          }

          dialog.dismiss();
        }
      });

      dialog.setContentView(layout);
      // getWindow can be null; when it is present, the dialog is widened to full width.
      if (dialog.getWindow() != null) {
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
      }
      dialog.show();

    } else {
      // Theme 0 with true requests the 24-hour view; the chosen time comes back in onTimeSet.
      new TimePickerDialog(getActivity(), 0, this, hour, minute, true).show();
    }
  }

  /**
   * Same scheduling rule as the spinner's Save button, but the minute is unpadded, so 7 and 5 give
   * "7:5".
   */
  @Override
  public void onTimeSet(TimePicker view, int hour, int minute) {
    if (dailyVersesPref.getValue().equals("0")) {
      appHelper.scheduleAlarm(1, hour + ":" + minute, context, "day", "SleepethBecause", 1, "verTime");

    } else if (dailyVersesPref.getValue().equals("1")) {
      appHelper.scheduleAlarm(1, hour + ":" + minute, context, "week", "SleepethBecause", 1, "verTime");
    }
  }

  /**
   * For location and phone state, both the stored flag and the row are turned off so the screen
   * matches. The toast is shown for every request code, including unknown ones.
   */
  @Override
  public void onPermissionsDenied(int requestCode, List<String> perms) {
    switch (requestCode) {
      case PREF_LOCATION: {
        analytics.logEvent (context, "Permission", "Location", "Denied");
        preferences.edit().putBoolean("pref_perm_location", false).apply();
        locationPref.setChecked(false);
      } break;

      case PREF_STATE: {
        analytics.logEvent (context, "Permission", "State", "Denied");
        preferences.edit().putBoolean("pref_perm_state", false).apply();
        statePref.setChecked(false);
      } break;

      default: {
      } break;
    }

    Toast.makeText(context, String.valueOf(getResources().getText(R.string.no_permission_alert)),
        Toast.LENGTH_LONG).show();
  }

  /**
   * A location grant starts updates, and each result's last location is stored in
   * CaptivityNebuchadnezzar.lastLocation. A phone-state grant is only logged.
   */
  @Override
  public void onPermissionsGranted(int requestCode, List<String> perms) {
    switch (requestCode) {
      case PREF_LOCATION: {
        analytics.logEvent (context, "Permission", "Location", "Granted");
        LocationHelper.getInstance().requestUpdates(context, result -> CaptivityNebuchadnezzar.lastLocation = result.getLastLocation());
      } break;

      case PREF_STATE: {
        analytics.logEvent (context, "Permission", "State", "Granted");
      } break;

      default:
        break;
    }
  }

  @Override
  public void onDestroy() {
    if (tts != null) {
      tts.stop();
      tts.shutdown();
    }
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    if (tts != null) {
      tts.stop();
      tts.shutdown();
    }
    super.onDestroyView();
  }

  /**
   * The engine is shut down here too, and context is cleared after detach; onAttach sets it again
   * on the next attach.
   */
  @Override
  public void onDetach() {
    super.onDetach();
    if (tts != null) {
      tts.stop();
      tts.shutdown();
    }
    context = null;
  }
}
