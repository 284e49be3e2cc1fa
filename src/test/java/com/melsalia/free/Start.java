package com.melsalia.free;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsalia.free.ui.SipHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The start command's host (README, "Start"): boots SipHome under Robolectric with the web-service
 * stand-in running, follows the screens it opens, and prints what the screen shows. With
 * -Dphone=<international number>, that number's account is registered and stored first. Kept out
 * of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        TestHost.freshInstall();
        String phone = System.getProperty("phone");
        if (phone != null && phone.length() > 0) {
            TestHost.signIn(phone);
        }
        Activity screen = TestHost.launch(SipHome.class, null);
        while (screen.isFinishing()) {
            screen = TestHost.next(screen);
        }
        TestHost.startServices();
        TestHost.settle();
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        TestHost.shutDown();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
