package cn.com.quararix.framework.thirdpart.persistentcookiejar;

import okhttp3.CookieJar;

/**
 * A {@link CookieJar} whose cookies can be cleared, either all of them with {@link #clear()}
 * or only the session cookies with {@link #clearSession()}.
 */
public interface ClearableCookieJar extends CookieJar {
    /**
     * Removes every cookie, persistent ones included.
     */
    void clear();
    /**
     * Removes only cookies that lack an expiry.
     */
    void clearSession();
}
