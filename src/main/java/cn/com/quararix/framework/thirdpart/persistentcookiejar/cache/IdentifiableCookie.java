/*
 * Wraps an okhttp Cookie so that equality and hashing look only at name, domain, path, secure and
 * hostOnly, ignoring value and expiry. Two cookies that differ only in value are therefore equal,
 * and hash-based collections treat them as one entry. decorateAll wraps a whole collection in
 * iteration order, and getCookie gives back the wrapped cookie.
 */
package cn.com.quararix.framework.thirdpart.persistentcookiejar.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

/**
 * Decorates a {@link Cookie} so that cookies compare equal by name, domain, path, secure and hostOnly.
 * This is useful for adding cookies into a {@link java.util.Set} or removing a cookie.
 */
class IdentifiableCookie {
    private Cookie cookie;

    static List<IdentifiableCookie> decorateAll(Collection<Cookie> cookies) {
        // The list is sized to the input and keeps its order, one wrapper per cookie, duplicates
        // included.
        List<IdentifiableCookie> identifiableCookies = new ArrayList<>(cookies.size());
        for (Cookie cookie : cookies) {
            identifiableCookies.add(new IdentifiableCookie(cookie));
        }
        return identifiableCookies;
    }

    IdentifiableCookie(Cookie cookie) {
        this.cookie = cookie;
    }

    Cookie getCookie() {
        return cookie;
    }

    @Override
    public boolean equals(Object other) {
        // Null or any other type gives false.
        if (!(other instanceof IdentifiableCookie)) return false;
        IdentifiableCookie otherCookie = (IdentifiableCookie) other;
        return otherCookie.cookie.name().equals(cookie.name()) &&
                otherCookie.cookie.domain().equals(cookie.domain()) &&
                otherCookie.cookie.path().equals(cookie.path()) &&
                otherCookie.cookie.secure() == cookie.secure() &&
                otherCookie.cookie.hostOnly() == cookie.hostOnly();
    }

    @Override
    public int hashCode() {
        // The same five fields as equals feed the hash, so equal wrappers always hash alike; each
        // boolean adds 0 when true and 1 when false.
        int hash = 17;
        hash = 31 * hash + cookie.name().hashCode();
        hash = 31 * hash + cookie.domain().hashCode();
        hash = 31 * hash + cookie.path().hashCode();
        hash = 31 * hash + (cookie.secure() ? 0 : 1);
        hash = 31 * hash + (cookie.hostOnly() ? 0 : 1);
        return hash;
    }
}
