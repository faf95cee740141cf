// Stand-in for the Google Mobile Ads banner, whose ads come from Google's ad servers: a plain
// banner placeholder that shows once an ad is loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
    }

    /**
     * Shows at once, unlike the real load, which is asynchronous.
     */
    public void loadAd(AdRequest request) {
        setBackgroundColor(Color.rgb(0xFF, 0xD5, 0x4F));
        setText("Ad");
    }
}
