package free.king.james.bible.version;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.collection.ArraySet;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/**
 * Base of the tests: each starts the app on a fresh database, which the Application copies from
 * the assets to the fixed relative path under the working directory (target/, see the pom).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final File DATABASE = new File("data/data/free.king.james.bible.version/databases/bible.db");

    @After
    public void freshStart() {
        DATABASE.delete();
        // Firebase keeps its apps in a static registry across tests in one JVM. Clearing it lets
        // the next Application start initialize Firebase again.
        FirebaseApp.clearInstancesForTest();
        // A new process: no night mode set and no screens of earlier tests that a change of the
        // night mode would recreate.
        ReflectionHelpers.setStaticField(AppCompatDelegate.class, "sDefaultNightMode", AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        ((ArraySet<?>) ReflectionHelpers.getStaticField(AppCompatDelegate.class, "sActivityDelegates")).clear();
    }

    /**
     * Moves the paused main looper's clock forward by millis and runs every post that falls due in
     * that time, such as delayed dialogs and animations.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
