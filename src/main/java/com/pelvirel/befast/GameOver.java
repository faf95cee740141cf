package com.pelvirel.befast;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

// The screen of a lost game; Gameloop has finished, so back returns to Menu
public class GameOver extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only shows the layout; it reads no extras and keeps no state.
        setContentView(R.layout.gameover);
    }
}
