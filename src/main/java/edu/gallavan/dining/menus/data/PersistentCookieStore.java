/*
 * Keeps OkHttp cookies in a map keyed by cookie name and domain. The persistent ones are mirrored
 * into a private SharedPreferences file as Base64 text of Java-serialized wrappers. The
 * preferences also hold a comma-joined list of known keys, which the constructor reads to rebuild
 * the map; it drops entries that fail to decode and then prunes expired persistent cookies. OkHttp
 * calls saveFromResponse after responses and loadForRequest before requests, and both work on the
 * in-memory map.
 */
package edu.gallavan.dining.menus.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import edu.gallavan.dining.menus.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * A CookieJar whose persistent cookies are serialized into SharedPreferences, so they
 * survive between application sessions.
 */
public class PersistentCookieStore implements CookieJar {
    /**
     * Preference key whose value is the comma-separated list of cookie keys, read at construction
     * to find each stored cookie.
     */
    private final static String COOKIE_NAME_STORE = "storedCookieKeys";

    /**
     * Cookies keyed by getKeyForCookie; a ConcurrentHashMap lets clearExpired remove entries while
     * iterating over them.
     */
    private final ConcurrentHashMap<String, CookieWrapper> cookies;

    private final SharedPreferences cookiePrefs;

    private final String LOG_TAG = getClass().getCanonicalName();

    PersistentCookieStore(Context context) {
        String cookieFileKey = context.getString(R.string.cookie_file_key);
        cookiePrefs = context.getSharedPreferences(cookieFileKey, Context.MODE_PRIVATE);
        cookies = new ConcurrentHashMap<>();

        // Load any previously stored cookies into the store
        String storedCookieKeys = cookiePrefs.getString(COOKIE_NAME_STORE, null);
        if (storedCookieKeys != null) {
            String[] storedCookieNames = storedCookieKeys.split(",");

            for (String cookieKey : storedCookieNames){
                String encodedCookie = cookiePrefs.getString(cookieKey, null);
                // A listed key may have no stored value, for example a session cookie's key: the
                // list names every in-memory key, but only persistent cookies are written.
                if (encodedCookie == null) {continue;}

                // Deserialize the encoded cookie and add it to the store
                CookieWrapper decodedCookie = decodeCookie(encodedCookie);
                if (decodedCookie != null){
                    cookies.put(cookieKey, decodedCookie);
                }
            }
        }

        // Drop any expired cookies
        clearExpired();
    }

    @Override
    public void saveFromResponse(HttpUrl url,
                                 List<Cookie> newlyFetched) {
        // A new cookie with the same name and domain replaces the old one in the map, because they
        // share a key.
        for (Cookie cookie : newlyFetched) {
            String cookieKey = getKeyForCookie(cookie);
            CookieWrapper decorated = new CookieWrapper(cookie);
            cookies.put(cookieKey, decorated);
            // Logging is skipped for cookies with this name prefix.
            if(!cookie.name().startsWith("BIGipServer")) {
                Log.i(LOG_TAG, "New cookie " + cookieKey);
            }

            if (cookie.persistent()) {  // Only store cookies that have an expiration
                SharedPreferences.Editor prefsWriter = cookiePrefs.edit();
                // The list is rebuilt from every key in the map, session cookies included, and is
                // applied together with the encoded cookie.
                prefsWriter.putString(COOKIE_NAME_STORE, TextUtils.join(",", cookies.keySet()));
                prefsWriter.putString(cookieKey, encodeCookie(decorated));
                prefsWriter.apply();
            } else {
                // A stored persistent cookie of the same key is replaced, so it must not come back.
                cookiePrefs.edit().remove(cookieKey).apply();
            }
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> ret = new ArrayList<>();
        // Expired cookies are not sent. Construction drops them from the store.
        for (CookieWrapper cookie : cookies.values()) {
            // A cookie is sent only if OkHttp's matches accepts the URL's host, path and scheme,
            // and its expiry is not before the current time.
            if (cookie.cookie.matches(url) && cookie.cookie.expiresAt() >= System.currentTimeMillis()) ret.add(cookie.cookie);
        }
        return ret;
    }

    /**
     * Empties both the map and the whole preferences file, key list included, so nothing comes
     * back on the next construction.
     */
    void removeAll() {
        cookies.clear();
        SharedPreferences.Editor prefsWriter = cookiePrefs.edit();
        prefsWriter.clear();
        prefsWriter.apply();
    }

    /**
     * Reflects only the in-memory map, which after construction holds the cookies that decoded and
     * had not expired.
     */
    public boolean isEmpty() {
        return cookies.isEmpty();
    }

    /**
     * Removes persistent cookies whose expiry has passed, from the map and from preferences, and
     * then rewrites the key list from what remains; session cookies are left alone.
     */
    private void clearExpired() {
        SharedPreferences.Editor prefsWriter = cookiePrefs.edit();

        for (ConcurrentHashMap.Entry<String, CookieWrapper> entry : cookies.entrySet()) {
            String cookieKey = entry.getKey();
            Cookie cookie = entry.getValue().cookie;

            if (cookie.persistent() && cookie.expiresAt() < System.currentTimeMillis()) {
                cookies.remove(cookieKey);
                prefsWriter.remove(getKeyForCookie(cookie));
            }
        }

        prefsWriter.putString(COOKIE_NAME_STORE, TextUtils.join(",", cookies.keySet()));
        prefsWriter.apply();
    }

    /**
     * Keys combine name and domain, so a cookie named sid for domain d is stored as cookie:sid:d.
     * The same name on two domains gives two entries, and the path is not part of the key.
     */
    private String getKeyForCookie(Cookie cookie) {
        return "cookie:" + cookie.name() + ":" + cookie.domain();
    }

    /**
     * Java-serializes the wrapper, so the cookie fields pass through CookieWrapper.writeObject,
     * then Base64-encodes the bytes; an IOException is logged and yields null.
     */
    private String encodeCookie(CookieWrapper cookie) {
        ObjectOutputStream oos;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        String cookieString;
        try {
            oos = new ObjectOutputStream(outputStream);
            oos.writeObject(cookie);
            cookieString = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException in encodeCookie", e);
            cookieString = null;
        }
        return cookieString;
    }

    /**
     * Reverses encodeCookie; stream or class errors are logged and yield null, which the
     * constructor skips.
     */
    private CookieWrapper decodeCookie(String cookieStr) {
        CookieWrapper retVal;
        byte[] bytes = Base64.decode(cookieStr, Base64.DEFAULT);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
        try {
            ObjectInputStream ois = new ObjectInputStream(byteArrayInputStream);
            retVal = (CookieWrapper) ois.readObject();
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException in decodeCookie", e);
            retVal = null;
        } catch (ClassNotFoundException e) {
            Log.e(LOG_TAG, "ClassNotFoundException in decodeCookie", e);
            retVal = null;
        }
        return retVal;
    }

    /**
     * Serializable Cookie implementation wrapper
     */
    private static class CookieWrapper implements Serializable {

        /**
         * Transient because okhttp3.Cookie is not Serializable; writeObject and readObject carry
         * its fields instead.
         */
        private transient Cookie cookie;

        private CookieWrapper(Cookie cookie) {
            this.cookie = cookie;
        }

        // okhttp3.Cookie is not Serializable, so its fields are written and read one by one
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            out.writeObject(cookie.name());
            out.writeObject(cookie.value());
            // -1 marks a session cookie; readObject then leaves the expiry unset, so the rebuilt
            // cookie is again non-persistent.
            out.writeLong(cookie.persistent() ? cookie.expiresAt() : -1);
            out.writeObject(cookie.domain());
            out.writeObject(cookie.path());
            out.writeBoolean(cookie.httpOnly());
            out.writeBoolean(cookie.hostOnly());
            out.writeBoolean(cookie.secure());
        }

        /**
         * Reads the values in the order writeObject wrote them and rebuilds the cookie with
         * Cookie.Builder; the three booleans are httpOnly, hostOnly and secure, in that order.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            Cookie.Builder builder = new Cookie.Builder();
            builder.name((String) in.readObject());
            builder.value((String) in.readObject());
            long expiresAt = in.readLong();
            if (expiresAt != -1) {
                builder.expiresAt(expiresAt);
            }
            String domain = (String) in.readObject();
            builder.domain(domain);
            builder.path((String) in.readObject());
            if (in.readBoolean()) {
                builder.httpOnly();
            }
            if (in.readBoolean()) {
                // Replaces the domain set above with a host-only one, so the rebuilt cookie
                // matches only that exact host, as the original did.
                builder.hostOnlyDomain(domain);
            }
            if (in.readBoolean()) {
                builder.secure();
            }
            cookie = builder.build();
        }

        @Override
        public String toString() {
            return cookie.toString();
        }
    }
}
