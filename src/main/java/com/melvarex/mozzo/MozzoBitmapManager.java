package com.melvarex.mozzo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melvarex.mozzo.data.MozzoIssue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the bitmaps of the reader within a byte budget. Bitmaps are handed out locked; unlocked
 * ones are freed, oldest first, when room is needed or when the host asks.
 */
public class MozzoBitmapManager {

    public static MozzoBitmapManager instance = new MozzoBitmapManager();

    /** Budget in bytes, set by the host from the heap size. */
    public int MAX_SIZE = 32 * 1024 * 1024;
    /** Bytes of the budget not used by loaded bitmaps. */
    public int available = MAX_SIZE;
    public Context context;
    /** The open document getFromZip reads from (see MozzoIssue.resume). */
    public MozzoIssue issue;

    private List<MozzoBitmap> loaded = new ArrayList<MozzoBitmap>();

    /**
     * Decodes the file of that name at the root of the open document. The result is locked.
     */
    public synchronized MozzoBitmap getFromZip(String name) throws IOException {
        if (issue == null) {
            throw new IOException("No open document");
        }
        byte[] data = issue.read(name);
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bmp == null) {
            throw new IOException("Not an image: " + name);
        }
        return add(bmp);
    }

    /**
     * Takes a bitmap into the budget, locked.
     */
    public synchronized MozzoBitmap add(Bitmap bmp) {
        freeUpSomeBmpSync(bmp.getByteCount(), false);
        MozzoBitmap b = new MozzoBitmap(bmp);
        b.lock = true;
        loaded.add(b);
        available -= bmp.getByteCount();
        return b;
    }

    /**
     * Locks a bitmap again. Returns null when it has been freed meanwhile: the owner loads it anew.
     */
    public synchronized MozzoBitmap lockBitmap(MozzoBitmap b) {
        if (b.bmp == null) {
            return null;
        }
        b.lock = true;
        return b;
    }

    /**
     * Frees a bitmap, locked or not.
     */
    public synchronized void unload(MozzoBitmap b) {
        if (b.bmp != null && loaded.remove(b)) {
            available += b.bmp.getByteCount();
        }
        b.bmp = null;
        b.lock = false;
    }

    /**
     * Frees unlocked bitmaps, oldest first, until size bytes are available, or all of them when
     * all is true.
     */
    public synchronized void freeUpSomeBmpSync(int size, boolean all) {
        for (MozzoBitmap b : new ArrayList<MozzoBitmap>(loaded)) {
            if (!b.lock && (all || available < size)) {
                unload(b);
            }
        }
    }
}
