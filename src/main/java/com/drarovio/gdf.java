/*
 * Declares static native functions, each returning a String and backed by the library "gdf", which
 * the static block loads at class initialization.
 */
package com.drarovio;

public class gdf {

    public static native String sha_hex(String key_string);

    public static native String encode(String key_string_cmd);

    public static native String encode_xx(String key_string_cmd);

    public static native String get_field(String string, String key);

    public static native String get_sequence(String string, int seq);

    static {
        System.loadLibrary("gdf");
    }

}
