/*
 * Checks the Play Games side of Menu and Finish: sign-in, the remembered "hasAlreadyConnected"
 * preference, achievement unlocks and step counts, leaderboard scores and the 9001 resolution
 * flow. Games keeps its records in static sets and maps, so they are emptied before each test. The
 * GoogleApiClient connects on the main looper after connect() and never reports a failure, so the
 * tests feed failures by calling onConnectionFailed themselves.
 */
package com.pelvirel.befast;

import static com.pelvirel.befast.GameTest.finish;
import static com.pelvirel.befast.GameTest.menu;
import static com.pelvirel.befast.GameTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.TreeSet;

// Play Games sign-in, achievements and leaderboards, through Menu and Finish
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {

    @Before
    public void clearRecords() {
        Games.Achievements.unlocked.clear();
        Games.Achievements.steps.clear();
        Games.Leaderboards.best.clear();
    }

    private static void signedIn(String hasAlreadyConnected) {
        // Stores the remembered sign-in result that Menu and Finish read when they start.
        prefs().edit().putString("hasAlreadyConnected", hasAlreadyConnected).commit();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void restart(ActivityController<?> controller) {
        // Takes the activity through stop and restart, so it starts again with the changed
        // preference.
        controller.pause().stop().restart().resume();
    }

    @Test
    public void menuSignsInAndFinishReconnectsOnlyAfterThat() {
        menu();
        // Starting Menu connects and remembers the sign-in as "yes".
        assertEquals("yes", prefs().getString("hasAlreadyConnected", ""));

        signedIn("no");
        finish("05:000", "I");
        // With "no" stored, Finish records no steps, which shows that it did not connect.
        assertTrue(Games.Achievements.steps.isEmpty());

        signedIn("yes");
        finish("05:000", "I");
        // With "yes" stored, each finished game adds one step to achievement_i_cant_stop.
        assertEquals(Integer.valueOf(1), Games.Achievements.steps.get("achievement_i_cant_stop"));
    }

    @Test
    public void achievementsOpenWhenConnectedElseAskToSignIn() {
        ActivityController<Menu> controller = Robolectric.buildActivity(Menu.class).setup();
        Menu menu = controller.get();
        menu.findViewById(R.id.btnAchievements).performClick();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS",
                shadowOf(menu).getNextStartedActivity().getAction());

        signedIn("no");
        restart(controller);
        menu.findViewById(R.id.btnAchievements).performClick();
        // Without a connection, no achievements screen starts and a dialog asks the player to sign
        // in instead.
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals(menu.getString(R.string.please_signin), dialogMessage());
    }

    @Test
    public void finishUnlocksByScoreAndModeAndCountsEveryGame() {
        menu();
        // Each row holds a time, a mode and the sorted ids expected to be unlocked;
        // run_forrest_run first appears at 08:001, one millisecond past 08:000.
        String[][] timeModeAndUnlocked = {
                {"02:400", "II", "[achievement_fabulous, achievement_im_a_pro, achievement_well_played]"},
                {"02:500", "I", "[achievement_fabulous]"},
                {"03:000", "I", "[]"},
                {"08:000", "I", "[]"},
                {"08:001", "I", "[achievement_run_forrest_run]"},
                {"42:000", "I", "[achievement_answer, achievement_run_forrest_run]"},
                {"43:000", "I", "[achievement_run_forrest_run]"}};
        for (String[] game : timeModeAndUnlocked) {
            // Cleared for each row, so the set holds only that game's unlocks.
            Games.Achievements.unlocked.clear();
            finish(game[0], game[1]);
            // A TreeSet sorts the ids so that the string comparison is stable, and the time serves
            // as the failure message.
            assertEquals(game[0], game[2], new TreeSet<>(Games.Achievements.unlocked).toString());
        }
        assertEquals(Long.valueOf(2400), Games.Leaderboards.best.get("leaderboard_ranking_ii"));
        assertEquals(Long.valueOf(2500), Games.Leaderboards.best.get("leaderboard_ranking_i"));
        assertEquals(5, Games.Achievements.steps.size());
        // achievement_what_year_is_it gains one step for each of the seven games in the table.
        assertEquals(Integer.valueOf(7), Games.Achievements.steps.get("achievement_what_year_is_it"));
    }

    @Test
    public void failedSignInIsResolvedOnceAndARefusalIsRemembered() {
        Menu menu = menu();
        // Two different PendingIntents show which failure's resolution was actually started.
        PendingIntent first = PendingIntent.getActivity(menu, 1, new Intent("first"),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent second = PendingIntent.getActivity(menu, 2, new Intent("second"),
                PendingIntent.FLAG_IMMUTABLE);
        menu.onConnectionFailed(new ConnectionResult(first));
        menu.onConnectionFailed(new ConnectionResult(second));
        // The second failure starts no resolution while the first is still pending, and request
        // code 9001 is used.
        assertEquals(first.getIntentSender(), shadowOf(menu).getLastIntentSenderRequest().intentSender);
        assertEquals(9001, shadowOf(menu).getLastIntentSenderRequest().requestCode);

        // A cancelled resolution shows the signin_failure alert and remembers the sign-in as "no".
        menu.onActivityResult(9001, Activity.RESULT_CANCELED, null);
        assertEquals(menu.getString(R.string.signin_failure),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("no", prefs().getString("hasAlreadyConnected", ""));

        signedIn("yes");
        Finish finish = finish("05:000", "I");
        // Finish handles a cancelled 9001 result the same way, storing "no" over the earlier
        // "yes".
        finish.onActivityResult(9001, Activity.RESULT_CANCELED, null);
        assertEquals("no", prefs().getString("hasAlreadyConnected", ""));
    }
}
