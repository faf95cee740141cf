package com.pelvirel.befast;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The host's part, not a test: starts Menu, the launcher activity, and prints what its screen
// shows. Run it with: mvn -q test -Dtest=StartApp
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // visible() attaches the window, so isShown is true for the views on screen.
        Menu menu = Robolectric.buildActivity(Menu.class).setup().visible().get();
        print(menu.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Walks depth-first in layout order. A hidden view prints nothing, and neither do its
        // children.
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
