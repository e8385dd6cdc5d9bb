/*
 * Empty AppCompatActivity subclass that screens such as ChaptersActivity extend.
 */
package free.king.james.bible.version;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
