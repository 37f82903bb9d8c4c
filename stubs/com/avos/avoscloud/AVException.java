package com.avos.avoscloud;

/**
 * Stand-in for the LeanCloud SDK's exception (shortened elsewhere to i): the error a callback
 * gets when an operation failed, null when it succeeded.
 */
public class AVException extends Exception {
    public AVException(String message, Throwable cause) {
        super(message, cause);
    }
}
