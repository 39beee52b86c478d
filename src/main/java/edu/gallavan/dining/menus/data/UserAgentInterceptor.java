package edu.gallavan.dining.menus.data;

import android.os.Build;

import edu.gallavan.dining.menus.BuildConfig;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Names the app, its version and the Android version in every request's User-Agent, e.g.
 * "Menus/2.6.2 (Android 15)".
 */
public class UserAgentInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request().newBuilder()
                .header("User-Agent", "Menus/" + BuildConfig.VERSION_NAME + " (Android " + Build.VERSION.RELEASE + ")")
                .build();
        return chain.proceed(request);
    }
}
