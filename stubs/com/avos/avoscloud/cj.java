package com.avos.avoscloud;

/**
 * Stand-in for the LeanCloud SDK's save callback (here under its shortened name cj).
 */
public abstract class cj {
    /** Called when the save is done, with null on success. */
    public abstract void b(AVException e);
}
