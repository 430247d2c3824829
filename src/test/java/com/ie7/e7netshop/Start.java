/*
 * Walks the app's screens by hand. start() opens the activity named by the package's launch intent
 * and prints it. With an account property set, it also fills the login form, taps the login button
 * and prints each activity started afterwards. print(Activity) dumps the window's view tree, then
 * only the dialogs and toasts that are new since earlier calls, using the printed set and the
 * toasts count kept across screens.
 */
package com.ie7.e7netshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (README): opens the manifest's launcher activity under Robolectric with the shop server stand-in
 * running and prints what each screen shows; given -Daccount and -Dpassword it logs in and goes on to the
 * main menu. It asserts nothing, and the test command does not run it.
 */
public class Start extends Host {

    /**
     * Set.add returns false for a dialog printed before, so a dialog still showing on a later
     * screen prints only once.
     */
    private final Set<Dialog> printed = new HashSet<>();
    /**
     * Toast count at the last print. A larger count means at least one new toast, but only the
     * latest is printed.
     */
    private int toasts;

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ie7.e7netshop");
        // asSubclass throws ClassCastException if the manifest's launcher class is not an
        // Activity.
        Activity screen = open(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        print(screen);
        String account = System.getProperty("account"), password = System.getProperty("password");
        if (account == null) return;
        ((EditText) screen.findViewById(R.id.edit_UserID)).setText(account);
        ((EditText) screen.findViewById(R.id.edit_UserPwd)).setText(password);
        tap(screen, "登入");
        print(screen);
        for (Activity next; (next = next()) != null; ) print(next);
    }

    private void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // ProgressDialog extends AlertDialog, so it is excluded explicitly. Dismissed dialogs
            // are skipped because they no longer show.
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() && printed.add(d)) System.out.println("  dialog " + shown(d));
        }
        if (ShadowToast.shownToastCount() > toasts) System.out.println("  toast " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
    }

    /**
     * Button and EditText are TextView subclasses, so they are tested first to get their own
     * marks. An AdapterView lists its adapter's items by toString instead of its children, and one
     * without an adapter falls through to the ViewGroup branch.
     */
    private static void print(View view) {
        if (view instanceof Button) System.out.println("  [" + ((Button) view).getText() + "]");
        else if (view instanceof EditText) System.out.println("  <" + ((EditText) view).getText() + ">");
        else if (view instanceof TextView) System.out.println("  " + ((TextView) view).getText());
        else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            for (int i = 0; i < ((AdapterView<?>) view).getAdapter().getCount(); i++) System.out.println("  - " + ((AdapterView<?>) view).getAdapter().getItem(i));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
