/*
 * Opens a dialog whose seek bar resizes a sample verse and records the size as "fontSize" in a
 * pending preferences edit. Only the OK button applies that edit and then restarts
 * ChildrenClothed. Cancel, or dismissing with back, leaves the stored size unchanged. The database
 * cursor is used only to fill the sample and is closed before the user can interact.
 */
package free.king.james.bible.version;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Previews the first verse at the chosen size. OK saves the size and reopens ChildrenClothed with
 * the same extras.
 */
public class FontSizeDialog {

    private Context context;
    private TextView textView, numberView;
    private final AppHelper helper = AppHelper.INSTANCE;
    SeekBar fontSeekBar;

    public FontSizeDialog(Context context) {
        this.context = context;
    }

    /**
     * All six arguments are only carried into the ChildrenClothed intent when OK is pressed.
     */
    public void showFontDialog(final int version, final int book, final int chapter, final int chapterQuant, final String bookName, final int dailyVerse) {
        final BibleDatabaseHelper databaseHelper = new BibleDatabaseHelper(context);
        databaseHelper.acquire();
        final Cursor cursor = databaseHelper.getFirstVerse();

        final SharedPreferences prefs = helper.getPreferences(context);
        // One editor serves the whole dialog: each seek bar change overwrites the same key in it,
        // so OK saves only the last size.
        final SharedPreferences.Editor editor = prefs.edit();

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        RelativeLayout dialogView = (RelativeLayout) LayoutInflater.from(context)
                .inflate(R.layout.watchmen_heap, null);
        dialogView.setMinimumHeight((int)(400 * 10 / context.getResources().getDisplayMetrics().scaledDensity));

        numberView = dialogView.findViewById(R.id.ver_numero_font);
        textView = dialogView.findViewById(R.id.ver_texto_font);
        Button action_ok = dialogView.findViewById(R.id.ok);
        Button action_cancelar = dialogView.findViewById(R.id.cancel);
        // The "texto" column is stored encoded and is decoded with the app's key before display;
        // "numero" is shown as stored.
        final String verses = helper.decode(cursor.getString(cursor.getColumnIndex("texto")),
                helper.getDecodeKey(context));
        textView.setText(verses);
        numberView.setText(cursor.getString(cursor.getColumnIndex("numero")));

        dialog.setContentView(dialogView);
        dialog.show();

        fontSeekBar = dialogView.findViewById(R.id.fontSeekBar);
        fontSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Each step adds 4 sp to a base of 16: progress 0 gives 16 and progress 3 gives
                // 28, and the verse number is drawn 2 larger, at 30.
                int size = progress * 4 + 16;
                editor.putInt("fontSize", size);
                textView.setTextSize(size);
                numberView.setTextSize(size + 2);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        action_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // If the bar never moved, the editor holds nothing and apply writes nothing, yet
                // the screen is still restarted.
                editor.apply();

                dialog.dismiss();

                Intent intent = new Intent(context, ChildrenClothed.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("Ver", version);
                intent.putExtra("Book", book);
                intent.putExtra("Chap", chapter);
                intent.putExtra("ChapQuant", chapterQuant);
                intent.putExtra("BookName", bookName);
                intent.putExtra("Daily", dailyVerse);

                // The cast that follows requires context to be an Activity;
                // overridePendingTransition(0, 0) removes the switch animation so the reload
                // appears in place.
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(0, 0);
            }
        });

        // Cancel button click listener
        action_cancelar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Closed right after the dialog is shown, because the text has already been copied into
        // the views and none of the listeners read the cursor.
        cursor.close();

        databaseHelper.release();
    }
}
