/*
 * A Switch whose thumb and track are recolored every time setChecked is called, on API 16 and
 * above. Colors are applied with a MULTIPLY filter, which scales each drawable color channel by
 * the filter's channel value over 255. A checked switch gets a white thumb, which leaves it
 * unchanged, and an unchecked switch gets a 200-gray thumb, about 78% brightness. The track is
 * turned black in both states.
 */
package com.zendenex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Switch;

@SuppressLint("AppCompatCustomView")
public class SwitchPlus extends Switch {

    public SwitchPlus(Context context) {
        super(context);
    }

    public SwitchPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setChecked(boolean isChecked) {
        super.setChecked(isChecked);
        // Applies the colors after the state is stored, so the look follows every change made
        // through this method.
        changeColor(isChecked);
    }

    /**
     * changes the colors of track and thumb
     * only in android 4.1 and higher
     *
     * @param checked selected?
     */
    @SuppressWarnings("deprecation")
    private void changeColor(boolean checked) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }
        final int thumbColor;
        final int trackColor;
        if (checked) {
            thumbColor = Color.argb(255, 255, 255, 255);
            trackColor = Color.argb(255, 0, 0, 0);
        } else {
            thumbColor = Color.argb(255, 200, 200, 200);
            trackColor = Color.argb(255, 0, 0, 0);
        }
        try {
            // A NullPointerException from a missing thumb or track drawable is caught and printed,
            // and the switch keeps its previous colors.
            getThumbDrawable().setColorFilter(thumbColor, PorterDuff.Mode.MULTIPLY);
            getTrackDrawable().setColorFilter(trackColor, PorterDuff.Mode.MULTIPLY);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
