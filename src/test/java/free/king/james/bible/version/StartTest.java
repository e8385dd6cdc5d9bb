/*
 * Runs the first launch end to end. The intro activity shows its permission slides, leaving the
 * last slide starts home, and home shows the 66-book grid and counts the run. A picture of the
 * home screen is saved as a PNG. Native graphics mode makes Robolectric draw real pixels, so the
 * saved bitmap holds the drawn screen. After the first run, building the intro activity again must
 * finish it at once, which both tests check.
 */
package free.king.james.bible.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Job 1: the launcher, the permission slides on the first run, then home. Also the README's start. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void firstRunShowsSlidesThenHomeCountsTheLaunch() throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        TextView title = intro.findViewById(R.id.subTitle);
        assertEquals(intro.getString(R.string.permissions_subtitle), title.getText().toString());

        ((androidx.viewpager.widget.ViewPager) intro.findViewById(R.id.introPager)).setCurrentItem(5);
        // Gives the pager time to settle on slide index 5, the sixth slide.
        idle(1000);
        // Back on the last slide leaves the intro, and the home intent carries "Ref" =
        // "IntroActivity".
        intro.onBackPressed();
        Intent home = shadowOf(intro).getNextStartedActivity();
        assertEquals(IsaacBullocks.class.getName(), home.getComponent().getClassName());
        assertEquals("IntroActivity", home.getStringExtra("Ref"));

        IsaacBullocks activity = Robolectric.buildActivity(IsaacBullocks.class, home).setup().get();
        idle(500);
        GridView books = activity.findViewById(R.id.librosList);
        assertEquals(66, books.getAdapter().getCount());
        // The default 0 applies only when "numRun" is absent, so 1 means this launch was counted
        // once.
        assertEquals(1, AppHelper.INSTANCE.getPreferences(activity).getInt("numRun", 0));

        // The README's start command prints the home screen and saves its picture.
        StringBuilder shown = new StringBuilder("Home screen: " + ((TextView) activity.findViewById(R.id.allBooks)).getText());
        // Only the grid's laid-out children are printed, which can be fewer than the 66 books.
        for (int i = 0; i < books.getChildCount(); i++)
            shown.append(" | ").append(((TextView) books.getChildAt(i).findViewById(R.id.libro_name)).getText());
        System.out.println(shown);
        android.view.View root = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view has zero width or height, so the activity must
        // already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory the tests run in.
        File png = new File("home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        assertTrue(png.length() > 0);

        ActivityController<IntroActivity> second = Robolectric.buildActivity(IntroActivity.class).setup();
        // The finished first run makes a later intro finish during setup.
        assertTrue(second.get().isFinishing());
    }

    @Test
    public void neverOnTheLastSlideConfirmedGoesHomeForGood() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ((androidx.viewpager.widget.ViewPager) intro.findViewById(R.id.introPager)).setCurrentItem(5);
        idle(1000);
        // Finds the fragment for slide 5 through its "slider-position" argument; its allow button
        // there asks for a confirmation dialog.
        for (androidx.fragment.app.Fragment page : intro.getSupportFragmentManager().getFragments())
            if (page.getArguments().getInt("slider-position") == 5)
                page.getView().findViewById(R.id.allowButton).performClick();
        androidx.appcompat.app.AlertDialog sure = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Confirming the dialog must start home and mark the intro done, which the next launch
        // checks.
        sure.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);

        assertEquals(IsaacBullocks.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(IntroActivity.class).setup().get().isFinishing());
    }
}
