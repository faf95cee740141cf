/*
 * Runs one round of a tap-in-order game on a 3x3 grid of buttons holding the numbers 1 to 9. The
 * player first picks a mode, then must tap the numbers from 9 down to 1 while a chronometer runs.
 * The mode is the pressed mode button's label. In mode "I" each correct button is dimmed in place;
 * in any other mode the whole grid is reshuffled after each correct tap, and numbers already
 * tapped are dimmed. The shared counter holds the next number to tap, and the life field holds the
 * mistakes left. When either reaches zero the activity ends: a finished grid sends the time to
 * Finish, and lost lives open GameOver. Separately, billing queries the purchase inventory to
 * decide whether to show ads, and caches the answer in preferences.
 */
package com.pelvirel.befast;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelvirel.befast.util.IabHelper;
import com.pelvirel.befast.util.IabResult;
import com.pelvirel.befast.util.Inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Gameloop extends AppCompatActivity{

    /**
     * Pool of numbers still to hand out. Each shuffle adds 1..9 and then removes one number per
     * button, so the pool is empty again after every full shuffle.
     */
    private List<Integer> numeros = new ArrayList<>();
    private Button[] buttons = new Button[9];
    /**
     * counter is the next number the player must tap and counts down from 9. life is the number of
     * mistakes left and starts at 3. rand holds the last 1-based index drawn from the pool.
     */
    private int counter, rand, btnTextSize, life;
    /**
     * Pixel sizes, each computed in onCreate as a fraction of the screen width.
     */
    private int size, imgSize, chronoTextSize, btnDifficultySize, btnDifficultyTextSize, gameModeTextSize,
            tutorialSize;
    /**
     * Stays empty until a mode is chosen; onKeyDown uses the empty value to tell the mode screen
     * from a running round.
     */
    private String gameMode = "";
    private String texto;
    private Random random = new Random(System.currentTimeMillis());

    AdView mAdView;
    AdRequest adRequest;

    private Button btnLife1, btnLife2, btnLife3, btnDifficultyI, btnDifficultyII;
    private TextView tvGameMode, tvTutorial;

    private Chronometer chronometer;
    Vibrator vibe;

    // In App Billing
    IabHelper mHelper;
    /**
     * Set only by the inventory listener. onCreate relies on the copy cached in preferences
     * instead, because the inventory query finishes later.
     */
    boolean isPremium = false;
    private static final String TAG = "com.pelvirel.befast";
    private static final String basedEncoded64PublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    /**
     * Product id looked up in the purchase inventory to decide whether ads are shown.
     */
    private static final String ITEM_ID = "remove.ads";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gameloop);

        // In App Billing setup, want to get the user's inventory
        mHelper = new IabHelper(Gameloop.this, basedEncoded64PublicKey);

        // Setup runs asynchronously. The inventory query may only be issued after setup reports
        // success, so it is chained from this callback.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d(TAG, "In-app Billing setup failed: " + result);
                } else {
                    mHelper.queryInventoryAsync(mReceivedInventoryListener);
                    Log.d(TAG, "In-app Billing is set up OK");
                }
            }
        });

        // Checks if the premium version was purchased, if yes remove ads
        mAdView = (AdView) findViewById(R.id.adView);
        // Reads the premium flag cached by the last inventory query so buyers have the ad hidden
        // at once. On first run the key is absent, the default "" does not match, and the ad view
        // stays visible. No ad is requested here; only the inventory listener loads one.
        SharedPreferences s = getSharedPreferences("Ranking", MODE_PRIVATE);
        String removeAds = s.getString("isPremium", "");

        if (removeAds.equals("true")) {
            mAdView.setVisibility(View.GONE);
        } else {
            mAdView.setVisibility(View.VISIBLE);
        }

        // Set the layout to portrait, hide action bar and status bar, and vibrate motor setup
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // getSupportActionBar() can return null, for example with a theme that has no action bar.
        // The exception is caught so the rest of the screen still gets set up.
        try {
            getSupportActionBar().hide();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Set the size of buttons and font based in screen width
        size = (int) (Gameloop.getScreenWidth() * 0.23);
        imgSize = (int) (Gameloop.getScreenWidth() * 0.06);
        chronoTextSize = (int) (Gameloop.getScreenWidth() * 0.12);
        btnTextSize = (int) (Gameloop.getScreenWidth() * 0.11);
        btnDifficultySize = (int) (Gameloop.getScreenWidth() * 0.40);
        btnDifficultyTextSize = (int) (Gameloop.getScreenWidth() * 0.18);
        gameModeTextSize = (int) (Gameloop.getScreenWidth() * 0.13);
        tutorialSize = (int) (Gameloop.getScreenWidth() * 0.061);

        tvGameMode = (TextView) findViewById(R.id.tvGameModes);
        tvGameMode.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameModeTextSize);

        tvTutorial = (TextView) findViewById(R.id.tvTutorial);
        tvTutorial.setTextSize(TypedValue.COMPLEX_UNIT_PX, tutorialSize);

        // Modes of difficulty setup
        btnDifficultyI = (Button) findViewById(R.id.btnI);
        btnDifficultyI.getLayoutParams().width = btnDifficultySize;
        btnDifficultyI.getLayoutParams().height = btnDifficultySize;
        btnDifficultyI.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnDifficultyTextSize);

        btnDifficultyII = (Button) findViewById(R.id.btnII);
        btnDifficultyII.getLayoutParams().width = btnDifficultySize;
        btnDifficultyII.getLayoutParams().height = btnDifficultySize;
        btnDifficultyII.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnDifficultyTextSize);

        // Array of Buttons
        buttons[0] = (Button) findViewById(R.id.btn1);
        buttons[1] = (Button) findViewById(R.id.btn2);
        buttons[2] = (Button) findViewById(R.id.btn3);
        buttons[3] = (Button) findViewById(R.id.btn4);
        buttons[4] = (Button) findViewById(R.id.btn5);
        buttons[5] = (Button) findViewById(R.id.btn6);
        buttons[6] = (Button) findViewById(R.id.btn7);
        buttons[7] = (Button) findViewById(R.id.btn8);
        buttons[8] = (Button) findViewById(R.id.btn9);

        btnLife1 = (Button) findViewById(R.id.btnLife1);
        btnLife1.getLayoutParams().width = imgSize;
        btnLife1.getLayoutParams().height = imgSize;

        btnLife2 = (Button) findViewById(R.id.btnLife2);
        btnLife2.getLayoutParams().width = imgSize;
        btnLife2.getLayoutParams().height = imgSize;

        btnLife3 = (Button) findViewById(R.id.btnLife3);
        btnLife3.getLayoutParams().width = imgSize;
        btnLife3.getLayoutParams().height = imgSize;

        // Makes the nine grid buttons equal squares with the same text size.
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].getLayoutParams().width = size;
            buttons[i].getLayoutParams().height = size;
            buttons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, btnTextSize);
        }
    }

    // Set game modes
    public void setGameMode(View v) {
        // Bound to both mode buttons. The stored mode is the button's label, and the click
        // handlers treat only the label "I" specially.
        switch (v.getId()) {
            case R.id.btnI:
                gameMode = btnDifficultyI.getText().toString();
                start();
                break;
            case R.id.btnII:
                gameMode = btnDifficultyII.getText().toString();
                start();
                break;
        }
    }

    // Hide the modes layout, show the game layout and start the game
    public void start() {
        // Swaps the mode panel for the header and grid, then resets lives and counter and deals
        // the first shuffle before timing starts.
        chronometer = (Chronometer) findViewById(R.id.chrono);
        chronometer.setTextSize(TypedValue.COMPLEX_UNIT_PX, chronoTextSize);
        findViewById(R.id.llSetGameMode).setVisibility(View.GONE);
        findViewById(R.id.llHead).setVisibility(View.VISIBLE);
        findViewById(R.id.llButtons).setVisibility(View.VISIBLE);
        life = 3;
        counter = 9;
        randomize();
        // Setting the base to the current elapsed time makes the display count from zero.
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start(); // start a chronometer
    }

    // Randomize the numbers between the 9 buttons
    private void randomize() {

        // Adds 1 to 9 to the array list "numeros"
        for (int i = 0; i <= 8; i++) {
            // Refills the pool, which the previous full shuffle left empty.
            numeros.add(i + 1);
        }

        // for each buttons set random text
        for (int i = 0; i < buttons.length; i++) {

            // randInt returns 1..pool size, so rand - 1 is a valid index into the shrinking pool.
            // For example, with 4 numbers left, rand 3 picks index 2. Removing the drawn number
            // puts each of 1..9 on exactly one button.
            rand = randInt(numeros.size());

            buttons[i].setText(String.valueOf(numeros.get(rand - 1)));

            // Removes the used number after catch it
            numeros.remove(rand - 1);
        }
    }

    // Repeats the randomization, disabling the buttons above the current counter
    private void randomizeAgain() {

        // Adds 1 to 9 to the array list "numeros"
        for (int i = 0; i <= 8; i++) {
            // Same refill as randomize(); the pool is empty after each full pass.
            numeros.add(i + 1);
        }

        for (int i = 0; i < buttons.length; i++) {

            rand = randInt(numeros.size());

            buttons[i].setText(String.valueOf(numeros.get(rand - 1)));

            // Numbers above counter have already been tapped, so their buttons are greyed and made
            // unclickable. With counter 4, the buttons showing 5 to 9 are dimmed and those showing
            // 1 to 4 stay active, wherever the shuffle put them.
            if (Integer.parseInt(buttons[i].getText().toString()) > counter) {
                buttons[i].setClickable(false);
                buttons[i].setAlpha(0.5f);
            } else {
                // Re-enables the button explicitly, because this slot may have held a dimmed
                // number before the shuffle.
                buttons[i].setClickable(true);
                buttons[i].setAlpha(1.0f);
            }

            // Removes the used number after catch it
            numeros.remove(rand - 1);
        }
    }

    /**
     * Returns a value from 1 to length inclusive. Random.nextInt throws if length is not positive,
     * so callers must pass a non-empty pool size.
     */
    public int randInt(int length) {

        // Returns a new random number
        return random.nextInt(length) + 1;
    }

    /**
     * Handles the first grid slot; btn2Click to btn9Click repeat this logic for their own slot. A
     * tap is correct only when the slot's text equals counter. A correct tap lowers counter. In
     * mode "I" it dims the button; in other modes it reshuffles while numbers remain, and the last
     * button is dimmed instead. A wrong tap costs a life.
     */
    public void btn1Click(View v) {

        // Checks if the button is clicked in the right order
        if (buttons[0].getText().equals(String.valueOf(counter))) {

            // The clock stops before counter reaches 0, so finishGame reads the time of the final
            // correct tap.
            if (counter == 1) { // if the counter = 1, stop the chronometer
                chronometer.stop();
            }

            counter--; // decreases the counter value

            // If it's difficulty I just disable the button, otherwise still randomizing
            if (gameMode.equals("I")) {

                buttons[0].setClickable(false);
                buttons[0].setAlpha(0.5f);

            } else if (counter > 0) {

                // Reshuffling already dims every number above the new counter, including the one
                // just tapped, so no explicit dimming is needed here.
                randomizeAgain();

            } else {

                buttons[0].setClickable(false);
                buttons[0].setAlpha(0.5f);
            }

        } else { // minus a life

            life();
        }

        // Checked after both branches. A wrong tap leaves counter unchanged, so only a correct
        // final tap reaches finishGame.
        if (counter == 0) { // if the counter = 0, call the finish screen

            finishGame();
        }
    }

    /**
     * Same rules as btn1Click for slot index 1. Here the finish check sits inside the correct-tap
     * branch, which has the same effect because only that branch changes counter.
     */
    public void btn2Click(View v) {

        if (buttons[1].getText().equals(String.valueOf(counter))) {

            if (counter == 1) {
                chronometer.stop();
            }

            counter--;

            if (gameMode.equals("I")) {

                buttons[1].setClickable(false);
                buttons[1].setAlpha(0.5f);

            } else if (counter > 0) {

                randomizeAgain();

            } else {

                buttons[1].setClickable(false);
                buttons[1].setAlpha(0.5f);
            }

            if (counter == 0) {

                finishGame();
            }
        } else {

            life();
        }

    }

    /**
     * Same flow as btn1Click for slot index 2.
     */
    public void btn3Click(View v) {

        if (buttons[2].getText().equals(String.valueOf(counter))) {

            if (counter == 1) {

                chronometer.stop();
            }

            counter--;

            if (gameMode.equals("I")) {

                buttons[2].setClickable(false);
                buttons[2].setAlpha(0.5f);

            } else if (counter > 0) {

                randomizeAgain();

            } else {

                buttons[2].setClickable(false);
                buttons[2].setAlpha(0.5f);
            }
        } else {

            life();

        }

        if (counter == 0) {

            finishGame();
        }

    }

    /**
     * Same flow as btn1Click for slot index 3.
     */
    public void btn4Click(View v) {

        if (buttons[3].getText().equals(String.valueOf(counter))) {

            if (counter == 1) {

                chronometer.stop();
            }

            counter--;

            if (gameMode.equals("I")) {

                buttons[3].setClickable(false);
                buttons[3].setAlpha(0.5f);

            } else if (counter > 0) {

                randomizeAgain();

            } else {

                buttons[3].setClickable(false);
                buttons[3].setAlpha(0.5f);
            }
        } else {

            life();
        }

        if (counter == 0) {

            finishGame();
        }
    }

    /**
     * Same flow as btn1Click for slot index 4.
     */
    public void btn5Click(View v) {

        if (buttons[4].getText().equals(String.valueOf(counter))) {

            if (counter == 1) {

                chronometer.stop();
            }

            counter--;

            if (gameMode.equals("I")) {

                buttons[4].setClickable(false);
                buttons[4].setAlpha(0.5f);

            } else if (counter > 0) {

                randomizeAgain();

            } else {

                buttons[4].setClickable(false);
                buttons[4].setAlpha(0.5f);
            }
        } else {

            life();
        }

        if (counter == 0) {

            finishGame();
        }
    }

    /**
     * Same flow as btn1Click for slot index 5.
     */
    public void btn6Click(View v) {

        if (buttons[5].getText().equals(String.valueOf(counter))) {

            if (counter == 1) {

                chronometer.stop();
            }

            counter--;

            if (gameMode.equals("I")) {

                buttons[5].setClickable(false);
                buttons[5].setAlpha(0.5f);

            } else if (counter > 0) {

                randomizeAgain();

            } else {

                buttons[5].setClickable(false);
                buttons[5].setAlpha(0.5f);
            }
        } else {

            life();
        }

        if (counter == 0) {

            finishGame();
        }
    }

    /**
     * Same flow as btn1Click for slot index 6.
     */
    public void btn7Click(View v) {

        if (buttons[6].getText().equals(String.valueOf(counter))) {

            if (counter == 1) {

                chronometer.stop();
            }

            counter--;

            if (gameMode.equals("I")) {

                buttons[6].setClickable(false);
                buttons[6].setAlpha(0.5f);

            } else if (counter > 0) {

                randomizeAgain();

            } else {

                buttons[6].setClickable(false);
                buttons[6].setAlpha(0.5f);
            }
        } else {

            life();
        }

        if (counter == 0) {

            finishGame();
        }

    }

    /**
     * Same flow as btn1Click for slot index 7.
     */
    public void btn8Click(View v) {

        if (buttons[7].getText().equals(String.valueOf(counter))) {

            if (counter == 1) {

                chronometer.stop();
            }

            counter--;

            if (gameMode.equals("I")) {

                buttons[7].setClickable(false);
                buttons[7].setAlpha(0.5f);

            } else if (counter > 0) {

                randomizeAgain();

            } else {

                buttons[7].setClickable(false);
                buttons[7].setAlpha(0.5f);
            }
        } else {

            life();
        }

        if (counter == 0) {

            finishGame();
        }
    }

    /**
     * Same flow as btn1Click for slot index 8, the last grid button.
     */
    public void btn9Click(View v) {

        if (buttons[8].getText().equals(String.valueOf(counter))) {

            if (counter == 1) {

                chronometer.stop();
            }

            counter--;

            if (gameMode.equals("I")) {

                buttons[8].setClickable(false);
                buttons[8].setAlpha(0.5f);

            } else if (counter > 0) {

                randomizeAgain();

            } else {

                buttons[8].setClickable(false);
                buttons[8].setAlpha(0.5f);
            }
        } else {

            life();
        }

        if (counter == 0) {

            finishGame();
        }
    }

    /**
     * Vibrates for 100 ms and dims one heart per mistake, from btnLife3 down to btnLife1. The
     * third mistake stops the clock and replaces this screen with GameOver, passing no time.
     */
    public void life() {

        vibe.vibrate(100);

        life--;

        if (life == 2) {

            btnLife3.setAlpha(0.5f);
        }

        if (life == 1) {

            btnLife2.setAlpha(0.5f);
        }

        if (life == 0) {

            chronometer.stop();
            btnLife1.setAlpha(0.5f);

            Intent i = new Intent(this, GameOver.class);
            startActivity(i);
            finish();
        }
    }

    public void finishGame() {

        // The chronometer has already been stopped by the final correct tap, so this text is the
        // completion time.
        texto = chronometer.getText().toString();
        Intent i = new Intent(this, Finish.class);
        // The time goes in the "Texto" extra and the mode label in the "Difficulty" extra;
        // finish() then closes the completed round.
        i.putExtra("Texto", texto);
        i.putExtra("Difficulty", gameMode);

        startActivity(i);
        finish();
    }

    public static int getScreenWidth() {
        // Reads the system display metrics, which give the screen width in pixels independent of
        // this activity's layout.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the mode screen, back simply closes the activity. During a round it stops the clock
        // and launches a fresh instance, which discards the round and shows mode selection again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (gameMode.equals("")) {

                finish();

                return super.onKeyDown(keyCode, event);

            } else {

                chronometer.stop();

                Intent i = new Intent(this, Gameloop.class);
                startActivity(i);
                finish();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Created with the instance as a field initializer, so it already exists when onCreate's setup
     * callback passes it to the inventory query.
     */
    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // On failure nothing changes, and the ad visibility chosen from the cached flag in
            // onCreate remains.
            if (!result.isFailure()) {
                isPremium = inventory.hasPurchase(ITEM_ID);

                if (!isPremium) {

                    // Sets the ad's request and view
                    mAdView.setVisibility(View.VISIBLE);
                    // An ad is requested only after the inventory confirms there is no purchase.
                    adRequest = new AdRequest.Builder().build();
                    mAdView.loadAd(adRequest);
                } else {

                    mAdView.setVisibility(View.GONE);
                    adRequest = null;
                }

                SharedPreferences prefs = getSharedPreferences("Ranking", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // String.valueOf stores "true" or "false", which the next onCreate compares with
                // equals("true").
                editor.putString("isPremium", String.valueOf(isPremium));
                editor.commit();
            }
        }
    };
}
