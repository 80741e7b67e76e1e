package com.tellelin.android.network.rest;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.tellelin.android.TestSession;
import com.tellelin.vms.VmsServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test support: starts the server stand-in in process on ephemeral ports, lays an operator's
 * session pointing at it, and records the calls that listeners get.
 */
public abstract class StandInTestCase {

    /**
     * The access token the stand-in's data accepts
     */
    protected static final String TOKEN = "operator-token";

    protected VmsServer server;

    protected Context context;

    /**
     * A server that answers each call with an empty body, once a test lays the session on it
     */
    private HttpServer emptyServer;

    /**
     * The calls the listeners got, in order: method name, then the arguments
     */
    private final List<Object[]> calls = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        TestSession.resetSingletons();
        server = new VmsServer(0, 0, "stubs/vms/data.json");
        context = RuntimeEnvironment.getApplication();
        TestSession.layOperator(context, server.url(), TOKEN);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        if (emptyServer != null) {
            emptyServer.stop(0);
        }
    }

    /**
     * Lays the session on a server that answers each call with 200 and an empty body
     */
    protected void layServerAnsweringNothing() throws Exception {
        emptyServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        emptyServer.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        emptyServer.start();
        TestSession.layOperator(context, "http://127.0.0.1:" + emptyServer.getAddress().getPort(), TOKEN);
    }

    /**
     * @return a listener of the type that records each call it gets
     */
    protected <T> T listener(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return type.getSimpleName();
                default:
                    calls.add(new Object[]{method.getName(), args == null ? new Object[0] : args});
                    return null;
            }
        }));
    }

    /**
     * Idles the main looper until a listener gets the call, and takes it
     *
     * @return the call's arguments
     */
    protected Object[] await(String method) throws InterruptedException {
        List<Object[]> found = new ArrayList<>();
        waitFor(() -> {
            for (Iterator<Object[]> it = calls.iterator(); it.hasNext(); ) {
                Object[] call = it.next();
                if (call[0].equals(method)) {
                    it.remove();
                    found.add((Object[]) call[1]);
                    return true;
                }
            }
            return false;
        }, method);
        return found.get(0);
    }

    /**
     * @return the method names of the calls not taken yet
     */
    protected List<Object> callsLeft() {
        List<Object> names = new ArrayList<>();
        calls.forEach(call -> names.add(call[0]));
        return names;
    }

    /**
     * Idles the main looper until the condition holds, for at most 10 seconds
     */
    protected void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what + "; calls: " + callsLeft() + "; server got: " + server.received());
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    protected static String json(Object object) {
        return new Gson().toJson(object);
    }
}
