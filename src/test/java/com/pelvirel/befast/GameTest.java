/*
 * Plays the app through the real Menu, Gameloop, Finish, GameOver and Ranking activities under
 * Robolectric. It follows each started Intent the way the system would, and checks the board, the
 * lives, the times, the records and the outgoing share and store intents. Its static helpers are
 * shared with the other test classes: menu() comes first in most tests, finish() builds Finish
 * from the extras Gameloop hands over, and prefs() reads the "Ranking" preferences. The clock
 * advances only through idle(), so the chronometer reads exactly the time that idle() has moved.
 */
package com.pelvirel.befast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// The game's jobs from Menu to Finish, through the real activities
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * Numbers move between these nine buttons, so button() and board() read them by their text
     * rather than by id.
     */
    static final int[] NUMBER_BUTTONS = {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5,
            R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};

    // Starts the activity that "from" asked for, as the system would
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the recorded intent, so each started screen can be
        // followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the screen is ready to be clicked.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    // The app starts at Menu, which stores the first records and signs in
    static Menu menu() {
        return Robolectric.buildActivity(Menu.class).setup().get();
    }

    // What Gameloop hands to Finish at the end of a game
    static Intent finishIntent(String time, String mode) {
        // The extra keys "Texto" and "Difficulty" must match what Finish reads; the time is in
        // "SS:mmm" form and the mode is "I" or "II".
        return new Intent(RuntimeEnvironment.getApplication(), Finish.class)
                .putExtra("Texto", time).putExtra("Difficulty", mode);
    }

    static Finish finish(String time, String mode) {
        return Robolectric.buildActivity(Finish.class, finishIntent(time, mode)).setup().get();
    }

    static SharedPreferences prefs() {
        // This is the same preferences file that Ranking reads, so records written by Finish are
        // visible here.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("Ranking", Context.MODE_PRIVATE);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void idle(long millis) {
        // idleFor advances Robolectric's clock and runs every task that falls due, which is what
        // makes the chronometer's 10 ms ticks update the text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Menu's Play, then the mode button
    static Gameloop play(int modeButton) {
        Menu menu = menu();
        menu.findViewById(R.id.btnPlay).performClick();
        Gameloop game = next(menu, Gameloop.class);
        // Before a mode is chosen, only the mode picker shows and the number board is hidden.
        assertEquals(View.VISIBLE, game.findViewById(R.id.llSetGameMode).getVisibility());
        assertEquals(View.GONE, game.findViewById(R.id.llButtons).getVisibility());
        game.findViewById(modeButton).performClick();
        return game;
    }

    static Button button(Activity game, int number) {
        for (int id : NUMBER_BUTTONS) {
            Button button = game.findViewById(id);
            if (button.getText().toString().equals(String.valueOf(number))) {
                return button;
            }
        }
        // Fails the test when no button shows the number, for example when a shuffle lost a
        // number.
        throw new AssertionError("no button shows " + number);
    }

    static List<String> board(Activity game) {
        List<String> board = new ArrayList<>();
        for (int id : NUMBER_BUTTONS) {
            board.add(text(game, id));
        }
        return board;
    }

    @Test
    public void modeOneDimsEachTapAndFinishesWithTheTime() {
        Gameloop game = play(R.id.btnI);
        assertEquals(View.GONE, game.findViewById(R.id.llSetGameMode).getVisibility());
        assertEquals(View.VISIBLE, game.findViewById(R.id.llHead).getVisibility());
        assertEquals(View.VISIBLE, game.findViewById(R.id.llButtons).getVisibility());
        // Nine distinct labels show that the board holds nine different numbers.
        assertEquals(9, new HashSet<>(board(game)).size());
        assertEquals(1f, game.findViewById(R.id.btnLife3).getAlpha(), 0);

        idle(3210);
        // 3210 ms gives 3210 / 1000 = 3 and 3210 % 1000 = 210, formatted as "03:210".
        assertEquals("03:210", text(game, R.id.chrono));
        for (int n = 9; n >= 1; n--) {
            Button button = button(game, n);
            button.performClick();
            assertEquals(0.5f, button.getAlpha(), 0);
            assertFalse(button.isClickable());
        }

        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(Finish.class.getName(), intent.getComponent().getClassName());
        String time = intent.getStringExtra("Texto");
        // The pattern allows the last two digits to differ from 03:210.
        assertTrue(time, time.matches("03:2\\d\\d"));
        assertEquals("I", intent.getStringExtra("Difficulty"));
        assertTrue(game.isFinishing());
        idle(1000);
        // A second later the text still equals the time that was handed over, which shows that the
        // chronometer stopped.
        assertEquals(time, text(game, R.id.chrono));
    }

    @Test
    public void modeTwoShufflesAndKeepsTappedNumbersDimmed() {
        Gameloop game = play(R.id.btnII);
        Set<List<String>> boards = new HashSet<>();
        // After tapping n, the numbers below n stay clickable at full alpha while n to 9 are
        // dimmed; after tapping 7, for example, 1 to 6 remain active.
        for (int n = 9; n >= 2; n--) {
            button(game, n).performClick();
            boards.add(board(game));
            for (int m = 1; m <= 9; m++) {
                Button button = button(game, m);
                assertEquals(m < n, button.isClickable());
                assertEquals(m < n ? 1f : 0.5f, button.getAlpha(), 0);
            }
        }
        // A board that was never reshuffled would leave a single entry in the set.
        assertTrue(boards.size() > 1);
        button(game, 1).performClick();
        assertEquals("II", shadowOf(game).getNextStartedActivity().getStringExtra("Difficulty"));
    }

    @Test
    public void thirdWrongTapOpensGameOver() {
        Gameloop game = play(R.id.btnI);
        Vibrator vibrator = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);
        // Tapping 1 first is wrong in mode I, whose order starts at 9: the device vibrates for 100
        // ms and the third life dims.
        button(game, 1).performClick();
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        assertEquals(0.5f, game.findViewById(R.id.btnLife3).getAlpha(), 0);
        assertEquals(1f, game.findViewById(R.id.btnLife2).getAlpha(), 0);

        button(game, 1).performClick();
        assertEquals(0.5f, game.findViewById(R.id.btnLife2).getAlpha(), 0);
        // Two wrong taps cost two lives but start no other screen.
        assertEquals(null, shadowOf(game).getNextStartedActivity());
        button(game, 1).performClick();
        next(game, GameOver.class);
        assertTrue(game.isFinishing());
    }

    @Test
    public void backLeavesTheGameForThePickerThenCloses() {
        Gameloop game = play(R.id.btnI);
        // Back during a game closes it and reopens Gameloop at the mode picker; back at the picker
        // closes it without starting anything.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(game.isFinishing());
        Gameloop picker = next(game, Gameloop.class);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.llSetGameMode).getVisibility());

        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(picker.isFinishing());
        assertEquals(null, shadowOf(picker).getNextStartedActivity());
    }

    @Test
    public void onlyAFasterTimeOfTheSameModeIsARecord() {
        menu();
        Finish first = finish("12:345", "I");
        assertEquals("12:345", text(first, R.id.tvCronoFinish));
        assertEquals(View.VISIBLE, first.findViewById(R.id.tvHighScore).getVisibility());
        assertEquals("12:345", prefs().getString("RankingI", ""));
        assertEquals("00:000", prefs().getString("RankingII", ""));

        // A tie does not count as a record: the high-score label is hidden, and neither 12:345
        // again nor the slower 13:000 changes the stored time.
        Finish tie = finish("12:345", "I");
        assertEquals(View.GONE, tie.findViewById(R.id.tvHighScore).getVisibility());
        finish("13:000", "I");
        assertEquals("12:345", prefs().getString("RankingI", ""));

        Finish faster = finish("09:999", "I");
        assertEquals(View.VISIBLE, faster.findViewById(R.id.tvHighScore).getVisibility());
        assertEquals("09:999", prefs().getString("RankingI", ""));

        // A mode II time updates only RankingII and leaves mode I's record as it was.
        finish("20:000", "II");
        assertEquals("20:000", prefs().getString("RankingII", ""));
        assertEquals("09:999", prefs().getString("RankingI", ""));
    }

    @Test
    public void rankingShowsBothRecords() {
        // The records are stored before menu(), so the test also shows that Menu leaves existing
        // records in place.
        prefs().edit().putString("RankingI", "05:100").putString("RankingII", "07:200").commit();
        Menu menu = menu();
        menu.findViewById(R.id.btnRanking).performClick();
        Ranking ranking = next(menu, Ranking.class);
        // contains() is used because each label wraps the time in its ranking_i or ranking_ii
        // format text.
        assertTrue(text(ranking, R.id.tvRankingI).contains("05:100"));
        assertTrue(text(ranking, R.id.tvRankingII).contains("07:200"));
    }

    @Test
    public void retryStartsANewGameAndExitCloses() {
        menu();
        Finish finish = finish("04:000", "I");
        finish.findViewById(R.id.btnRetry).performClick();
        assertTrue(finish.isFinishing());
        next(finish, Gameloop.class);

        Finish other = finish("04:000", "I");
        other.findViewById(R.id.btnExit).performClick();
        assertTrue(other.isFinishing());
        assertEquals(null, shadowOf(other).getNextStartedActivity());
    }

    @Test
    public void shareSavesThePictureAndOpensAChooser() {
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        // mkdirs returning true confirms that the folder did not exist yet and has now been
        // created for the picture.
        assertTrue(pictures.mkdirs());
        menu();
        Finish finish = finish("06:500", "I");
        finish.findViewById(R.id.btnShare).performClick();

        // The picture is named after the shown time, so this game's file is "06:500.png".
        File picture = new File(pictures, "06:500.png");
        assertTrue(picture.length() > 0);
        Intent chooser = shadowOf(finish).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(finish.getString(R.string.shareText) + "\n" + finish.getString(R.string.shareLink),
                share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("file://" + picture), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void rateUsOpensTheStorePage() {
        menu();
        Finish finish = finish("04:000", "I");
        finish.findViewById(R.id.btnRateUs).performClick();
        Intent intent = shadowOf(finish).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Rate us opens the same link that the share text ends with.
        assertEquals(finish.getString(R.string.shareLink), intent.getDataString());
    }
}
