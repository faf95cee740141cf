/*
 * Shows the end-of-round screen. It reads the finished time passed in by the starting intent,
 * turns it into an integer score, keeps it as the best time for its difficulty, and offers retry,
 * exit, share, rate and ad-removal buttons. Persistent state lives in the "Ranking" shared
 * preferences: the best times, the premium flag, an ad counter and whether the player has signed
 * in to the games service before. In-app billing is set up first, and its inventory answer decides
 * whether an interstitial ad is loaded; a loaded ad is shown only on some calls, as counted in
 * preferences. When the games client connects, the score drives achievements and a leaderboard
 * submission for the chosen difficulty.
 */
package com.pelvirel.befast;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.pelvirel.befast.util.IabHelper;
import com.pelvirel.befast.util.IabResult;
import com.pelvirel.befast.util.Inventory;
import com.pelvirel.befast.util.Purchase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Finish extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    //Variables iniciales
    int size, chronoFinishSize, highscoreSize, btnsSize, score;
    /**
     * difficulty is compared with "I" in setRanking and onConnected, and any other value is
     * treated as the second difficulty.
     */
    String texto, difficulty = "";
    TextView tvCronoFinish, tvHighScore;
    int ranking[] = new int[2];
    /**
     * Holds the two halves of the finished time text, split on the colon.
     */
    String scoreStr[] = new String[2];


    Bitmap myBitmap;
    Button btnRetry, btnExit, btnShare, btnRateUs, btnRemoveAds;
    /**
     * Set from the billing inventory or a finished purchase, and mirrored to the "isPremium"
     * preference as "true" or "false".
     */
    boolean isPremium = false;

    //billing LVL
    private static final String ITEM_ID = "remove.ads";
    /**
     * Created in onCreate and released in onDestroy. Purchase and inventory results reach the
     * activity through the two listeners below.
     */
    IabHelper mHelper;
    private static final String TAG = "com.pelvirel.befast";
    private static final String basedEncoded64PublicKey="YOUR_BASE64_ENCODED_PUBLIC_KEY";

    //Google Play Services
    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code for the sign-in resolution. onActivityResult matches on it before passing every
     * result on to the billing helper.
     */
    private static int RC_SIGN_IN = 9001;

    //Inersticial Ad
    private InterstitialAd mInterstitialAd;
    AdRequest adRequest;
    /**
     * Working copy of the "adShowCounter" preference, which persists so the ad cadence spans
     * several finished rounds.
     */
    int adShowCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finish);

        //Instancio la clase IAbHelper pasándole mi clave publica.
        mHelper = new IabHelper(this, basedEncoded64PublicKey);
        // Setup runs asynchronously, and the inventory is queried only when it succeeds. Ad
        // loading and the premium refresh therefore both depend on billing being available.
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

        //set Sizes
        size = (int) (0.4 * getScreenWidth());
        // Every size is a fraction of the screen width in pixels. On a 1080 px wide screen, the
        // big buttons are 432 px, the time text 151 px, the highscore text 108 px and the small
        // buttons 237 px (0.22 × 1080 = 237.6, truncated by the cast).
        chronoFinishSize = (int) (0.14 * getScreenWidth());
        highscoreSize = (int) (0.1 * getScreenWidth());
        btnsSize = (int) (0.22 * getScreenWidth());

        btnRemoveAds = (Button) findViewById(R.id.btnRemoveAds);
        btnRemoveAds.getLayoutParams().width = btnsSize;
        btnRemoveAds.getLayoutParams().height = btnsSize;
        // The button starts hidden and the stored premium flag then decides. The inventory
        // listener may show it again when the store reports no purchase.
        btnRemoveAds.setVisibility(View.GONE);

        SharedPreferences sp = getSharedPreferences("Ranking", Context.MODE_PRIVATE);
        if(sp.getString("isPremium", "").equals("true"))
            btnRemoveAds.setVisibility(View.GONE);
        else
            btnRemoveAds.setVisibility(View.VISIBLE);

        //GPS API
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .build();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        try {
            // getSupportActionBar can return null when the theme has no action bar, and the empty
            // catch lets the screen carry on without one.
            getSupportActionBar().hide();
        }catch (NullPointerException e){
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //set views
        tvCronoFinish = (TextView) findViewById(R.id.tvCronoFinish);
        tvCronoFinish.setTextSize(TypedValue.COMPLEX_UNIT_PX, chronoFinishSize);
        tvHighScore = (TextView) findViewById(R.id.tvHighScore);
        tvHighScore.setTextSize(TypedValue.COMPLEX_UNIT_PX, highscoreSize);
        btnRetry = (Button) findViewById(R.id.btnRetry);
        btnRetry.getLayoutParams().width = size;
        btnRetry.getLayoutParams().height = size;
        btnExit = (Button) findViewById(R.id.btnExit);
        btnExit.getLayoutParams().width = size;
        btnExit.getLayoutParams().height = size;
        btnRateUs = (Button) findViewById(R.id.btnRateUs);
        btnRateUs.getLayoutParams().width = btnsSize;
        btnRateUs.getLayoutParams().height = btnsSize;
        btnShare = (Button) findViewById(R.id.btnShare);
        btnShare.getLayoutParams().width = btnsSize;
        btnShare.getLayoutParams().height = btnsSize;

        //Acomodo texto y puntaje
        texto = getIntent().getExtras().getString("Texto");
        difficulty = getIntent().getExtras().getString("Difficulty");
        tvCronoFinish.setText(texto);
        // A time such as "12:345" splits into "12" and "345", which are joined to "12345" and
        // parsed, so a lower score means a faster time. The text is expected to hold one
        // colon-separated pair.
        scoreStr = texto.split(":");
        String scoreToInt = scoreStr[0]+scoreStr[1];

        score = Integer.parseInt(scoreToInt);

        // setRanking reads score, texto and difficulty, so it runs only after all three are set
        // above.
        setRanking();

    }

    //funcion para mostrar las interstitial ads
    private void showInterstitial() {
        // Premium users never see the ad. Otherwise each call bumps the stored counter, and the ad
        // is shown and the counter reset only when the stored value is already 7. Starting from 0,
        // calls one to seven store 1 to 7 and the eighth call shows the ad, so one load in eight
        // is displayed.
        SharedPreferences sp = getSharedPreferences("Ranking", Context.MODE_PRIVATE);
        if(sp.getString("isPremium", "").equals("true"))
            return;
        if (mInterstitialAd.isLoaded()) {
            SharedPreferences.Editor editor = sp.edit();
            if(sp.getInt("adShowCounter", 0) == 7) {
                adShowCounter = 0;
                editor.putInt("adShowCounter", adShowCounter);
                mInterstitialAd.show();
            }
            else {
                adShowCounter = sp.getInt("adShowCounter", 0);
                adShowCounter++;
                editor.putInt("adShowCounter", adShowCounter);
            }
            // commit writes synchronously, so the counter is saved before the ad covers this
            // activity.
            editor.commit();
        }
    }

    //Funcion para comparar tiempo de juego con ranking
    public void setRanking (){

        SharedPreferences sp = getSharedPreferences("Ranking", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // The best time is kept as its displayed text, not as a number. "00:000" marks an empty
        // slot and maps to 999999999, so the first real score always counts as a record.
        if((sp.getString("RankingI","")).equals("00:000"))
            ranking[0] = 999999999;
        else {
            String str[] = (sp.getString("RankingI", "")).split(":");
            String strToInt = str[0]+str[1];
            ranking[0] = Integer.parseInt(strToInt);
        }
        if((sp.getString("RankingII","")).equals("00:000"))
            ranking[1] = 999999999;
        else {
            String str[] = (sp.getString("RankingII", "")).split(":");
            String strToInt = str[0]+str[1];
            ranking[1] = Integer.parseInt(strToInt);
        }


        // Only a strictly faster score replaces the stored text and shows the highscore label. A
        // tie keeps the old record.
        if (difficulty.equals("I")) {
            if (score < ranking[0]) {
                tvHighScore.setVisibility(View.VISIBLE);
                editor.putString("RankingI",texto);
            }
        }
        else {
            if (score < ranking[1]) {
                tvHighScore.setVisibility(View.VISIBLE);
                editor.putString("RankingII",texto);
            }
        }

        editor.commit();
    }

    //boton reintentar
    public void retry (View v){
        // Starts a new round and finishes this screen, so it is not left on the back stack.
        Intent i = new Intent(this, Gameloop.class);
        startActivity(i);
        finish();
    }

    //boton menu
    public void exit (View v){
        // Finishing returns to whichever activity started this one.
        finish();
    }

    //boton compartir
    public void share (View v){

        findViewById(R.id.btnShare).setBackgroundResource(R.drawable.btn_share);

        // The whole window, including the time and the highscore label, is captured from the root
        // view's drawing cache. It is then written out as a PNG and shared.
        View v1 = getWindow().getDecorView().getRootView();
        v1.setDrawingCacheEnabled(true);
        myBitmap = v1.getDrawingCache();

        saveBitmap(myBitmap);
    }

    public void saveBitmap (Bitmap bitmap){
        // The image is named after the time text, so a later round with the same time overwrites
        // the earlier file.
        String mPath = Environment.getExternalStorageDirectory() + File.separator + "Pictures/"+texto+".png";
        File imagePath = new File(mPath);
        try {
            // If writing throws, the stream is not closed and nothing is shared; the error is logged
            // and the user is told.
            FileOutputStream fos = new FileOutputStream(imagePath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();

            // Sharing starts only after the file has been fully written and closed.
            shareViaIntent(mPath);

        } catch (FileNotFoundException e) {
            Log.e("YAPP", e.getMessage(),e);
            Toast.makeText(this, R.string.share_failed, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Log.e("YAPP", e.getMessage(),e);
            Toast.makeText(this, R.string.share_failed, Toast.LENGTH_SHORT).show();
        }
    }

    public void shareViaIntent(String path){

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        Uri myUri = Uri.parse("file://"+path);
        intent.putExtra(Intent.EXTRA_STREAM,myUri);
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareText)+"\n"+getString(R.string.shareLink));
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    //Devuelve el ancho de la pantalla
    public static int getScreenWidth() {
        // Reads the system resources' display metrics, so it needs no context and can be static.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    //Override para la funcion del backbutton
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Back is consumed here and simply finishes the activity. Other keys keep the default
        // handling.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            finish();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs on every successful connection. It stores "hasAlreadyConnected" as "yes" so that
     * onStart reconnects on its own later. Because onStop disconnects and onStart reconnects,
     * coming back to this screen runs all of this again.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

        SharedPreferences sp = getSharedPreferences("Ranking", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("hasAlreadyConnected","yes");
        editor.commit();
        // The thresholds overlap: a score of 2400 unlocks both the under-3000 and under-2500
        // achievements, while only scores from 42000 to 42999 unlock the fourth.
        if (score < 3000)
            Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_fabulous));
        if (score < 2500)
            Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_im_a_pro));
        if (score > 8000)
            Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_run_forrest_run));
        if (score >= 42000 && score < 43000)
            Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_answer_to_the_ultimate_question_of_life_the_universe_and_everything_));
        // The score goes to the leaderboard for its difficulty, and any non-"I" difficulty also
        // unlocks its own achievement.
        if (difficulty.equals("I"))
            Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_ranking_i), score);
        else {
            Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_well_played));
            Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_ranking_ii), score);
        }
        // Each of these five incremental achievements advances by one per connection, regardless
        // of score.
        Games.Achievements.increment(mGoogleApiClient,getString(R.string.achievement_i_wont_say_anything),1);
        Games.Achievements.increment(mGoogleApiClient,getString(R.string.achievement_i_cant_stop),1);
        Games.Achievements.increment(mGoogleApiClient,getString(R.string.achievement_im_addicted_to_this),1);
        Games.Achievements.increment(mGoogleApiClient,getString(R.string.achievement_4th_times_a_charm),1);
        Games.Achievements.increment(mGoogleApiClient,getString(R.string.achievement_what_year_is_it),1);


    }

    /**
     * mResolvingConnectionFailure blocks a second resolution while one is in progress.
     * mAutoStartSignInFlow allows one automatic attempt, and mSignInClicked allows an attempt the
     * user asks for.
     */
    private boolean mResolvingConnectionFailure = false;
    private boolean mAutoStartSignInFlow = true;
    private boolean mSignInClicked = false;

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (mResolvingConnectionFailure) {
            // already resolving
            return;
        }
        // Launch the sign-in flow if the button was clicked or if auto sign-in is enabled
        if (mSignInClicked || mAutoStartSignInFlow) {
            // Both triggers are cleared before resolving, so a later failure starts sign-in again
            // only if mSignInClicked is set once more.
            mAutoStartSignInFlow = false;
            mSignInClicked = false;
            mResolvingConnectionFailure = true;

            if (!BaseGameUtils.resolveConnectionFailure(this, mGoogleApiClient, connectionResult,
                    RC_SIGN_IN, getString(R.string.signin_other_error))) {
                // resolveConnectionFailure returns false when it could not start a resolution.
                // Clearing the flag lets a later failure try again.
                mResolvingConnectionFailure = false;
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects at once after a suspension.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any sign-in result resets the flags. Success reconnects, while failure shows the error
        // and stores "no", so onStart stops reconnecting automatically.
        if (requestCode == RC_SIGN_IN) {
            mSignInClicked = false;
            mResolvingConnectionFailure = false;
            if (resultCode == RESULT_OK) {
                mGoogleApiClient.connect();
            } else {
                // Bring up an error dialog to alert the user that sign-in
                // failed. The R.string.signin_failure should reference an error
                // string in your strings.xml file that tells the user they
                // could not be signed in, such as "Unable to sign in."
                BaseGameUtils.showActivityResultError(this,
                        requestCode, resultCode, R.string.signin_failure);
                SharedPreferences sp = getSharedPreferences("Ranking", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("hasAlreadyConnected","no");
                editor.commit();
            }
        }
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, intent)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, intent);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connects only for players who signed in before. A first-time player is not prompted from
        // this screen.
        if(!mGoogleApiClient.isConnected()){
            SharedPreferences sp = getSharedPreferences("Ranking", Context.MODE_PRIVATE);
            if(sp.getString("hasAlreadyConnected", "").equals("yes"))
                mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with onStart, so the games connection lives only while the screen is visible.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    //boton calificarnos
    public void rateUs (View v){
        // Opens the app's store page in whichever browsable app handles the link.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.pelvirel.befast"));
        startActivity(intent);
    }

    //debido si quiere pagar o no el contenido
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            // The result is checked for failure before the purchase is read. Only the remove-ads
            // item hides the button and saves "true" as the premium flag; the dialog's OK button
            // just dismisses it.
            if(!result.isFailure()){
                if(purchase.getSku().equals(ITEM_ID)){
                    AlertDialog.Builder builder = new AlertDialog.Builder(Finish.this);
                    String msg =getString(R.string.bought);
                    builder.setMessage(msg)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    //Do nothing
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                    // Later calls to showInterstitial return early because they read the premium
                    // flag saved just below.
                    btnRemoveAds.setVisibility(View.GONE);
                    isPremium = true;
                    SharedPreferences sp = getSharedPreferences("Ranking", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("isPremium", String.valueOf(isPremium));
                    editor.commit();
                }
            }

        }
    };

    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // On a failed query nothing changes, so the stored flag and the button state set in
            // onCreate remain.
            if(!result.isFailure()) {

                // The store's answer overwrites the stored flag either way, so the preference
                // follows the purchase record each time this screen opens.
                isPremium = inventory.hasPurchase(ITEM_ID);
                if(!isPremium){
                    btnRemoveAds.setVisibility(View.VISIBLE);
                    //Inicializo interstitial ad.
                    mInterstitialAd = new InterstitialAd(Finish.this);
                    mInterstitialAd.setAdUnitId(getString(R.string.intersticial_finish));
                    adRequest = new AdRequest.Builder().build();
                    mInterstitialAd.loadAd(adRequest);
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            showInterstitial();
                        }
                    });
                }
                else{
                    // Premium users get no ad object or request at all.
                    mInterstitialAd = null;
                    adRequest = null;
                }
                SharedPreferences sp = getSharedPreferences("Ranking", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("isPremium", String.valueOf(isPremium));
                editor.commit();
            }
        }
    };

    public void removeAds(View v){
        // Starts the purchase of the remove-ads item. The result comes back through
        // onActivityResult, which forwards it to the helper and from there to
        // mPurchaseFinishedListener.
        mHelper.launchPurchaseFlow(this,ITEM_ID, 1997, mPurchaseFinishedListener, "05042016");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the billing helper once and clears the reference; the null check covers a
        // helper that was never kept.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }



}//Fin de la clase
