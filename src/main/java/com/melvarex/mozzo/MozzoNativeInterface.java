package com.melvarex.mozzo;

/**
 * Tells the engine whether the host allows native page decoding. This engine has no native part:
 * pages are decoded with BitmapFactory whatever the flag says.
 */
public class MozzoNativeInterface {

    public static boolean NATIVE_AVAILABLE = false;
}
