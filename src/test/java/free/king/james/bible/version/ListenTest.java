/*
 * Robolectric tests that the reader's sound button and a verse menu's listen item drive the speech
 * engine. Both tests open Genesis 1 through ReaderSettingsTest and fire the engine's init listener
 * with SUCCESS before clicking anything. They then read what was spoken, and with which language,
 * voice, rate and pitch, from the shadow of the last TextToSpeech instance created. Any stored
 * audio preferences must be written before the reader opens.
 */
package free.king.james.bible.version;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Locale;

/** Job 9: the chapter or one verse read aloud with the stored language, voice, speed and pitch. */
public class ListenTest extends AppTest {

    /** Opens Genesis 1 and lets the speech engine report that it is ready. */
    private static ChildrenClothed openAndInitSpeech() {
        ChildrenClothed reader = ReaderSettingsTest.open(ReaderSettingsTest.genesis1());
        // The last instance created is the reader's engine. Calling its registered listener with
        // SUCCESS marks it ready before any click, so the speak calls that follow are made.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return reader;
    }

    @Test
    public void listenReadsTheChapterWithTheStoredSettings() {
        // The voice entry's first field is the voice name checked below and its second the locale.
        // A speed of 15 becomes the rate of 150 asserted later.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_audio_lang", "fr_FR").putInt("pref_audio_speed", 15).putInt("pref_audio_voice", 5)
                .putString("pref_audio_voices", "fr-fr-x-vlf#male_1-local;fr_FR;400;200;false;[]").apply();
        ChildrenClothed reader = openAndInitSpeech();
        reader.findViewById(R.id.sound).performClick();

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The chapter's title is spoken first, then each of its five test verses in order.
        assertEquals(Arrays.asList("Genesis 1", "Sample verse 1 of Genesis 1.", "Sample verse 2 of Genesis 1.",
                "Sample verse 3 of Genesis 1.", "Sample verse 4 of Genesis 1.", "Sample verse 5 of Genesis 1."),
                shadowOf(tts).getSpokenTextList());
        assertEquals(new Locale("fr", "FR"), shadowOf(tts).getCurrentLanguage());
        assertEquals("fr-fr-x-vlf#male_1-local", shadowOf(tts).getCurrentVoice().getName());
        // The engine keeps its rate and pitch only in this private bundle, so reflection is the
        // way to read them.
        Bundle engineParams = ReflectionHelpers.getField(tts, "mParams");
        // TextToSpeech stores the speech rate times 100, so stored speed 15 gives 1.5 and then
        // 150. Pitch 50 is 0.5 times 100, set with no pitch preference stored.
        assertEquals(150, engineParams.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(50, engineParams.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
    }

    @Test
    public void listenFromAVersesMenuReadsThatVerse() {
        ChildrenClothed reader = openAndInitSpeech();
        ListView list = reader.findViewById(android.R.id.list);
        // Child 0 is the chapter title, so child 2 is verse 2.
        list.getChildAt(2).findViewById(R.id.ver_menu).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The listen item is found by its id rather than its position, so the test still works if
        // the menu order changes.
        for (int i = 0; i < menu.getListView().getCount(); i++)
            if (((MenuItem) menu.getListView().getItemAtPosition(i)).getItemId() == R.id.listen)
                shadowOf(menu).clickOnItem(i);

        // A single verse is introduced by its book, chapter and verse number before its text.
        assertEquals(Arrays.asList("Genesis 1 2", "Sample verse 2 of Genesis 1."),
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
    }
}
