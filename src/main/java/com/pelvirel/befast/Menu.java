/*
 * Shows the main menu, sizes its views from the screen width and keeps a Google Play Games
 * connection for the achievements screen. On creation it builds and connects the client and
 * normalises stored preferences: an out-of-range ad counter and missing best-time entries. The
 * hasAlreadyConnected preference links the callbacks. onConnected and every sign-in result set it
 * to "yes", a failed sign-in then resets it to "no", and onStart reconnects only when it is "yes".
 * onConnectionFailed starts sign-in resolution, whose outcome comes back through onActivityResult
 * with RC_SIGN_IN.
 */
package com.pelvirel.befast;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameUtils;

public class Menu extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private GoogleApiClient mGoogleApiClient;

    /**
     * mResolvingConnectionFailure blocks a second resolution while one is under way.
     * mAutoStartSignInFlow lets the first failure start sign-in without a click.
     */
    private boolean mResolvingConnectionFailure = false;
    private boolean mSignInClicked = false;
    private boolean mAutoStartSignInFlow = true;
    /**
     * Request code for the sign-in resolution, matched in onActivityResult.
     */
    private static int RC_SIGN_IN = 9001;

    Button btnPlay, btnRanking, btnAchievements;
    TextView tvAppName, tvCopyright;

    private int size1, size2, sizeAppName, sizeCopyright, btnAchievementsSize;

    /**
     * When true, onConnected opens the achievements screen and then clears the flag.
     */
    private boolean isToStartAchievements = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu);

        // Create the Google API Client with access to Games and connects the client
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(Games.API)
                .addScope(Games.SCOPE_GAMES).build();
        mGoogleApiClient.connect();

        /**
         *  -----> RESETS THE AD SHOW COUNTER IF IT'S OUT OF THE 0..5 RANGE
         */
        SharedPreferences prefs = getSharedPreferences("Ranking", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Counts how many of the values 0..5 differ from the stored counter. Only a value outside
        // that range differs from all six. A stored 7 gives 6 and is reset to 0; a stored 3 gives
        // 5 and is kept.
        int counter = 0;
        for (int i = 0; i < 6; i++) {
            if (prefs.getInt("adShowCounter", 0) != i) {
                counter++;
            }
        }

        if (counter == 6) {
            editor.putInt("adShowCounter", 0);
        }
        editor.commit();
        /**
         *  -----> SET RANKING IF IT'S THE FIRST TIME PLAYED
         */
        if (!prefs.getString("RankingI", "").contains(":")) {
            editor.putString("RankingI", "00:000");
        }

        if (!prefs.getString("RankingII", "").contains(":")) {
            editor.putString("RankingII", "00:000");
        }
        editor.commit();

        // Set portrait mode and hide the action bar and status bar
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // getSupportActionBar() may return null; the exception is only logged so setup continues.
        try {
            getSupportActionBar().hide();

        } catch (NullPointerException e) {
            Log.d("BEFAST", e.toString());
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Sets the buttons and text size, based in the screen width
        size1 = (int) (Menu.getScreenWidth() * 0.42);
        size2 = (int) (Menu.getScreenWidth() * 0.34);
        sizeAppName = (int) (Menu.getScreenWidth() * 0.18);
        sizeCopyright = (int) (Menu.getScreenWidth() * 0.04);

        btnAchievementsSize = (int) (Menu.getScreenWidth() * 0.28);

        tvAppName = (TextView) findViewById(R.id.tvAppName);
        tvAppName.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeAppName);

        tvCopyright = (TextView) findViewById(R.id.tvCopyright);
        tvCopyright.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeCopyright);

        btnPlay = (Button) findViewById(R.id.btnPlay);
        btnPlay.getLayoutParams().width = size1;
        btnPlay.getLayoutParams().height = size1;

        btnRanking = (Button) findViewById(R.id.btnRanking);
        btnRanking.getLayoutParams().width = size2;
        btnRanking.getLayoutParams().height = size2;

        btnAchievements = (Button) findViewById(R.id.btnAchievements);
        btnAchievements.getLayoutParams().width = btnAchievementsSize;
        btnAchievements.getLayoutParams().height = btnAchievementsSize;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reconnects if the client is not connected and the user has already logged in
        SharedPreferences prefs = getSharedPreferences("Ranking", MODE_PRIVATE);
        // onCreate already connects once. Later starts reconnect only when hasAlreadyConnected is
        // "yes".
        if (!mGoogleApiClient.isConnected() && prefs.getString("hasAlreadyConnected", "")
                .equals("yes")) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Disconnects while the menu is not visible; onStart reconnects under the condition above.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    // Calculate the screen width
    public static int getScreenWidth() {

        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    // Starts the game activity when clicked
    public void startGameActivity(View v) {

        Intent i = new Intent(this, Gameloop.class);
        startActivity(i);
    }

    // Starts the ranking activity when clicked
    public void startRankingActivity(View v) {

        Intent i = new Intent(this, Ranking.class);
        startActivity(i);
    }

    // Starts the play services achievements
    public void startAchievementsActivity(View v) {

        if (mGoogleApiClient.isConnected()) {
            // Request code 0 is not RC_SIGN_IN, so onActivityResult ignores the result of the
            // achievements screen.
            startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), 0);

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.please_signin))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Connected with Google Play services now, remember it
        SharedPreferences prefs = getSharedPreferences("Ranking", MODE_PRIVATE);
        // Marks a successful connection so onStart will reconnect on later starts.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("hasAlreadyConnected", "yes");
        editor.commit();

        if (isToStartAchievements) {
            startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), 0);
            isToStartAchievements = false;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Could not connect to Google Play Services. The user needs to select an account,
        // grant permissions or resolve an error in order to sign in.
        if (!mResolvingConnectionFailure) {

            // Attempt to resolve the connection failure using BaseGameUtils.
            if (mSignInClicked || mAutoStartSignInFlow) {

                // All three flags are updated before resolving. A failure that arrives during
                // resolution is then ignored, and automatic sign-in is tried only once.
                mAutoStartSignInFlow = false;
                mSignInClicked = false;
                mResolvingConnectionFailure = true;

                if (!BaseGameUtils.resolveConnectionFailure(this, mGoogleApiClient,
                        connectionResult, RC_SIGN_IN, getString(R.string.signin_other_error))) {
                    // resolveConnectionFailure returned false, so no resolution is running;
                    // clearing the flag lets the guard pass again on a later failure.
                    mResolvingConnectionFailure = false;
                }
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Attempt to reconnect
        mGoogleApiClient.connect();
    }

    @Override
    protected void onActivityResult(int request, int response, Intent data) {
        // Records "yes" before checking the response; a cancelled or failed sign-in overwrites it
        // with "no", so onStart will not reconnect.
        if (request == RC_SIGN_IN) {
            mSignInClicked = false;
            mResolvingConnectionFailure = false;
            SharedPreferences prefs = getSharedPreferences("Ranking", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("hasAlreadyConnected", "yes");
            editor.commit();

            if (response == RESULT_OK) {
                // Sign-in succeeded, so the client connects again, and onConnected follows.
                mGoogleApiClient.connect();
            } else {
                // Bring up an error dialog to alert the user that sign-in failed
                BaseGameUtils.showActivityResultError(this, request, response,
                        R.string.signin_failure);

                editor.putString("hasAlreadyConnected", "no");
                editor.commit();
            }
        }
    }
}
