package com.melvarex.mozzo;

import android.graphics.Bitmap;

/**
 * A bitmap handed out by MozzoBitmapManager. A locked bitmap is in use and is never freed; once
 * freed, bmp is null and the owner asks for it again.
 */
public class MozzoBitmap {

    public Bitmap bmp;
    public int width;
    public int height;
    public boolean lock;

    public MozzoBitmap(Bitmap bmp) {
        this.bmp = bmp;
        width = bmp.getWidth();
        height = bmp.getHeight();
    }
}
