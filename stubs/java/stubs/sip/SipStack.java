// Stand-in for the native SIP stack and the provider's SIP server, which can't be had here. The
// server side keeps which accounts are registered (checked against the web-service stand-in's
// accounts) and tells ProviderServer, so that conectadov5.php reports a member online. The stack
// side registers one account and places calls: a call rings, is answered or not, and ends on its
// own after callSeconds. A call to "@@@" + a member's number is on-net and answers while the
// member's account is registered; any other number goes out to the phone network, answers, and is
// charged to the account when it ends.
// Every event is posted to the main looper (under Robolectric it runs when the test idles it).
package stubs.sip;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.ws.ProviderServer;

public class SipStack {
    /** How long a call rings before it is answered or given up, in ms. */
    public static long ringMillis = 1000;
    /** How long an answered call lasts, in seconds. */
    public static int callSeconds = 3;

    public interface Listener {
        /** The account's registration finished: true when the server took it. */
        void onRegistration(boolean registered);

        /** A call ended. */
        void onCallState(Call call);
    }

    public static class Call {
        public final String callee;
        public final long start = System.currentTimeMillis();
        public boolean answered;
        /** Talk time, set when the call ends. */
        public int seconds;

        Call(String callee) {
            this.callee = callee;
        }
    }

    // The server's side
    private static final Set<String> registered = new HashSet<>();
    private static final List<String> calls = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private Runnable registration;
    private String user;

    public SipStack(Listener listener) {
        this.listener = listener;
    }

    /** Registers the account; the answer comes to the listener. */
    public void register(final String user, final String password) {
        unregister();
        registration = new Runnable() {
            @Override
            public void run() {
                registration = null;
                boolean ok = accept(user, password);
                SipStack.this.user = ok ? user : null;
                listener.onRegistration(ok);
            }
        };
        handler.post(registration);
    }

    public void unregister() {
        if (registration != null) {
            handler.removeCallbacks(registration);
            registration = null;
        }
        if (user != null) {
            drop(user);
            user = null;
        }
    }

    /** Places a call; its end comes to the listener. The server takes calls from a registered account only. */
    public void makeCall(final String callee) {
        final Call call = new Call(callee);
        synchronized (SipStack.class) {
            calls.add(callee);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                call.answered = user != null && answers(callee);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        call.seconds = call.answered ? callSeconds : 0;
                        if (call.answered && !callee.startsWith("@@@")) {
                            ProviderServer.chargeCall(user, callee, call.seconds);
                        }
                        listener.onCallState(call);
                    }
                }, call.answered ? callSeconds * 1000L : 0);
            }
        }, ringMillis);
    }

    public static synchronized boolean isRegistered(String user) {
        return registered.contains(user);
    }

    /** The callees the server was asked for, in order. */
    public static synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    public static synchronized void reset() {
        for (String user : registered) {
            ProviderServer.setOnline(user, false);
        }
        registered.clear();
        calls.clear();
    }

    private static synchronized boolean accept(String user, String password) {
        ProviderServer.Account account = ProviderServer.account(user);
        if (account == null || !account.beeNumber.equals(user) || !account.password.equals(password)) {
            return false;
        }
        registered.add(user);
        ProviderServer.setOnline(user, true);
        return true;
    }

    private static synchronized void drop(String user) {
        registered.remove(user);
        ProviderServer.setOnline(user, false);
    }

    private static synchronized boolean answers(String callee) {
        if (!callee.startsWith("@@@")) {
            return true;
        }
        ProviderServer.Account member = ProviderServer.account(callee.substring(3));
        return member != null && registered.contains(member.beeNumber);
    }
}
