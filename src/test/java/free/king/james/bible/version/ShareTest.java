/*
 * Checks each way a verse leaves the reader: copied to the clipboard, sent through the share
 * chooser, sent to WhatsApp and sent to Facebook. Helpers from MarkTest open the reader, read a
 * row's text and open a verse's action menu. Each action is checked against the next activity that
 * Robolectric recorded as started, so the steps must stay in this order with one start per action.
 */
package free.king.james.bible.version;

import static free.king.james.bible.version.MarkTest.row;
import static free.king.james.bible.version.MarkTest.tap;
import static free.king.james.bible.version.MarkTest.text;
import static free.king.james.bible.version.MarkTest.verseMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.facebook.FacebookActivity;

import org.junit.Test;

/** Job 13: a verse's text copied, shared through the chooser, to WhatsApp when installed, and to Facebook. */
public class ShareTest extends AppTest {

    @Test
    public void copyShareWhatsAppAndFacebook() throws Exception {
        ChildrenClothed reader = MarkTest.openReader();
        shadowOf(reader.getApplication()).grantPermissions(Manifest.permission.INTERNET);   // granted at install
        // This is the text every share below must carry.
        String verse = text(row(reader, 1), R.id.ver_texto);

        tap(reader, 1).findViewById(R.id.btn_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(verse, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        tap(reader, 1).findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        // The chooser wraps the actual send intent in its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text is the reference, then a blank line, then an opening quote and the
        // verse, for example: Genesis 1:1, blank line, then "Sample verse….
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Genesis 1:1\n\n\"" + verse));
        assertEquals(reader.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_SUBJECT));

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // The package is installed in the shadow package manager before the menu is used, so the
        // share targets it.
        shadowOf(reader.getPackageManager()).installPackage(whatsApp);
        verseMenu(reader, 1, R.string.share_whatsapp);
        Intent sent = shadowOf(reader).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(verse));

        // The Facebook button sits on the row itself and needs no tap to open a menu first.
        row(reader, 1).findViewById(R.id.share_fb).performClick();
        assertEquals(FacebookActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
    }
}
