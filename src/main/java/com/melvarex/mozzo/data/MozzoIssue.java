package com.melvarex.mozzo.data;

import com.melvarex.mozzo.MozzoBitmapManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An open issue document: a container read through MozzoBlueWrapper whose root holds
 * document.json (the pages and their components) and the images it names.
 */
public class MozzoIssue {

    public static enum ReadingDirection {
        LEFT_TO_RIGHT, RIGHT_TO_LEFT
    }

    private MozzoBlueWrapper wrapper;
    private List<MozzoPage> pages = new ArrayList<MozzoPage>();

    /**
     * Opens the document and reads its pages. The password is only needed by a protected one.
     */
    public MozzoIssue(File file, String password) throws IOException, JSONException {
        wrapper = new MozzoBlueWrapper(file);
        wrapper.setPassword(password);
        if (wrapper.errorNum != MozzoBlueWrapper.BLUE_ERROR_NONE || !wrapper.buildIndex()) {
            throw new IOException("Cannot open " + file + " (error " + wrapper.errorNum + ")");
        }
        JSONArray list = new JSONObject(new String(read("document.json"), "UTF-8")).getJSONArray("pages");
        for (int i = 0; i < list.length(); i++) {
            pages.add(new MozzoPage(this, list.getJSONObject(i)));
        }
        resume();
    }

    /**
     * Makes this document the one the bitmap manager reads from again, since another reader may
     * have opened its own meanwhile.
     */
    public void resume() {
        MozzoBitmapManager.instance.issue = this;
    }

    public int getPageCount() {
        return pages.size();
    }

    /**
     * @param page 0-based
     */
    public MozzoPage getPage(int page) {
        return pages.get(page);
    }

    /**
     * Returns the bytes of a file at the root of the document.
     */
    public byte[] read(String name) throws IOException {
        InputStream in = wrapper.getInputStreamForFile(name);
        if (in == null) {
            throw new FileNotFoundException(name);
        }
        byte[] data = new byte[wrapper.getFileSize(name)];
        try {
            new DataInputStream(in).readFully(data);
        } finally {
            in.close();
        }
        return data;
    }
}
