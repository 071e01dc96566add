/*
 * Displays the interstitial as one centered text view showing the ad id taken from the launching
 * intent's extra.
 */
package com;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/** Stand-in for the ad renderer: the interstitial is one plain full-screen view naming its ad id. */
public class InterstitialAdActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setGravity(Gravity.CENTER);
        // A missing extra yields null, which leaves the view blank.
        view.setText(getIntent().getStringExtra("STR_AD_ID_KEY"));
        setContentView(view);
    }
}
