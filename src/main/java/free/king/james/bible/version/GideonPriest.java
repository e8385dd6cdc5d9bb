/*
 * Offers a one-off purchase through Store and records success in the "isPurchased" preference. A
 * buy click logs an analytics event and calls store.purchase, and its listener either marks the
 * product bought or shows the failure text. onStart asks Store.isPaid each time the screen becomes
 * visible, so a paid state found there also disables the button. setPurchased writes the
 * preference, then swaps the text and disables the buy button.
 */
package free.king.james.bible.version;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import free.king.james.bible.version.store.Store;

/**
 * The purchase screen: offers removing the ads (R.string.product_id of R.string.merchant_id).
 * "isPurchased" is set only when the store answers paid; an unpaid answer changes nothing.
 */
public class GideonPriest extends BaseActivity {

    private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
    private final Store store = new Store();
    private TextView purchaseText;
    private Button buyButton;
    private String productId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        analytics.logScreenView(this, "Purchase");
        // productId is read here in onCreate, before onStart runs, so the isPaid check in onStart
        // always has it set.
        productId = getString(R.string.product_id);
        purchaseText = findViewById(R.id.purchase_text);
        buyButton = findViewById(R.id.purchase_buy);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analytics.logEvent(GideonPriest.this, "Purchase", "Button", "Buy");
                store.purchase(GideonPriest.this, productId, new Store.Listener() {
                    @Override
                    public void onResult(boolean paid) {
                        if (paid) {
                            setPurchased();
                        } else {
                            // An unpaid answer only changes the text and leaves the button
                            // enabled, so the user can try again.
                            purchaseText.setText(R.string.purchase_failed);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // An unpaid answer leaves the offer as it is.
        if (Store.isPaid(this, productId)) {
            setPurchased();
        }
    }

    /**
     * Runs from both onStart and the purchase listener. Running it twice is harmless because it
     * writes the same value and sets the same views.
     */
    private void setPurchased() {
        AppHelper.INSTANCE.getPreferences(this).edit().putBoolean("isPurchased", true).apply();
        purchaseText.setText(R.string.purchase_done);
        buyButton.setEnabled(false);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like back and returns to the previous screen.
        onBackPressed();
        return true;
    }
}
