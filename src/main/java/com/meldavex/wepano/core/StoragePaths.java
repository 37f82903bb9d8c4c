package com.meldavex.wepano.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StoragePaths {

    /**
     * The name under which a fresh capture session keeps its folder and outputs: the time, to the
     * millisecond, such as 20240102_153000_250.
     */
    public static String getRootPath() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }
}
