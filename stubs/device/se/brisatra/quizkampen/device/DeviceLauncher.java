/*
 * The device's stand-in: Robolectric is the device here. This launcher is not part of the app;
 * it boots Robolectric, starts the stand-in game server on loopback and plays the app from
 * standard input.
 */
package se.brisatra.quizkampen.device;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app on Robolectric as on a device and lets a person, or a piped file, play it.
 * It starts the stand-in game server (if it is in the build) on loopback, launches the app's
 * launcher activity, follows every activity that the app starts (returning results to
 * {@code onActivityResult}) and reads one command a line from standard input:
 * {@code click}, {@code type}, {@code back}, {@code idle}, {@code wait}, {@code shot},
 * {@code dump}, {@code dialog-click}, {@code tap} (a touch down and up on the view's middle, for
 * views that read touches rather than clicks), {@code permission allow|deny} (the answer to
 * the system's permission question, which {@code dump} shows while one is open), {@code click-text},
 * {@code push} and {@code notification}; it also runs the services that the app starts. Each
 * command ends with a line {@code ok} or {@code error: ...}. At the end of the input it exits the JVM.
 *
 * <p>System properties: {@code device.activity} (the activity to launch) and {@code device.server}
 * (the server class with a static {@code start(int port, String hmacSecret)}). The server listens
 * on the port of the app's {@code server_url} and checks signatures with its {@code hmac_secret}.
 * {@code device.liteUser} (alice, bob or carol) puts the lite app on the phone, logged in as that
 * player ({@link LiteAppStandIn}), for the premium app to take over.
 */
public class DeviceLauncher {

    static final String DEFAULT_ACTIVITY = "se.brisatra.quizkampen.act.login.MainActivity";
    static final String DEFAULT_SERVER = "standin.StandInServer";
    static final String R_PACKAGE = "se.brisatra.quizkampen.base";
    static final String[] BUSY_THREADS = {"OkHttp", "AsyncTask", "uil-pool"};
    static final long QUIET_MS = 1500;
    static final long IDLE_DEADLINE_MS = 15000;

    /**
     * Starts the server, runs the session in Robolectric and exits the JVM.
     *
     * @param args not used
     */
    public static void main(String[] args) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            if (failure.getException() instanceof IllegalStateException) {
                System.out.println("error: " + failure.getMessage());
            } else {
                System.out.println("error: the session stopped: " + failure.getTrace());
            }
        }
        if (sServer != null) {
            call(sServer, "stop");
        }
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static Object sServer;
    private static final java.util.Map<String, Long> sPlayers = new java.util.HashMap<String, Long>();

    /**
     * Starts the stand-in server named by {@code device.server} where the app looks for its
     * server, or says that there is none.
     */
    private static void startServer(Application app) {
        String name = System.getProperty("device.server", DEFAULT_SERVER);
        String url = app.getString(app.getResources().getIdentifier("server_url", "string", app.getPackageName()));
        int port = android.net.Uri.parse(url).getPort();
        String secret = app.getString(app.getResources().getIdentifier("hmac_secret", "string", app.getPackageName()));
        Class<?> type;
        try {
            type = Class.forName(name);
        } catch (ClassNotFoundException e) {
            System.out.println("server: " + name + " is not in the build; no server is running");
            return;
        }
        try {
            sServer = type.getMethod("start", int.class, String.class).invoke(null, port, secret);
            System.out.println("server: " + call(sServer, "url"));
            seed(type);
            String liteUser = System.getProperty("device.liteUser");
            if (liteUser != null && sPlayers.containsKey(liteUser)) {
                long id = sPlayers.get(liteUser);
                LiteAppStandIn.install(app, id, (String) type.getMethod("openSession", long.class).invoke(sServer, id),
                        android.net.Uri.parse(url).getHost());
            }
        } catch (Exception e) {
            System.out.println("server: could not start " + name + " on port " + port + ": " + e);
        }
    }

    /**
     * Gives the server players to try the app with (password "secret"): alice, who plays a game
     * against the bot, bob, who has invited alice to a game and given up another (bob's Facebook
     * account is the Facebook stand-in's friend "bob"), and carol, who plays a game with lifelines
     * against the bot.
     */
    private static void seed(Class<?> type) throws Exception {
        Method addUser = type.getMethod("addUser", String.class, String.class, String.class, String.class);
        Method startGame = type.getMethod("startGame", long.class, long.class, int.class, boolean.class);
        long alice = (Long) addUser.invoke(sServer, "alice", "alice@example.org", "secret", null);
        long bob = (Long) addUser.invoke(sServer, "bob", "bob@example.org", "secret",
                com.facebook.login.LoginManager.accountId("bob"));
        startGame.invoke(sServer, alice, call(sServer, "botId"), 0, true);
        startGame.invoke(sServer, bob, alice, 0, false);
        long givenUp = (Long) startGame.invoke(sServer, bob, alice, 0, true);
        type.getMethod("giveUp", long.class, long.class).invoke(sServer, givenUp, bob);
        long carol = (Long) addUser.invoke(sServer, "carol", "carol@example.org", "secret", null);
        startGame.invoke(sServer, carol, call(sServer, "botId"), 1, true);
        sPlayers.put("alice", alice);
        sPlayers.put("bob", bob);
        sPlayers.put("carol", carol);
        System.out.println("server: players alice, bob and carol, password \"secret\"");
    }

    /** Calls a public no-argument method of an object that may be of a hidden class. */
    private static Object call(Object target, String method) {
        try {
            Method m = target.getClass().getMethod(method);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (Exception e) {
            System.out.println("server: " + method + "() failed: " + e);
            return null;
        }
    }

    /** One activity on the back stack, with the intent and request code that started it. */
    static class Screen {
        final ActivityController<? extends Activity> mController;
        final Intent mIntent;
        final int mRequestCode;
        boolean mResumed = true;
        boolean mStopped;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            mController = controller;
            mIntent = intent;
            mRequestCode = requestCode;
        }

        Activity activity() {
            return mController.get();
        }

        void pause() {
            if (mResumed) {
                mController.pause();
                mResumed = false;
            }
        }

        void stop() {
            pause();
            if (!mStopped) {
                mController.stop();
                mStopped = true;
            }
        }

        void destroy() {
            stop();
            mController.destroy();
        }

        /** Brings the screen back on top, with the result of the request it made, if any (not null). */
        void comeBack(Intent request, int resultCode, Intent data) {
            mController.restart();
            if (request != null) {
                shadowOf(activity()).receiveResult(request, resultCode, data);
            }
            mController.resume();
            mResumed = true;
            mStopped = false;
        }
    }

    /** The interactive session: its single test is the whole run of the app. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(shadows = ShadowRealViewAnimator.class)
    public static class Session {
        private final List<Screen> mStack = new ArrayList<Screen>();
        private Application mApp;
        private int mStartId;

        /** Launches the activity and runs the commands until the end of the input. */
        @Test
        public void play() throws Exception {
            mApp = RuntimeEnvironment.getApplication();
            installShareApp(mApp);
            installPicturesApp(mApp);
            startServer(mApp);
            String name = System.getProperty("device.activity", DEFAULT_ACTIVITY);
            launch(new Intent(Intent.ACTION_MAIN).setClassName(mApp, name), -1);
            if (mStack.isEmpty()) {
                throw new IllegalStateException("no activity to show");
            }
            follow();
            System.out.println("ok");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            boolean echo = System.console() == null;
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (echo) {
                    System.out.println("$ " + line);
                }
                try {
                    run(line);
                    System.out.println("ok");
                } catch (Throwable e) {
                    System.out.println("error: " + e);
                    if (!(e instanceof IllegalArgumentException)) {
                        e.printStackTrace(System.out);
                    }
                }
                System.out.flush();
                if (mStack.isEmpty()) {
                    System.out.println("the app has closed");
                    return;
                }
            }
        }

        /** Runs one command line. */
        private void run(String line) throws Exception {
            String[] words = line.split("\\s+", 3);
            String command = words[0];
            String arg = words.length > 1 ? words[1] : null;
            String rest = words.length > 2 ? words[2] : null;
            if (command.equals("click") || command.equals("dialog-click")) {
                boolean dialogOnly = command.equals("dialog-click");
                click(find(need(arg), rest == null ? 0 : Integer.parseInt(rest), dialogOnly));
            } else if (command.equals("click-text")) {
                click(findText(need(arg) + (rest == null ? "" : " " + rest)));
            } else if (command.equals("type")) {
                View view = find(need(arg), 0, false);
                if (!(view instanceof TextView)) {
                    throw new IllegalArgumentException(arg + " is not a TextView");
                }
                view.requestFocus();
                ((TextView) view).setText(rest == null ? "" : rest);
            } else if (command.equals("back")) {
                Dialog dialog = topDialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    top().activity().onBackPressed();
                }
            } else if (command.equals("idle")) {
                idle();
                return;
            } else if (command.equals("wait")) {
                shadowOf(Looper.getMainLooper()).idleFor(Long.parseLong(need(arg)), TimeUnit.MILLISECONDS);
            } else if (command.equals("shot")) {
                shot(new File(need(arg)));
            } else if (command.equals("dump")) {
                dump();
            } else if (command.equals("tap")) {
                tap(find(need(arg), rest == null ? 0 : Integer.parseInt(rest), false));
            } else if (command.equals("permission")) {
                answerPermissions("allow".equals(need(arg)));
            } else if (command.equals("server")) {
                printServerAnswer(call(sServer, need(arg)));
            } else if (command.equals("push")) {
                push(line.substring(command.length()).trim());
            } else if (command.equals("notification")) {
                openNotification(arg == null ? 0 : Integer.parseInt(arg));
            } else {
                throw new IllegalArgumentException("unknown command " + command
                        + " (click, click-text, dialog-click, tap, type, back, idle, wait, shot, dump, permission, server, push, notification)");
            }
            shadowOf(Looper.getMainLooper()).idle();
            follow();
        }

        /** Prints what a server method gave: a value, or each public field of a record. */
        private static void printServerAnswer(Object result) throws IllegalAccessException {
            if (result == null || result instanceof String || result instanceof Number || result instanceof Boolean) {
                System.out.println("server: " + result);
                return;
            }
            for (java.lang.reflect.Field field : result.getClass().getFields()) {
                System.out.println("server: " + field.getName() + " = " + field.get(result));
            }
        }

        private static String need(String arg) {
            if (arg == null) {
                throw new IllegalArgumentException("the command needs an argument");
            }
            return arg;
        }

        private Screen top() {
            return mStack.get(mStack.size() - 1);
        }

        /** Starts an activity of the app on top of the stack. */
        private void launch(Intent intent, int requestCode) {
            ComponentName component = intent.getComponent();
            if (component == null) {
                ResolveInfo info = mApp.getPackageManager().resolveActivity(intent, 0);
                if (info != null && info.activityInfo != null) {
                    component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                }
            }
            if (component == null) {
                System.out.println("started outside the app (ignored): " + intent);
                return;
            }
            if (!component.getPackageName().equals(mApp.getPackageName())) {
                System.out.println("started outside the app: " + intent + " " + intent.getExtras());
                if (component.getPackageName().equals(PICTURES_PACKAGE) && requestCode >= 0 && !mStack.isEmpty()) {
                    pickPicture(intent);
                }
                return;
            }
            Class<? extends Activity> type;
            try {
                type = Class.forName(component.getClassName(), true, Session.class.getClassLoader())
                        .asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("error: " + component.getClassName() + " is not in the build");
                return;
            }
            int flags = intent.getFlags();
            for (int i = 0; i < mStack.size(); i++) {
                Screen screen = mStack.get(i);
                boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                        && screen.activity().getClass() == type;
                if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 || clearTop) {
                    for (int j = i; j < mStack.size(); j++) {
                        mStack.get(j).activity().finish();
                    }
                    break;
                }
            }
            Screen previous = mStack.isEmpty() ? null : top();
            if (previous != null) {
                previous.pause();
            }
            ActivityController<? extends Activity> controller;
            try {
                controller = Robolectric.buildActivity(type, intent).setup();
            } catch (RuntimeException e) {
                if (previous != null) {
                    previous.mController.resume();
                    previous.mResumed = true;
                }
                throw e;
            }
            mStack.add(new Screen(controller, intent, requestCode));
            if (previous != null) {
                previous.stop();
            }
            System.out.println("activity: " + type.getName());
        }

        /**
         * A push message to the app, as Play services delivers it: an intent with the action
         * com.google.android.c2dm.intent.RECEIVE to the app's service, the pairs (key=value, a
         * value running on to the next key) as its extras.
         */
        private void push(String pairs) {
            Intent intent = new Intent(com.google.android.gms.gcm.GcmListenerService.ACTION_RECEIVE).setPackage(mApp.getPackageName());
            intent.putExtra("from", "device");
            String key = null;
            StringBuilder value = new StringBuilder();
            for (String word : (pairs + " end=").split(" ")) {
                int eq = word.indexOf('=');
                if (eq > 0) {
                    if (key != null) {
                        intent.putExtra(key, value.toString());
                    }
                    key = word.substring(0, eq);
                    value = new StringBuilder(word.substring(eq + 1));
                } else if (key != null) {
                    value.append(' ').append(word);
                } else {
                    throw new IllegalArgumentException("push key=value ...");
                }
            }
            mApp.startService(intent);
        }

        /** Prints the index-th notification shown and taps it. */
        private void openNotification(int index) throws Exception {
            List<Notification> all = shadowOf((NotificationManager) mApp.getSystemService(Application.NOTIFICATION_SERVICE))
                    .getAllNotifications();
            if (all.size() <= index) {
                throw new IllegalArgumentException("no notification " + index + " (" + all.size() + " shown)");
            }
            Notification notification = all.get(index);
            System.out.println("notification \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "\": \""
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
            notification.contentIntent.send();
        }

        /** Runs the services that the app started, each command on a new or the running service. */
        private boolean runServices() {
            boolean ran = false;
            Intent intent;
            while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
                ComponentName component = intent.getComponent();
                if (component == null) {
                    ResolveInfo info = mApp.getPackageManager().resolveService(intent, 0);
                    component = info == null || info.serviceInfo == null ? null
                            : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
                }
                if (component == null) {
                    System.out.println("service outside the app (ignored): " + intent);
                    continue;
                }
                try {
                    Class<? extends Service> type = Class.forName(component.getClassName(), true,
                            Session.class.getClassLoader()).asSubclass(Service.class);
                    Robolectric.buildService(type, intent).create().startCommand(0, ++mStartId);
                    System.out.println("service: " + type.getName());
                    ran = true;
                } catch (ClassNotFoundException e) {
                    System.out.println("error: " + component.getClassName() + " is not in the build");
                }
            }
            return ran;
        }

        /** Starts the activities that the app asked for and closes those that finished. */
        private void follow() {
            for (int round = 0; round < 20 && !mStack.isEmpty(); round++) {
                List<ShadowActivity.IntentForResult> started = new ArrayList<ShadowActivity.IntentForResult>();
                ShadowActivity.IntentForResult next;
                while ((next = shadowOf(mApp).getNextStartedActivityForResult()) != null) {
                    shadowOf(mApp).getNextStartedActivity();
                    started.add(0, next);
                }
                for (ShadowActivity.IntentForResult start : started) {
                    launch(start.intent, start.requestCode);
                }
                boolean changed = !started.isEmpty() | runServices();
                for (int i = mStack.size() - 1; i >= 0; i--) {
                    Screen screen = mStack.get(i);
                    if (!screen.activity().isFinishing()) {
                        continue;
                    }
                    changed = true;
                    boolean wasTop = i == mStack.size() - 1;
                    int resultCode = shadowOf(screen.activity()).getResultCode();
                    Intent data = shadowOf(screen.activity()).getResultIntent();
                    screen.destroy();
                    mStack.remove(i);
                    System.out.println("finished: " + screen.activity().getClass().getName());
                    if (wasTop && !mStack.isEmpty()) {
                        Screen back = top();
                        back.comeBack(screen.mRequestCode >= 0 ? screen.mIntent : null, resultCode, data);
                        System.out.println("activity: " + back.activity().getClass().getName());
                    }
                }
                if (!changed) {
                    return;
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        /**
         * Runs the main looper until nothing is due on it and no network thread has worked for
         * {@link #QUIET_MS}, or until {@link #IDLE_DEADLINE_MS} has passed.
         */
        private void idle() throws InterruptedException {
            long deadline = System.currentTimeMillis() + IDLE_DEADLINE_MS;
            long quietSince = -1;
            while (!mStack.isEmpty()) {
                shadowOf(Looper.getMainLooper()).idle();
                follow();
                long now = System.currentTimeMillis();
                if (!shadowOf(Looper.getMainLooper()).isIdle() || networkBusy()) {
                    quietSince = -1;
                } else if (quietSince < 0) {
                    quietSince = now;
                } else if (now - quietSince >= QUIET_MS) {
                    return;
                }
                if (now > deadline) {
                    System.out.println("idle: still busy after " + IDLE_DEADLINE_MS / 1000 + " s");
                    return;
                }
                Thread.sleep(50);
            }
        }

        /** Whether a thread of the network or background libraries is at work. */
        private static boolean networkBusy() {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                Thread.State state = thread.getState();
                if (state != Thread.State.RUNNABLE && state != Thread.State.BLOCKED) {
                    continue;
                }
                for (String prefix : BUSY_THREADS) {
                    if (thread.getName().startsWith(prefix)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /** The last dialog that is still showing, or null. */
        private Dialog topDialog() {
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (int i = dialogs.size() - 1; i >= 0; i--) {
                if (dialogs.get(i).isShowing() && onTop(dialogs.get(i))) {
                    return dialogs.get(i);
                }
            }
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != null && latest.isShowing() && onTop(latest) ? latest : null;
        }

        /** False for a dialog of an activity that another one covers, as on a phone. */
        private boolean onTop(Dialog dialog) {
            android.content.Context owner = dialog.getContext();
            while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity)) {
                owner = ((android.content.ContextWrapper) owner).getBaseContext();
            }
            return !(owner instanceof Activity) || mStack.isEmpty() || owner == top().activity();
        }

        /** The content of the popup window that is showing, or null. */
        private View topPopup() {
            android.widget.PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
            return popup != null && popup.isShowing() ? popup.getContentView() : null;
        }

        /** The resource id of an id name: the manifest package, the R package, then android. */
        private int idOf(String name) {
            Resources res = mApp.getResources();
            if (name.startsWith("android:")) {
                return res.getIdentifier(name.substring(8), "id", "android");
            }
            int id = res.getIdentifier(name, "id", mApp.getPackageName());
            if (id == 0) {
                id = res.getIdentifier(name, "id", R_PACKAGE);
            }
            if (id == 0) {
                try {
                    id = Class.forName(R_PACKAGE + ".R$id").getField(name).getInt(null);
                } catch (Exception e) {
                    id = 0;
                }
            }
            if (id == 0) {
                id = res.getIdentifier(name, "id", "android");
            }
            if (id == 0) {
                throw new IllegalArgumentException("no id named " + name);
            }
            return id;
        }

        /** The id name of a view for the dump, or null. */
        private String nameOf(View view) {
            if (view.getId() == View.NO_ID) {
                return null;
            }
            try {
                Resources res = mApp.getResources();
                String entry = res.getResourceEntryName(view.getId());
                return "android".equals(res.getResourcePackageName(view.getId())) ? "android:" + entry : entry;
            } catch (Resources.NotFoundException e) {
                return null;
            }
        }

        /** The index-th shown view with the id, in the showing dialog first, then a popup window, then the activity. */
        private View find(String name, int index, boolean dialogOnly) {
            int id = idOf(name);
            List<View> found = new ArrayList<View>();
            Dialog dialog = topDialog();
            if (dialog != null) {
                collect(dialog.getWindow().getDecorView(), id, found);
            }
            if (!dialogOnly && topPopup() != null) {
                collect(topPopup(), id, found);
            }
            if (!dialogOnly) {
                collect(top().activity().getWindow().getDecorView(), id, found);
            }
            if (found.size() <= index) {
                throw new IllegalArgumentException("no shown view " + name
                        + (index > 0 ? " number " + index : "") + (dialogOnly ? " in a dialog" : ""));
            }
            return found.get(index);
        }

        /**
         * The first shown TextView with the text (its surrounding spaces aside), in the showing
         * dialog first (views without an id).
         */
        private View findText(String text) {
            List<View> found = new ArrayList<View>();
            Dialog dialog = topDialog();
            if (dialog != null) {
                collectText(dialog.getWindow().getDecorView(), text, found);
            }
            collectText(top().activity().getWindow().getDecorView(), text, found);
            if (found.isEmpty()) {
                throw new IllegalArgumentException("no shown text \"" + text + "\"");
            }
            return found.get(0);
        }

        private static void collectText(View view, String text, List<View> found) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
                found.add(view);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    collectText(((ViewGroup) view).getChildAt(i), text, found);
                }
            }
        }

        private static void collect(View view, int id, List<View> found) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view.getId() == id) {
                found.add(view);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    collect(group.getChildAt(i), id, found);
                }
            }
        }

        /** Clicks the view, or the nearest clickable parent, or the list item that holds it. */
        private static void click(View target) {
            View view = target;
            while (view != null) {
                if (view.isClickable() || view.hasOnClickListeners()) {
                    view.performClick();
                    return;
                }
                ViewParent parent = view.getParent();
                if (parent instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) parent;
                    int position = list.getPositionForView(view);
                    list.performItemClick(view, position, list.getItemIdAtPosition(position));
                    return;
                }
                view = parent instanceof View ? (View) parent : null;
            }
            target.performClick();
        }

        /** A finger's short touch on the middle of the view. */
        private static void tap(View view) {
            long now = android.os.SystemClock.uptimeMillis();
            float x = view.getWidth() / 2f;
            float y = view.getHeight() / 2f;
            android.view.MotionEvent down = android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
            android.view.MotionEvent up = android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0);
            view.dispatchTouchEvent(down);
            view.dispatchTouchEvent(up);
            down.recycle();
            up.recycle();
        }

        private ShadowActivity.PermissionsRequest mAnsweredRequest;

        /**
         * Answers the top activity's open permission question as the system's dialog does: the
         * permissions are granted or not, and the activity gets the result.
         */
        private void answerPermissions(boolean allow) {
            Activity activity = top().activity();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request == null || request == mAnsweredRequest) {
                throw new IllegalArgumentException("no permission question is open");
            }
            mAnsweredRequest = request;
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = allow ? android.content.pm.PackageManager.PERMISSION_GRANTED
                        : android.content.pm.PackageManager.PERMISSION_DENIED;
            }
            if (allow) {
                shadowOf(mApp).grantPermissions(request.requestedPermissions);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }

        /** Prints the activity, its shown views, the showing popup window and dialog and the latest toast. */
        private void dump() {
            Activity activity = top().activity();
            System.out.println("activity " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
            print(activity.getWindow().getDecorView(), 1);
            if (topPopup() != null) {
                System.out.println("popup window");
                print(topPopup(), 1);
            }
            Dialog dialog = topDialog();
            if (dialog != null) {
                System.out.println("dialog " + dialog.getClass().getName());
                print(dialog.getWindow().getDecorView(), 1);
            }
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != mAnsweredRequest) {
                System.out.println("permission question " + java.util.Arrays.toString(request.requestedPermissions)
                        + " (permission allow|deny)");
            }
            Toast toast = ShadowToast.getLatestToast();
            if (toast != null) {
                System.out.println("toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
            }
        }

        private void print(View view, int depth) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < depth; i++) {
                line.append("  ");
            }
            line.append(view.getClass().getSimpleName());
            String name = nameOf(view);
            if (name != null) {
                line.append(" #").append(name);
            }
            if (view instanceof TextView) {
                line.append(" \"").append(((TextView) view).getText()).append('"');
            }
            if (view instanceof Checkable && ((Checkable) view).isChecked()) {
                line.append(" [checked]");
            }
            if (!view.isEnabled()) {
                line.append(" [disabled]");
            }
            System.out.println(line);
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    print(group.getChildAt(i), depth + 1);
                }
            }
        }

        /** Draws the activity's window, a showing popup window and a showing dialog over it, into a PNG file. */
        private void shot(File file) throws Exception {
            DisplayMetrics metrics = mApp.getResources().getDisplayMetrics();
            View decor = top().activity().getWindow().getDecorView();
            layOut(decor, metrics.widthPixels, metrics.heightPixels, View.MeasureSpec.EXACTLY);
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            decor.draw(canvas);
            View popup = topPopup();
            if (popup != null) {
                layOut(popup, bitmap.getWidth(), bitmap.getHeight(), View.MeasureSpec.EXACTLY);
                canvas.save();
                canvas.translate(0, bitmap.getHeight() - popup.getHeight());
                popup.draw(canvas);
                canvas.restore();
            }
            Dialog dialog = topDialog();
            if (dialog != null) {
                View window = dialog.getWindow().getDecorView();
                layOut(window, bitmap.getWidth(), bitmap.getHeight(), View.MeasureSpec.AT_MOST);
                canvas.drawARGB(0x99, 0, 0, 0);
                canvas.save();
                canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f,
                        (bitmap.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            OutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            System.out.println("shot: " + file.getAbsolutePath() + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }

        /** Measures and lays out a window's view when the looper has not done it yet. */
        private static void layOut(View view, int width, int height, int mode) {
            if (view.getWidth() > 0 && view.getHeight() > 0 && !view.isLayoutRequested()) {
                return;
            }
            view.measure(View.MeasureSpec.makeMeasureSpec(width, mode),
                    View.MeasureSpec.makeMeasureSpec(height, mode));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }

        /**
         * The "Pictures" app's answer to a request for a picture: the top activity is stopped
         * while it shows and gets RESULT_OK with the file Uri of its picture, as on a phone.
         */
        private void pickPicture(Intent intent) {
            Screen screen = top();
            screen.stop();
            System.out.println("Pictures: picked " + sPicture);
            screen.comeBack(intent, Activity.RESULT_OK, new Intent().setData(sPicture));
        }
    }

    /**
     * Gives the phone one other app, "Share", that takes a shared picture (as a phone's mail or
     * messaging apps do), so that the app's brag screen has something to offer; it runs nowhere.
     */
    private static void installShareApp(Application app) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.share";
        info.activityInfo.name = "com.example.share.ShareActivity";
        info.nonLocalizedLabel = "Share";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), info);
    }

    static final String PICTURES_PACKAGE = "com.example.pictures";
    private static android.net.Uri sPicture;

    /**
     * Gives the phone a picture-picking app, "Pictures", that holds one small picture (a JPEG
     * file that it draws here) and answers a request for an image (GET_CONTENT, image/*) with it.
     */
    private static void installPicturesApp(Application app) throws java.io.IOException {
        File file = File.createTempFile("picture", ".jpg");
        file.deleteOnExit();
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xff2266cc);
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(0xffffcc00);
        canvas.drawRect(0, 32, 120, 48, paint);
        canvas.drawRect(36, 0, 52, 80, paint);
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        sPicture = android.net.Uri.fromFile(file);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = PICTURES_PACKAGE;
        info.activityInfo.name = PICTURES_PACKAGE + ".PickActivity";
        info.nonLocalizedLabel = "Pictures";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), info);
    }
}
