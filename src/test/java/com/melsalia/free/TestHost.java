package com.melsalia.free;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.melsalia.free.callBack.CallBack;
import com.melsalia.free.mobile.PhoneNumberHelper;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.service.SipService;
import com.melsalia.free.webservices.WebServiceRequestConfig;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.sip.SipStack;
import stubs.ws.ProviderServer;

/**
 * The host's part in tests, which Android does on a device: it runs the services and activities
 * the app starts, and waits for background work (AsyncTasks, server calls) while the paused main
 * looper runs what they post.
 */
public final class TestHost {
    private static SipService sipService;

    private TestHost() {
    }

    /** A new install: the stand-ins start afresh and the device has an empty address book. */
    public static void freshInstall() throws InterruptedException {
        drain();
        // The app keeps these for the life of its process; each test is a new one.
        for (String field : new String[] { "context", "telManager", "prefsWrapper" }) {
            ReflectionHelpers.setStaticField(CallBack.class, field, null);
        }
        ReflectionHelpers.setStaticField(WebServiceRequestConfig.class, "db", null);
        ProviderServer.start();
        ProviderServer.reset();
        SipStack.reset();
        FakeContacts.install();
    }

    /** After a test: its server calls finish before the stand-in stops. */
    public static void shutDown() throws InterruptedException {
        drain();
        ProviderServer.stop();
    }

    /** An account on the stand-in for this number, with the preferences that mark it registered. */
    public static ProviderServer.Account signIn(String phone) {
        ProviderServer.Account account = ProviderServer.createAccount(phone);
        Application app = RuntimeEnvironment.getApplication();
        SettingsHelper.setPreference(app, "bee_number", account.beeNumber);
        SettingsHelper.setPreference(app, "bee_password", account.password);
        SettingsHelper.setPreference(app, "phone_number", phone);
        SettingsHelper.setPreference(app, "region_code", PhoneNumberHelper.getRegionCode(phone));
        return account;
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    /**
     * Lets the background work started so far finish and its results reach the main thread: the
     * server calls queued meanwhile are waited for, however slow the machine.
     */
    public static void settle() throws Exception {
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            drain();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the server calls started so far have ended (AsyncTasks run one at a time), so
     * that none spans the web-service stand-in's stop and start between tests.
     */
    public static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(30, TimeUnit.SECONDS);
    }

    /** Creates the services the app started; the SIP service also answers the app's binds. */
    public static void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (name.equals(SipService.class.getName())) {
                sipService().onStartCommand(intent, 0, 1);
            } else if (name.equals(GCMIntentService.class.getName())) {
                Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
            }
        }
    }

    /**
     * The SIP service, created on first use as a bind with BIND_AUTO_CREATE does, and answering the
     * app's binds. Call it before launching a screen whose fragments bind while it starts.
     */
    public static SipService sipService() {
        Application app = RuntimeEnvironment.getApplication();
        if (sipService == null || sipService.getApplication() != app) {
            sipService = Robolectric.buildService(SipService.class).create().get();
            Intent bind = new Intent("com.melsalia.free.service.SipService").setPackage(app.getPackageName());
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app, SipService.class), sipService.onBind(bind));
        }
        return sipService;
    }

    /** Starts an activity as the host does: one that finishes in onCreate is not resumed. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    /** Starts, as the host would, the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return launch((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
    }
}
