/*
 * Stand-in for OneStore's IAP plugin (com.skplanet.dodo), which no registry serves: the plugin's
 * payment screen, which covers the app while the store takes a payment. It shows the product and
 * its price, then closes with the outcome, which IapPlugin answers to the app's callback.
 */
package com.skplanet.dodo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class PaymentActivity extends Activity {
    static final String REQUEST = "com.skplanet.dodo.REQUEST";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String request = getIntent().getStringExtra(REQUEST);
        TextView screen = new TextView(this);
        screen.setText(IapPlugin.order(request));
        setContentView(screen);
        screen.post(new Runnable() {
            @Override
            public void run() {
                IapPlugin.pay(request);
                finish();
            }
        });
    }
}
