package com.avos.avoscloud;

/**
 * Stand-in for the LeanCloud SDK's string helper (here under its shortened name ar).
 */
public class ar {
    /** Whether the string is null, empty or only white space. */
    public static boolean b(String s) {
        return s == null || s.trim().isEmpty();
    }
}
