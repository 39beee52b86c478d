// Stand-in for the OkHttp wrapper of the Firebase Performance Monitoring SDK, which needs Play
// services and a Firebase project: runs the call as it is, without tracing it.
package com.google.firebase.perf.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class FirebasePerfOkHttpClient {
    private FirebasePerfOkHttpClient() {
    }

    /** Executes the call synchronously on the calling thread and returns its response. */
    public static Response execute(Call call) throws IOException {
        return call.execute();
    }
}
