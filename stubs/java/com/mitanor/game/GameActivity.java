/*
 * Stand-in for the game that embeds the SDK: the activity that the manifest meta-data
 * normal_archive_start_game names and MainActivity starts once the save data is in place. It only
 * shows its name, so that the SDK's dialogs and floating ball have a game screen to sit on.
 */
package com.mitanor.game;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("游戏画面");
        setContentView(text);
    }
}
