package com.melvarex.mozzo.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a document: its image, its thumbnail and its interactive components (coordinates in
 * page-image pixels).
 */
public class MozzoPage {

    public MozzoIssue issue;
    /** Names of the page image and of its thumbnail in the document. */
    public String image, thumb;
    public List<MozzoIAComponent> components = new ArrayList<MozzoIAComponent>();

    private MozzoBitmap miniThumb;

    MozzoPage(MozzoIssue issue, JSONObject json) throws JSONException {
        this.issue = issue;
        image = json.getString("image");
        thumb = json.getString("thumb");
        JSONArray list = json.optJSONArray("components");
        for (int i = 0; list != null && i < list.length(); i++) {
            components.add(MozzoIAComponent.fromJSON(list.getJSONObject(i)));
        }
    }

    /**
     * The thumbnail, decoded once and then kept.
     */
    public synchronized MozzoBitmap getMiniThumb() throws IOException {
        if (miniThumb == null) {
            byte[] data = issue.read(thumb);
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bmp == null) {
                throw new IOException("Not an image: " + thumb);
            }
            miniThumb = new MozzoBitmap(bmp);
        }
        return miniThumb;
    }
}
