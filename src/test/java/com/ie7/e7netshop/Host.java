package com.ie7.e7netshop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import shopserver.ShopServer;

/**
 * The host's part, as Android would play it: runs the services that the app starts, idles the main looper so
 * broadcasts arrive, opens the activities that the app asks for and destroys the finished ones; the shop server
 * stand-in runs for each test.
 */
@RunWith(Host.Runner.class)
public abstract class Host {

    /** Robolectric's runner, with the Apache HTTP client taken whole from its own jar: android-all holds an older SSLSocketFactory. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // Without this the HTTP client classes would be loaded from android-all rather than
            // their own jar.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.").build();
        }
    }

    protected ShopServer server;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = ShopServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() runs the activity through create, start, resume and visible. The controller is
        // kept so idle() can destroy it once it finishes.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Runs the started services one by one, each followed by its broadcast reaching the screens. */
    protected void idle() throws Exception {
        // Idle runs first so pending broadcasts and posted work settle before finishing screens
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        for (Iterator<ActivityController<? extends Activity>> it = screens.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> controller = it.next();
            // Screens that called finish() are paused, stopped and destroyed here, as Android
            // would do, and dropped from the list.
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                it.remove();
            }
        }
        // Only one started service is taken per call, and the recursion repeats until none is
        // queued. Each service's broadcasts are delivered before the next one runs.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service != null) {
            runService(service);
            idle();
        }
    }

    protected void runService(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        IntentService service = Robolectric.buildService(cls, intent).create().get();
        // onHandleIntent is protected, so it is reached by reflection and run on the test thread,
        // not on the service's worker thread.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        // Idling afterwards delivers any broadcast the service sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the next activity of this app that was asked for, or returns null when there is none. */
    protected Activity next() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Intents without a component, such as a market link, are consumed and skipped. Only
            // screens of this app are opened.
            if (intent.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                Activity activity = open(cls, intent);
                // Idling runs the new screen's startup services before it is handed back.
                idle();
                return activity;
            }
        }
        return null;
    }

    protected void tap(View view) throws Exception {
        view.performClick();
        idle();
    }

    /** Taps the button that shows the given word, in the screen or a dialog's view. */
    protected void tap(View root, String word) throws Exception {
        tap(find(root, word));
    }

    protected void tap(Activity activity, String word) throws Exception {
        tap(activity.getWindow().getDecorView(), word);
    }

    private static Button find(View view, String word) {
        // Depth-first search in child order, so the first button whose full text matches wins.
        if (view instanceof Button && ((Button) view).getText().toString().equals(word)) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), word);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The QR scanner app's part: answers the screen's scan request with the scanned text. */
    protected void scan(Activity activity, String text) throws Exception {
        // A scan request must already be pending, which means the screen's scan button was tapped
        // first. Otherwise request is null and this throws.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The scanned text is returned under the extra key the screen reads the result from.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("la.droid.qr.result", text));
        idle();
    }

    /** The showing alert dialogs whose title or message holds the text, the newest first. */
    protected static List<AlertDialog> dialogs(String text) {
        List<AlertDialog> found = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // ProgressDialog extends AlertDialog and is excluded. Inserting at 0 reverses the
            // shown order, so the latest dialog comes first.
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() && shown(d).contains(text)) found.add(0, (AlertDialog) d);
        }
        return found;
    }

    /** The newest showing alert dialog whose title or message holds the text, or null. */
    protected static AlertDialog dialog(String text) {
        List<AlertDialog> found = dialogs(text);
        return found.isEmpty() ? null : found.get(0);
    }

    protected static String shown(Dialog d) {
        ShadowAlertDialog shadow = shadowOf((AlertDialog) d);
        // A missing title shows up as "null" in this text. Callers only test for containment.
        return shadow.getTitle() + ": " + shadow.getMessage();
    }

    protected void press(AlertDialog dialog, int button) throws Exception {
        tap(dialog.getButton(button));
    }

    /** Logs in through ActLogin and returns the screen that the login leads to once the shop has loaded. */
    protected Activity login(String user, String pwd) throws Exception {
        ActLogin login = open(ActLogin.class, new Intent());
        ((EditText) login.findViewById(R.id.edit_UserID)).setText(user);
        ((EditText) login.findViewById(R.id.edit_UserPwd)).setText(pwd);
        tap(login, "登入");
        // A login screen leads to the loading screen, and the loading screen leads on. If nothing
        // follows it, the loading screen is returned.
        Activity loading = next();
        Activity after = next();
        return after != null ? after : loading;
    }
}
