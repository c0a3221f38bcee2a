package cn.com.quararix.framework.thirdpart.persistentcookiejar.cache;

import java.util.Collection;

import okhttp3.Cookie;

/**
 * A cache of cookies
 */
public interface CookieCache extends Iterable<Cookie> {
    /**
     * Add {@link Cookie}s to the current {@code CookieCache}
     * @param cookies to be added to the {@code CookieCache}
     */
    void addAll(Collection<Cookie> cookies);

    /**
     * Clear the {@code CookieCache}
     */
    void clear();
}
