/*
 * Bridges to the native library "linker", which the static block loads. Most methods are native.
 * The two public get_data helpers in Java unpack the packed int returned by the private get_data
 * into either a tag or a string. The int constants are plain codes grouped by prefix.
 */
package com.drarovio;

public class linker {

    public static final int notify_sigio = 0x10;
    public static final int notify_connect = 0x11;
    public static final int notify_disconn = 0x12;
    public static final int notify_data = 0x13;

    public static final int disconn_reason_hangup = 0x20;
    public static final int disconn_reason_number = 0x41;
    public static final int disconn_reason_offline = 0x42;
    public static final int disconn_reason_busy = 0x43;
    public static final int disconn_reason_auth = 0x44;
    public static final int disconn_reason_pass = 0x45;
    public static final int disconn_reason_lost = 0x46;
    public static final int disconn_reason_bye = 0x47;
    public static final int disconn_reason_auth111 = 0x50;

    public native void start(String option);
    public native void stop();

    public native void connect(int id, String ip, String port);
    public native int request(int id, int cmd, String data);
    public native void disconn(int id);

    public native int check_notify();

    public native void post_sigio();

    /**
     * Passes size 0, so only the packed return value matters. Shifting right by 16 drops the
     * length and keeps the tag, so 0x00030005 gives 3.
     */
    public int get_data_tag(int id) { return get_data(id, new byte[2], 0) >> 16; }

    public String get_data(int id) {
        // At most 2048 bytes are offered to the native side.
        byte[] res = new byte[2048];
        int ret = get_data(id, res, 2048);
        // A zero return yields null, so tag 0 with length 0 also reads as no data.
        if (ret == 0) return null;
        // Masking keeps only the length, so 0x00030005 decodes 5 bytes with the platform default
        // charset.
        return new String(res, 0, ret & 0xFFFF);
    }

    // Low 16 bits hold the data length, the bits above hold the tag.
    private native int get_data(int id, byte[] res, int size);

    static {
        System.loadLibrary("linker");
    }

}
