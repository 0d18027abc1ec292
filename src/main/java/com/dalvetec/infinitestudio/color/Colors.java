package com.dalvetec.infinitestudio.color;

/**
 * Fixed colours for guides, handles and editor marks.
 */
public class Colors {

    public static final int DARK = 0xff222222;
    public static final int HOLO_BLUE = 0xff33b5e5;
    public static final int HOLO_GREEN = 0xff99cc00;
    public static final int HOLO_ORANGE = 0xffffbb33;
    public static final int HOLO_RED = 0xffff4444;
}
