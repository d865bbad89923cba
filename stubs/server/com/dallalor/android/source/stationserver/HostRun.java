package com.dallalor.android.source.stationserver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of starting the app as its users do (README, "Start the app"), not a test: surefire runs it only
 * when asked (-Dtest=HostRun). On a phone-sized screen, it starts the server stand-in as the JVM's http and https
 * proxy and the manifest's MAIN/LAUNCHER activity with the launcher intent, starts each activity the app asks for (finishing ones are
 * destroyed), answers the first run's "Enable GPS?" prompt with "No" as a user would, and lets the app run until it
 * shows its home screen or a dialog and has gone quiet. Then it prints what the screen shows and writes
 * target/host-run/screen.txt (texts of the visible views, dialogs last), view-tree.txt and, when Robolectric's
 * graphics mode is NATIVE (-Drobolectric.graphicsMode=NATIVE), screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class HostRun {
    private static final long QUIET_MS = 3000;
    private static final long TIMEOUT_MS = 180000;

    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    @Test
    public void start() throws Exception {
        try (StationServer server = StationServer.start()) {
            server.useAsProxy();
            StationServer.trustAll();
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity top = start(launch);

            int requests = 0;
            long quietSince = System.currentTimeMillis();
            boolean reached = false;
            for (long end = System.currentTimeMillis() + TIMEOUT_MS; !reached && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    top = start(next);
                    quietSince = System.currentTimeMillis();
                }
                List<Dialog> dialogs = showingDialogs();
                if (!dialogs.isEmpty() && answerGpsPrompt(dialogs.get(dialogs.size() - 1))) {
                    quietSince = System.currentTimeMillis();
                    continue;
                }
                if (server.seen.size() != requests) {
                    requests = server.seen.size();
                    quietSince = System.currentTimeMillis();
                }
                boolean home = !top.getClass().getName().equals(launch.getComponent().getClassName());
                reached = (home || !dialogs.isEmpty()) && System.currentTimeMillis() - quietSince >= QUIET_MS;
            }
            write(top, showingDialogs(), server.seen);
            assertTrue("the app showed neither a screen past " + launch.getComponent().getShortClassName() + " nor a dialog", reached);
        }
    }

    /** Starts an activity the way the system does: the one on top pauses and stops, and a finishing one goes. */
    private Activity start(Intent intent) throws ClassNotFoundException {
        for (ActivityController<? extends Activity> c : started) {
            if (!c.get().isDestroyed()) {
                if (c.get().isFinishing()) c.pause().stop().destroy();
                else c.pause().stop();
            }
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private static List<Dialog> showingDialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) showing.add(d);
        }
        return showing;
    }

    /** The user's answer to the first run's "Enable GPS?" prompt: "No". */
    private static boolean answerGpsPrompt(Dialog dialog) {
        View decor = dialog.getWindow().getDecorView();
        ArrayList<View> buttons = new ArrayList<>();
        decor.findViewsWithText(buttons, "No", View.FIND_VIEWS_WITH_TEXT);
        ArrayList<View> titles = new ArrayList<>();
        decor.findViewsWithText(titles, "Enable GPS?", View.FIND_VIEWS_WITH_TEXT);
        for (View b : buttons) {
            if (b instanceof Button && ((Button) b).getText().toString().equals("No") && !titles.isEmpty()) {
                return b.performClick();
            }
        }
        return false;
    }

    private static void write(Activity top, List<Dialog> dialogs, List<String> requests) throws Exception {
        Path dir = Paths.get("target", "host-run");
        Files.createDirectories(dir);
        StringBuilder screen = new StringBuilder("[" + top.getClass().getName() + "] " + top.getTitle() + "\n");
        StringBuilder tree = new StringBuilder("[" + top.getClass().getName() + "]\n");
        texts(top.getWindow().getDecorView(), screen);
        tree(top.getWindow().getDecorView(), "", tree);
        for (Dialog d : dialogs) {
            screen.append("[dialog]\n");
            tree.append("[dialog]\n");
            texts(d.getWindow().getDecorView(), screen);
            tree(d.getWindow().getDecorView(), "", tree);
        }
        tree.append("[requests to the server stand-in]\n");
        for (String r : requests) tree.append(r).append('\n');
        Files.write(dir.resolve("screen.txt"), screen.toString().getBytes(UTF_8));
        Files.write(dir.resolve("view-tree.txt"), tree.toString().getBytes(UTF_8));
        System.out.print(screen);
        System.out.println("(written to " + dir.toAbsolutePath() + ")");

        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            View decor = top.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(shot);
            decor.draw(canvas);
            for (Dialog d : dialogs) {
                View window = d.getWindow().getDecorView();
                canvas.drawColor(0x99000000);
                canvas.save();
                canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
            try (OutputStream out = Files.newOutputStream(dir.resolve("screen.png"))) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /** The texts of the views that are shown and on screen, one a line. */
    private static void texts(View v, StringBuilder out) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(v instanceof Checkable ? (((Checkable) v).isChecked() ? "  [x] " : "  [ ] ") : "  ")
                    .append(((TextView) v).getText().toString().replace("\n", " / ")).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Class, id, tag, visibility, bounds in the parent, and text or image of each view. */
    private static void tree(View v, String indent, StringBuilder out) {
        out.append(indent).append(v.getClass().getName());
        if (v.getId() != View.NO_ID) {
            try {
                out.append(" id/").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException e) {
                out.append(" id/0x").append(Integer.toHexString(v.getId()));
            }
        }
        if (v.getTag() != null) out.append(" tag=").append(v.getTag());
        if (v.getVisibility() != View.VISIBLE) out.append(v.getVisibility() == View.GONE ? " GONE" : " INVISIBLE");
        out.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(" \"").append(((TextView) v).getText().toString().replace("\n", "\\n")).append('"');
        }
        if (v instanceof ImageView) {
            Drawable d = ((ImageView) v).getDrawable();
            out.append(d == null ? " no image" : " " + d.getClass().getSimpleName() + " " + d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight());
        }
        out.append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) tree(((ViewGroup) v).getChildAt(i), indent + "  ", out);
        }
    }
}
