/*
 * Runs the app from the command line instead of as a test: main passes its arguments as steps to a
 * single JUnit test. The test starts a local Supabase server from the seed file, fills the RFID
 * driver's field, grants storage access and opens the login screen. Each step runs in act. Then
 * settle lets posted work run and replays Robolectric's recorded activity starts and finishes on a
 * stack of controllers. After every step, show prints the visible text tree and writes a PNG of
 * the top window. The top of that stack is the screen that act, find and id work on.
 */
package com.milerio.atc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.example.rfid.driver.RfidDriver;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import supabase.SupabaseServer;

/**
 * Starts the app as the README says: the Supabase stand-in on 127.0.0.1:54321 and the launcher
 * activity in Robolectric, the app's host here. The seed's rack tags lie in the reader's field.
 * Steps from the command line act as a user would; after each, the screen's text is printed and a
 * screenshot saved in target/screens. Steps: type:VIEW_ID:text, click:VIEW_ID (a showing dialog's view
 * first, platform ids such as button1 too), item:VIEW_ID:position, back, key:KEYCODE:down|up, wait:MILLIS.
 * Not a test: the name keeps it out of mvn test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Activity controllers in screen order, with the visible screen on top; ArrayDeque.push adds
     * at the front, so iteration runs from top to bottom.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Screenshot counter formatted with %02d, so the first file is 00-LoginActivity.png and names
     * sort in step order.
     */
    private int shot;

    public static void main(String[] args) {
        // The test runs in Robolectric's own class loader, so the steps travel as a property.
        System.setProperty("appstart.steps", String.join("\n", args));
        // runClasses honours @RunWith, so run starts inside Robolectric with the property already
        // set.
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit status is 0 when the run passed and 1 on any failure, including an unknown step.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Started before any activity, so the login screen finds the server listening.
        SupabaseServer server = new SupabaseServer(SupabaseServer.DEFAULT_PORT, new File(SupabaseServer.DEFAULT_SEED));
        server.start();
        String[] tags = {"E28011700000020A0000A001", "E28011700000020A0000A002", "E28011700000020A0000A003",
                "E28011700000020A0000B001"};
        RfidDriver.clearField();
        for (int i = 0; i < tags.length; i++) {
            // Each tag gets its own TID, with its index put into the middle, and a signal strength
            // one lower per tag: -55 for the first, -58 for the fourth.
            RfidDriver.putTagInField(tags[i], "E2003412B802011" + i + "0000000", "", -55 - i);
        }
        // The handheld: storage access granted once by its user, and its Android ID.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        // Stored before the first activity is created, so the app reads this ID from the start.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "3f9a1c7e52b04d18");
        stack.push(Robolectric.buildActivity(LoginActivity.class).setup());
        show("start");
        // With no arguments the property is empty and split yields one empty string, which is
        // skipped, so only the start screenshot is taken.
        for (String step : System.getProperty("appstart.steps", "").split("\n")) {
            if (step.isEmpty()) {
                continue;
            }
            // The limit of three keeps colons in typed text: type:VIEW_ID:a:b gives type, VIEW_ID
            // and a:b.
            act(step.split(":", 3));
            show(step);
        }
        server.stop();
    }

    private void act(String[] s) throws Exception {
        // Taken before the action, so back and key go to the screen that was on top when the step
        // began.
        Activity top = stack.peek().get();
        switch (s[0]) {
            case "type":
                ((EditText) find(s[1])).setText(s[2]);
                break;
            case "click":
                find(s[1]).performClick();
                break;
            case "item":
                AdapterView<?> list = (AdapterView<?>) find(s[1]);
                int pos = Integer.parseInt(s[2]);
                // The position also serves as the row id, and the row view is the laid-out child
                // at that index.
                list.performItemClick(list.getChildAt(pos), pos, pos);
                break;
            case "back":
                top.onBackPressed();
                break;
            case "key":
                int code = Integer.parseInt(s[1]);
                // Any word other than down sends a key-up.
                if ("down".equals(s[2])) {
                    top.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
                } else {
                    top.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
                }
                break;
            case "wait":
                // Unlike settle's fixed half second, this idles the main looper every 20 ms for
                // the given milliseconds, so results posted by background threads arrive during
                // the wait.
                long end = System.currentTimeMillis() + Long.parseLong(s[1]);
                while (System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(20);
                }
                break;
            default:
                throw new IllegalArgumentException("unknown step " + s[0]);
        }
        settle();
    }

    /** Lets background work finish, then follows activities started and finished. */
    private void settle() throws Exception {
        // 25 rounds of 20 ms give background threads about half a second to post results, and each
        // round drains them on the main looper.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Intent next;
        // getNextStartedActivity removes the intent it returns, so the loop ends once every
        // recorded start has been followed.
        while ((next = nextStarted()) != null) {
            if (next.getComponent() == null) {
                System.out.println("(not an app screen: " + next + ")");
                continue;
            }
            // A clearing start drops every controller from the stack without pausing or destroying
            // it.
            if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                stack.clear();
            }
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // The covered screen is paused and stopped unless it is already finishing; the loop
            // below destroys finishing screens instead.
            if (!stack.isEmpty() && !stack.peek().get().isFinishing()) {
                stack.peek().pause().stop();
            }
            // Built from the intent itself, so extras such as workflow_type reach the new screen;
            // the recursive settle then follows whatever that screen starts.
            stack.push(Robolectric.buildActivity(cls, next).setup());
            settle();
        }
        boolean uncovered = false;
        // Pops and destroys finishing screens from the top down until it uncovers one that is
        // still running.
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            done.pause().stop().destroy();
            uncovered = true;
        }
        // The uncovered screen is restarted and resumed, and settle runs again for anything its
        // resume starts or finishes.
        if (uncovered && !stack.isEmpty()) {
            stack.peek().restart().resume();
            settle();
        }
    }

    private Intent nextStarted() {
        // Screens are checked top first and the application last, because starts made through the
        // application context are recorded there; null means nothing is left to follow.
        for (ActivityController<? extends Activity> a : stack) {
            Intent i = shadowOf(a.get()).getNextStartedActivity();
            if (i != null) {
                return i;
            }
        }
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private View find(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog wins only when it holds that id, so an id present in both goes to the
        // dialog and all others fall through to the top screen.
        if (dialog != null && dialog.isShowing() && dialog.findViewById(id(name)) != null) {
            return dialog.findViewById(id(name));
        }
        return stack.peek().get().findViewById(id(name));
    }

    private int id(String name) {
        // getIdentifier returns 0 for an unknown name, which sends the lookup on to the platform
        // package.
        int id = stack.peek().get().getResources().getIdentifier(name, "id", "com.milerio.atc");
        // Dialog buttons such as button1 (positive) are the platform's ids.
        return id != 0 ? id : stack.peek().get().getResources().getIdentifier(name, "id", "android");
    }

    private void show(String step) throws Exception {
        // An empty stack, for example after the last screen has finished, prints no activity and
        // takes no screenshot.
        Activity top = stack.isEmpty() ? null : stack.peek().get();
        System.out.println("=== after " + step + ": " + (top == null ? "no activity" : top.getClass().getSimpleName()));
        if (top == null) {
            return;
        }
        View root = top.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        print(root, "");
        // While a dialog is showing, its text is printed after the screen's and the screenshot
        // shows only the dialog's window.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("--- dialog");
            root = dialog.getWindow().getDecorView();
            print(root, "");
        }
        // Width is fixed at 1080 and height capped at 1920, so a short dialog gives a short image.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        // Bitmap.createBitmap rejects zero sizes, hence the one-pixel floor.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", shot++, top.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            CharSequence hint = ((TextView) v).getHint();
            // Only ids in the app's own 0x7f package get their name printed; others print bare
            // text.
            String id = v.getId() > 0 && v.getId() >>> 24 == 0x7f ? v.getResources().getResourceEntryName(v.getId()) + ": " : "";
            // Text wins over the hint, which is shown in brackets; a view with empty text and no
            // hint prints nothing.
            if (text.length() > 0 || hint != null) {
                System.out.println(indent + id + (text.length() > 0 ? text : "[" + hint + "]"));
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent + " ");
            }
        }
    }
}
