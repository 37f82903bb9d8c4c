package cn.sharesdk.framework;

/**
 * Stand-in for ShareSDK's store of a platform account. Signing in to a platform is not done
 * here: no account is ever authorized, so no PlatformDb holds a token.
 */
public class PlatformDb {
    /** The account's access token: none here. */
    public String getToken() {
        return null;
    }
}
