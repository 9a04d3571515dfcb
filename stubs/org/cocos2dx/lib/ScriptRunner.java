/*
 * Stand-in for the Cocos2d-x engine's script side (the game's JS is not part of this project).
 * It starts AppActivity under Robolectric as Android would, then runs bridge calls read one a
 * line from standard input or from the file named as the first argument (with -Ddeeplink=<uri>
 * the app is launched by that link, as Android would; with -Dinstaller=<package> the package
 * manager records that installer for the app first), the way the scripts make them with
 * jsb.reflection.callStaticMethod, and the way the game's SDK core calls its modules:
 *   NativeBridge.getSystemModel()                a class of org.cocos2dx.javascript or a full name,
 *   AdMob.init('{"reward":"unit-1"}', 'Ads')     a static method, literal arguments
 *   com.caltanix.sdk.caffeine.CGCaffeine.getInstance().onUserLogin('fp-1')   a method of getInstance()
 *   wait 2                                       lets 2 seconds pass for the app
 *   click positive|negative|neutral              presses that button of the dialog on screen
 *   home                                         the user leaves the app (paused and stopped)
 *   tap                                          the user taps the newest notification
 * It prints "> line" for each line, "< value" for a returned value, "! exception" when a call
 * throws; the engine bridge prints "js: code". After each line the main looper runs until idle,
 * and each notification newly posted is printed: "notification id: title | text".
 */
package org.cocos2dx.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import device.Device;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ScriptRunner {

    private static final Pattern CALL = Pattern.compile("([\\w.$]+?)(\\.getInstance\\(\\))?\\.(\\w+)\\((.*)\\)\\s*;?");
    private static final Set<Notification> printed = Collections.newSetFromMap(new IdentityHashMap<>());
    private static ActivityController<AppActivity> controller;
    private static Notification newest;
    private static boolean away;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        if (args.length > 0) {
            System.setProperty("scriptrunner.input", args[0]);
        }
        Result result = JUnitCore.runClasses(ScriptRunner.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ShadowAlarmManager.setAutoSchedule(true);
        Device.setUp();
        String installer = System.getProperty("installer");
        if (installer != null) {
            Application app = RuntimeEnvironment.getApplication();
            app.getPackageManager().setInstallerPackageName(app.getPackageName(), installer);
        }
        String link = System.getProperty("deeplink");
        controller = Robolectric.buildActivity(AppActivity.class, link == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        idle();
        String path = System.getProperty("scriptrunner.input");
        BufferedReader in = new BufferedReader(path == null ? new InputStreamReader(System.in) : new FileReader(path));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("//")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                execute(line);
            } catch (InvocationTargetException e) {
                System.out.println("! " + e.getCause());
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            idle();
            printNotifications();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void execute(String line) throws Exception {
        String[] words = line.split("\\s+");
        if (words[0].equals("wait") && words.length == 2) {
            long end = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
            while (System.currentTimeMillis() < end) {
                long step = Math.min(100, end - System.currentTimeMillis());
                Thread.sleep(Math.max(step, 0));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(step, 0)));
            }
        } else if (words[0].equals("click") && words.length == 2) {
            click(words[1]);
        } else if (line.equals("home")) {
            controller.pause().stop();
            away = true;
        } else if (line.equals("tap")) {
            tap();
        } else {
            call(line);
        }
    }

    private static void click(String which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            throw new IllegalStateException("no dialog on screen");
        }
        int id = which.equals("positive") ? DialogInterface.BUTTON_POSITIVE
                : which.equals("negative") ? DialogInterface.BUTTON_NEGATIVE
                : which.equals("neutral") ? DialogInterface.BUTTON_NEUTRAL : 0;
        Button button;
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            button = ((androidx.appcompat.app.AlertDialog) dialog).getButton(id);
        } else if (dialog instanceof android.app.AlertDialog) {
            button = ((android.app.AlertDialog) dialog).getButton(id);
        } else {
            throw new IllegalStateException("the dialog on screen has no buttons");
        }
        if (button == null || button.getVisibility() != Button.VISIBLE) {
            throw new IllegalStateException("the dialog has no " + which + " button");
        }
        button.performClick();
    }

    /**
     * Sends the newest notification's content intent as Android does, then starts each activity of
     * the app that this asks for; the app's launcher brings the running AppActivity back.
     */
    private static void tap() throws Exception {
        if (newest == null) {
            throw new IllegalStateException("no notification posted");
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearNextStartedActivities();
        newest.contentIntent.send();
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; idle()) {
            ComponentName component = intent.getComponent();
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                continue;
            }
            if (!component.getClassName().equals(AppActivity.class.getName())) {
                Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup();
            } else if (away) {
                controller.restart().resume();
                away = false;
            }
        }
    }

    private static void printNotifications() {
        Application app = RuntimeEnvironment.getApplication();
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification notification = posted.getNotification();
            if (printed.add(notification)) {
                newest = notification;
                List<CharSequence> texts = new ArrayList<>();
                if (notification.contentView == null) {
                    texts.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
                    texts.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                } else {
                    addTexts(notification.contentView.apply(app, new FrameLayout(app)), texts);
                }
                System.out.println("notification " + posted.getId() + ": " + TextUtils.join(" | ", texts));
            }
        }
    }

    private static void addTexts(View view, List<CharSequence> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            addTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static void call(String line) throws Exception {
        Matcher m = CALL.matcher(line);
        if (!m.matches()) {
            throw new IllegalArgumentException("not a call: " + line);
        }
        // Where jsb.reflection.callStaticMethod takes a slash-separated class path, here a dotted
        // name is tried under org.cocos2dx.javascript first, so NativeBridge resolves to
        // org.cocos2dx.javascript.NativeBridge. Only when no such class exists is the name taken
        // as a full one.
        Class<?> clazz;
        try {
            clazz = Class.forName("org.cocos2dx.javascript." + m.group(1));
        } catch (ClassNotFoundException e) {
            clazz = Class.forName(m.group(1));
        }
        Object target = m.group(2) == null ? null : clazz.getMethod("getInstance").invoke(null);
        List<Object> args = parseArguments(m.group(4));
        // jsb.reflection.callStaticMethod fixes the method by a JNI signature. Here the method
        // taken is the first public one that has the name, is static exactly when no getInstance()
        // is given, and has parameter types that convert can map the arguments to. So an overload
        // is chosen only by the argument count and the types of the literals.
        for (Method method : clazz.getMethods()) {
            Object[] values = method.getName().equals(m.group(3)) && Modifier.isStatic(method.getModifiers()) == (target == null)
                    ? convert(args, method.getParameterTypes()) : null;
            if (values != null) {
                Object result = method.invoke(target, values);
                if (method.getReturnType() != void.class) {
                    System.out.println("< " + result);
                }
                return;
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + m.group(3) + " with " + args.size() + " arguments");
    }

    /** Quoted strings stay strings; true, false, null and numbers become their values. */
    private static List<Object> parseArguments(String text) {
        List<Object> args = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == ' ' || c == ',') {
                i++;
            } else if (c == '\'' || c == '"') {
                StringBuilder value = new StringBuilder();
                for (i++; text.charAt(i) != c; i++) {
                    if (text.charAt(i) == '\\') {
                        i++;
                        char e = text.charAt(i);
                        value.append(e == 'n' ? '\n' : e == 't' ? '\t' : e);
                    } else {
                        value.append(text.charAt(i));
                    }
                }
                i++;
                args.add(value.toString());
            } else {
                int end = text.indexOf(',', i);
                String token = text.substring(i, end < 0 ? text.length() : end).trim();
                i = end < 0 ? text.length() : end;
                args.add(token.equals("true") || token.equals("false") ? (Object) Boolean.valueOf(token)
                        : token.equals("null") ? null
                        : token.contains(".") ? (Object) Double.valueOf(token) : (Object) Long.valueOf(token));
            }
        }
        return args;
    }

    /**
     * Returns null when the count differs or any argument fits no parameter, which sends call on
     * to the next method. Unlike jsb, where the signature letter sets the type, literals parsed as
     * Long or Double are narrowed to the parameter's number type: 3 reaches an int as 3 and a
     * double as 3.0, and 0.5 reaches a float as 0.5f. A null fits any non-primitive parameter.
     */
    private static Object[] convert(List<Object> args, Class<?>[] types) {
        if (args.size() != types.length) {
            return null;
        }
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object arg = args.get(i);
            Class<?> t = types[i];
            if (arg == null && !t.isPrimitive() || arg != null && t.isInstance(arg)) {
                values[i] = arg;
            } else if (arg instanceof Number && (t == int.class || t == Integer.class)) {
                values[i] = ((Number) arg).intValue();
            } else if (arg instanceof Number && (t == long.class || t == Long.class)) {
                values[i] = ((Number) arg).longValue();
            } else if (arg instanceof Number && (t == float.class || t == Float.class)) {
                values[i] = ((Number) arg).floatValue();
            } else if (arg instanceof Number && (t == double.class || t == Double.class)) {
                values[i] = ((Number) arg).doubleValue();
            } else if (arg instanceof Boolean && t == boolean.class) {
                values[i] = arg;
            } else {
                return null;
            }
        }
        return values;
    }
}
