/*
 * Holds an RGB colour as three int channels and packs it into an opaque ARGB int, either as it is
 * or blended toward another colour.
 */
package com.zendenex;

public class RGBColour {
    public int r;
    public int g;
    public int b;

    public RGBColour(int _r, int _g, int _b) {
        this.r = _r;
        this.g = _g;
        this.b = _b;
    }

    public int toInt() {
        return RGBColour.colourToInt(this.r,this.g,this.b);
    }

    /**
     * Moves each channel linearly from this colour toward other by fade, where 0 gives this colour
     * and 1 gives other. For example, red 200 fading to 100 at 0.25 gives 175, and results are
     * truncated to int.
     */
    public int fadeTo(RGBColour other, float fade) {
        int fr;
        if (other.r > this.r) {
            fr = (int)((float)this.r + (float)(other.r - this.r)*fade);
        }
        else {
            fr = (int)((float)this.r - (float)(this.r - other.r)*fade);
        }
        int fg;
        if (other.g > this.g) {
            fg = (int)((float)this.g + (float)(other.g - this.g)*fade);
        }
        else {
            fg = (int)((float)this.g - (float)(this.g - other.g)*fade);
        }
        int fb;
        if (other.b > this.b) {
            fb = (int)((float)this.b + (float)(other.b - this.b)*fade);
        }
        else {
            fb = (int)((float)this.b - (float)(this.b - other.b)*fade);
        }
        return colourToInt(fr,fg,fb);
    }

    private static int colourToInt(int ri,int gi,int bi) {
        int ret = 0xFF000000;
        // The mask keeps only the low 8 bits of each channel, so 256 becomes 0.
        ret |= ((ri << 16) & 0xFF0000);
        ret |= ((gi << 8) & 0xFF00);
        ret |= (bi & 0xFF);
        return ret;
    }
}
