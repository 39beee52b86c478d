/*
 * A local HTTP server answers the sign-in requests, and the system property menus.casTicketsUrl
 * points a new client at one path per case. Each signIn must fail with a MenusApiException whose
 * message starts with the expected code. Another test saves three cookies through one
 * PersistentCookieStore and reads them through a second store on the same application. Only the
 * cookie with a future expiry should come back, and only for its own host.
 */
package edu.gallavan.dining.menus.data;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import edu.gallavan.dining.menus.Application;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules sign-in rests on: the CAS answers that are not a ticket, and the kept session cookie. */
@RunWith(RobolectricTestRunner.class)
public class SignInRulesTest {
    private static void answer(HttpExchange ex, int code, String location, String body) throws IOException {
        // Reads the request to the end before replying, so each exchange is fully consumed before
        // it is closed.
        ex.getRequestBody().readAllBytes();
        if (location != null) ex.getResponseHeaders().set("Location", location);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        byte[] bytes = body.getBytes(UTF_8);
        // The exact body length is sent, so the response is not chunked.
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    @Test
    public void serviceTicketErrors() throws IOException {
        // Port 0 lets the system pick a free port; origin is built from the port actually bound.
        HttpServer cas = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        String origin = "http://127.0.0.1:" + cas.getAddress().getPort();
        cas.createContext("/", ex -> {
            switch (ex.getRequestURI().getPath()) {
                case "/rejects": answer(ex, 400, null, "Invalid credentials"); break;
                case "/down": answer(ex, 503, null, "Unavailable"); break;
                case "/nolocation": answer(ex, 201, null, "Created"); break;
                // The Location given is /grants/TGT-1. A request there does not match "/grants"
                // and falls to the default branch, whose 200 body is not a service ticket, which
                // yields INVALID_CAS_SERVICE_TICKET.
                case "/grants": answer(ex, 201, origin + "/grants/TGT-1", "Created"); break;
                default: answer(ex, 200, null, "TGT-not-a-service-ticket");
            }
        });
        cas.start();
        String saved = System.getProperty("menus.casTicketsUrl");
        try {
            // Each pair is a path and the prefix the error message must start with; the /down
            // message is expected to carry detail after the colon.
            String[][] cases = {{"/rejects", "AUTHENTICATION_FAILED"}, {"/down", "UNABLE_TO_REACH_CAS_SERVER: "},
                    {"/nolocation", "AUTHENTICATION_FAILED"}, {"/grants", "INVALID_CAS_SERVICE_TICKET"}};
            for (String[] c : cases) {
                System.setProperty("menus.casTicketsUrl", origin + c[0]);
                // A fresh client is built after the property is set for each case.
                MenusApiClient client = new MenusApiClient((Application) RuntimeEnvironment.getApplication());
                try {
                    client.signIn("student", "student-pass").blockingGet();
                    fail(c[0] + " signed in");
                } catch (RuntimeException e) {
                    // The test expects blockingGet to throw a RuntimeException whose cause is the
                    // MenusApiException.
                    assertTrue(c[0] + ": " + e.getCause(), e.getCause() instanceof MenusApiException);
                    assertTrue(c[0] + ": " + e.getCause(), e.getCause().getMessage().startsWith(c[1]));
                }
            }
        } finally {
            if (saved != null) System.setProperty("menus.casTicketsUrl", saved);
            cas.stop(0);
        }
    }

    @Test
    public void cookieStoreKeepsPersistentCookies() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        HttpUrl url = HttpUrl.get("https://dining.example/menus/");
        // Three cookies: one with Max-Age, one with no expiry (a session cookie), and one that
        // expired a second ago.
        new PersistentCookieStore(app).saveFromResponse(url, Arrays.asList(
                Cookie.parse(url, "kept=1; Max-Age=3600"),
                Cookie.parse(url, "session=2"),
                new Cookie.Builder().name("expired").value("3").domain("dining.example")
                        .expiresAt(System.currentTimeMillis() - 1000).build()));

        // A second store on the same application shows what outlived the first instance.
        PersistentCookieStore restarted = new PersistentCookieStore(app);
        List<String> names = new ArrayList<>();
        for (Cookie cookie : restarted.loadForRequest(url)) names.add(cookie.name() + "=" + cookie.value());
        assertEquals(Arrays.asList("kept=1"), names);
        // "kept" was parsed without a Domain attribute, so OkHttp makes it host-only and it does
        // not match a subdomain.
        assertTrue(restarted.loadForRequest(HttpUrl.get("https://www.dining.example/")).isEmpty());
    }
}
