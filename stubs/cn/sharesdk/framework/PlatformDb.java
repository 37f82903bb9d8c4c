package cn.sharesdk.framework;

/**
 * Stand-in for ShareSDK's store of a platform account. Signing in to a platform is not done
 * here: no account is ever authorized, so no PlatformDb holds a token.
 */
public class PlatformDb {
    private String token;

    /** The account's access token. */
    public String getToken() {
        return token;
    }
}
