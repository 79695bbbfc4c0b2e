package com.melvarex.mozzo.IAC;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An interactive component of a page, as described in the document: a zone, a button (see
 * MozzoIAC_Button) or a web page.
 */
public class MozzoIAComponent {

    /**
     * Area of a component in page-image pixels; its mask has the zone's size.
     */
    public static class Zone {
        public int x, y, maskWidth, maskHeight;
    }

    public String id;
    /** "zone", "button" or "web". */
    public String type;
    public Zone zone;
    /** ARGB colour of the zone's mask. */
    public int backColor;
    /** "Bump", "Alpha", "Rotate" or null. */
    public String effect;
    public boolean autostart, hideInReader, hidePicto;
    /** Names of a button's images in the document. */
    public String imageOff, imageOn;
    public String mediaName, mediaType, url, rule;

    public static MozzoIAComponent fromJSON(JSONObject json) throws JSONException {
        MozzoIAComponent c = "button".equals(json.optString("type")) ? new MozzoIAC_Button() : new MozzoIAComponent();
        c.id = json.getString("id");
        c.type = json.optString("type", "zone");
        if (json.has("w")) {
            c.zone = new Zone();
            c.zone.x = json.getInt("x");
            c.zone.y = json.getInt("y");
            c.zone.maskWidth = json.getInt("w");
            c.zone.maskHeight = json.getInt("h");
        }
        if (json.has("backColor")) {
            c.backColor = Color.parseColor(json.getString("backColor"));
        }
        c.effect = text(json, "effect");
        c.autostart = json.optBoolean("autostart");
        c.hideInReader = json.optBoolean("hideInReader");
        c.hidePicto = json.optBoolean("hidePicto");
        c.imageOff = text(json, "imageOff");
        c.imageOn = text(json, "imageOn");
        c.mediaName = text(json, "mediaName");
        c.mediaType = text(json, "mediaType");
        c.url = text(json, "url");
        c.rule = text(json, "rule");
        if (c instanceof MozzoIAC_Button) {
            ((MozzoIAC_Button) c).linked = text(json, "linked");
        }
        return c;
    }

    private static String text(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }
}
