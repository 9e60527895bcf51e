/*
 * Stand-in for the companion market app's real-name screen, which the SDK opens before it reads
 * the companion's user provider. It only shows its name.
 */
package com.mitanor.market.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class BfAuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("百分网实名认证");
        setContentView(text);
    }
}
