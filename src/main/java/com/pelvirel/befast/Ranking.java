package com.pelvirel.befast;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

// Shows the best times of modes I and II, as Finish stores them
public class Ranking extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ranking);

        // The same file and keys that Finish writes. A mode with no stored time puts an empty
        // string into the text.
        SharedPreferences prefs = getSharedPreferences("Ranking", MODE_PRIVATE);
        ((TextView) findViewById(R.id.tvRankingI)).setText(
                getString(R.string.ranking_i, prefs.getString("RankingI", "")));
        ((TextView) findViewById(R.id.tvRankingII)).setText(
                getString(R.string.ranking_ii, prefs.getString("RankingII", "")));
    }
}
