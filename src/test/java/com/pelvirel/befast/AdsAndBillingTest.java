/*
 * Checks how the stored "isPremium" and "adShowCounter" preferences and the owned items in
 * IabHelper.bought decide whether Gameloop's banner, Finish's interstitial and Finish's remove-ads
 * button appear. It reuses GameTest's helpers, so its activities read and write the same "Ranking"
 * preferences. Each test calls menu() before the other screens.
 */
package com.pelvirel.befast;

import static com.pelvirel.befast.GameTest.finish;
import static com.pelvirel.befast.GameTest.finishIntent;
import static com.pelvirel.befast.GameTest.menu;
import static com.pelvirel.befast.GameTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.pelvirel.befast.util.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

// Gameloop's banner, Finish's interstitial and the remove-ads purchase
@RunWith(RobolectricTestRunner.class)
public class AdsAndBillingTest {

    @After
    public void nothingBought() {
        // IabHelper.bought is static, so without this a purchase added in one test would still
        // count as owned in the next.
        IabHelper.bought.clear();
    }

    /**
     * An empty string means the flag was never written, which the tests can tell apart from
     * "false".
     */
    private static String isPremium() {
        return prefs().getString("isPremium", "");
    }

    /**
     * Returns -1 when the counter was never written, so an absent counter cannot pass for 0.
     */
    private static int adShowCounter() {
        return prefs().getInt("adShowCounter", -1);
    }

    // Gameloop's banner before the inventory query answers, and after
    private static void assertBanner(int beforeQuery, int afterQuery) {
        // Only create() runs at first, so the next assertion sees the banner before start and
        // resume.
        ActivityController<Gameloop> controller = Robolectric.buildActivity(Gameloop.class).create();
        AdView adView = (AdView) controller.get().findViewById(R.id.adView);
        assertEquals(beforeQuery, adView.getVisibility());
        controller.start().resume().visible();
        assertEquals(afterQuery, adView.getVisibility());
        // AdView.loadAd sets the text "Ad", so empty text shows that no ad was loaded.
        assertEquals(afterQuery == View.VISIBLE ? "Ad" : "", adView.getText().toString());
    }

    @Test
    public void bannerShowsUnlessRemoveAdsIsOwned() {
        menu();
        assertBanner(View.VISIBLE, View.VISIBLE);
        assertEquals("false", isPremium());

        IabHelper.bought.add("remove.ads");
        // The banner still shows on create, because the stored flag is "false", and is hidden once
        // "remove.ads" is found owned.
        assertBanner(View.VISIBLE, View.GONE);
        assertEquals("true", isPremium());

        IabHelper.bought.clear();
        // The "true" stored by the previous call hides the banner on create; it shows again once
        // the query finds nothing owned.
        assertBanner(View.GONE, View.VISIBLE);
        assertEquals("false", isPremium());
    }

    @Test
    public void everyEighthLoadedInterstitialIsShown() {
        menu();
        Finish finish = finish("05:000", "I");
        // The interstitial is read from Finish's private field, since Finish never exposes it.
        InterstitialAd ad = ReflectionHelpers.getField(finish, "mInterstitialAd");
        assertTrue(ad.isLoaded());
        // The first game brings the counter to 1, and the ad stays loaded because it was not
        // shown.
        assertEquals(1, adShowCounter());

        prefs().edit().putInt("adShowCounter", 7).commit();
        finish = finish("05:000", "I");
        ad = ReflectionHelpers.getField(finish, "mInterstitialAd");
        // Stored 7 makes this the eighth game: show() clears the loaded flag and the counter wraps
        // to 0.
        assertFalse(ad.isLoaded());
        assertEquals(0, adShowCounter());

        IabHelper.bought.add("remove.ads");
        finish = finish("05:000", "I");
        // With remove-ads owned, no interstitial is created and the counter stays at 0.
        assertNull(ReflectionHelpers.getField(finish, "mInterstitialAd"));
        assertEquals(0, adShowCounter());
    }

    @Test
    public void menuResetsACounterOutsideZeroToFive() {
        // Each pair holds the stored value and the value expected after Menu starts: 0 and 5 are
        // kept, while 6, 7 and -1 become 0.
        int[][] storedAndKept = {{5, 5}, {0, 0}, {6, 0}, {7, 0}, {-1, 0}};
        for (int[] counter : storedAndKept) {
            prefs().edit().putInt("adShowCounter", counter[0]).commit();
            menu();
            assertEquals(counter[1], adShowCounter());
        }
    }

    @Test
    public void removeAdsSucceedsOnlyWhenPaid() {
        menu();
        Finish finish = finish("05:000", "I");
        View button = finish.findViewById(R.id.btnRemoveAds);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // Runs the tasks queued on the main looper, so the purchase outcome is applied before the
        // button and the flag are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("false", isPremium());
        // An unpaid purchase shows no dialog and leaves the button in place.
        assertNull(ShadowDialog.getLatestDialog());

        IabHelper.bought.add("remove.ads");
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(finish.getString(R.string.bought), message.getText().toString());
        assertEquals(View.GONE, button.getVisibility());
        assertEquals("true", isPremium());

        // A fresh Finish hides the button from create on, because "isPremium" is now stored as
        // "true".
        Finish next = Robolectric.buildActivity(Finish.class, finishIntent("05:000", "I"))
                .create().get();
        assertEquals(View.GONE, next.findViewById(R.id.btnRemoveAds).getVisibility());
    }
}
