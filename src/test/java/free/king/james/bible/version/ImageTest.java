/*
 * Checks the verse image screen ShallThing under native graphics, so a real JPEG is encoded. A
 * verse picked in the reader's item dialog opens the image. Share writes the JPEG to the cache
 * directory and sends it as a stream through a chooser, and reload sends the verse back out as
 * extras. Facebook, WhatsApp and Instagram are installed as shadow packages, and the first of them
 * asks for storage. The last tests read the copied database directly to follow the bless table's
 * "sent" counts.
 */
package free.king.james.bible.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/** Job 14: a verse as an image (ShallThing), shared as a JPEG; without a verse a blessing. And the blessing rotation. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTest extends AppTest {

    /** FileProvider keeps the folders of the first app data folder it saw; every test has a new one. */
    @Before
    public void forgetFileProviderFolders() {
        // An empty map drops the cached folders, so the next FileProvider lookup uses this test's
        // data folder.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    private static String shown(ShallThing image) {
        return ((TextView) image.findViewById(R.id.verseTitle)).getText() + " " + ((TextView) image.findViewById(R.id.verseNumber)).getText();
    }

    private static Intent sent(ShallThing image) {
        Intent chooser = shadowOf(image).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent is held inside the chooser as EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void readerVerseBecomesAnImageSharedAsJpegAndReloaded() throws Exception {
        ChildrenClothed reader = Robolectric.buildActivity(ChildrenClothed.class, new Intent()
                .putExtra("Book", 1).putExtra("Chap", 1).putExtra("ChapQuant", 2).putExtra("BookName", "Genesis")).setup().get();
        FavoritesTest.settle(reader);
        ListView verses = reader.findViewById(android.R.id.list);
        // Clicking row 2 opens the verse's item dialog, whose image button starts ShallThing; the
        // title below shows it is verse 2.
        verses.performItemClick(verses.getChildAt(2), 2, verses.getItemIdAtPosition(2));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_img).performClick();
        ShallThing image = Robolectric.buildActivity(ShallThing.class, shadowOf(reader).getNextStartedActivity()).setup().get();
        assertEquals("\"Sample verse 2 of Genesis 1.\" Genesis 1:2", shown(image));

        // Storage is granted first so the share button goes straight to the chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        image.findViewById(R.id.btn_share).performClick();
        Intent send = sent(image);
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI's last segment is taken as the file name inside getCacheDir.
        try (InputStream jpeg = new FileInputStream(new File(image.getCacheDir(), stream.getLastPathSegment()))) {
            // A JPEG starts with the bytes FF D8; the two reads are joined high byte first into
            // 0xFFD8.
            assertEquals(0xFFD8, jpeg.read() << 8 | jpeg.read());
        }

        image.findViewById(R.id.btn_reload).performClick();
        Intent reload = shadowOf(image).getNextStartedActivity();
        assertEquals("Sample verse 2 of Genesis 1. 1:2", reload.getStringExtra("v_text") + " " + reload.getIntExtra("c_number", 0) + ":" + reload.getIntExtra("v_number", 0));
    }

    @Test
    public void facebookWhatsAppAndInstagramAskForStorageOnceAndShareToTheirApp() {
        String[] apps = {"com.facebook.katana", "com.whatsapp", "com.instagram.android"};
        int[] buttons = {R.id.btn_face, R.id.btn_whats, R.id.btn_ig};
        for (String app : apps) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        ShallThing image = Robolectric.buildActivity(ShallThing.class).setup().get();

        image.findViewById(R.id.btn_face).performClick();
        PermissionsRequest asked = shadowOf(image).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric shows no permission dialog, so the grant result is passed by hand; only then
        // does the Facebook share start.
        image.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(apps[0], sent(image).getPackage());
        // With storage already granted, WhatsApp and Instagram share without asking.
        for (int i = 1; i < apps.length; i++) {
            image.findViewById(buttons[i]).performClick();
            assertEquals(apps[i], sent(image).getPackage());
        }
    }

    @Test
    public void randomFromHomeShowsTheLeastSentBlessingAndReloadPicksAnother() {
        // The "Random" extra travels from intro to home to the image screen, and each started
        // intent is built into the next activity.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, new Intent().putExtra("ExtraData", "Random")).setup().get();
        IsaacBullocks home = Robolectric.buildActivity(IsaacBullocks.class, shadowOf(intro).getNextStartedActivity()).setup().get();
        Intent opened = shadowOf(home).getNextStartedActivity();
        ShallThing image = Robolectric.buildActivity(ShallThing.class, opened).setup().get();

        SQLiteDatabase db = SQLiteDatabase.openDatabase(DATABASE.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // After the first pick exactly one blessing has sent = 1, and the image text must end with
        // its name, chapter and verse.
        try (Cursor sent = db.rawQuery("SELECT l.nombre || ' ' || b.chapter || ':' || b.verse FROM bless b JOIN libros l ON l.book_number = b.book WHERE b.sent = 1", null)) {
            assertTrue(sent.getCount() == 1 && sent.moveToFirst());
            assertTrue(shown(image).endsWith("\" " + sent.getString(0)));
        }
        db.close();

        image.findViewById(R.id.btn_reload).performClick();
        // Reload with a blessing shown starts an intent with no extras at all.
        assertNull(shadowOf(image).getNextStartedActivity().getExtras());
    }

    /** Rule: getRandomBlessing takes a least-sent blessing and counts it, so every blessing comes once before any comes twice; with none the image screen still opens. */
    @Test
    public void blessingsRotateEvenly() {
        BibleDatabaseHelper helper = FavoritesTest.db();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DATABASE.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // For example, with three rows all unsent, three calls give three different blessings,
        // each then at 1, and a fourth call raises one to 2.
        long count = android.database.DatabaseUtils.queryNumEntries(db, "bless");
        Set<String> picked = new HashSet<>();
        for (int i = 0; i < count; i++)
            picked.add(helper.getRandomBlessing().toString());
        // Distinct toString values equal to the row count show that no blessing repeated in the
        // first round.
        assertEquals(count, picked.size());

        helper.getRandomBlessing();
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(db, "bless", "sent = 2"));
        helper.release();
        // With bless emptied, the image screen must still set up with no blessing to show.
        db.delete("bless", null, null);
        db.close();
        Robolectric.buildActivity(ShallThing.class).setup();
    }
}
