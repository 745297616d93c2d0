/*
 * Walks the app from its launcher entry to the dashboard against the stub server, choosing each
 * step by the type of the activity just opened. On the event list it taps the sample event's row,
 * on the login screen it signs in and hands the result back to the screen that started the login,
 * and any other screen is only shown. show idles the main looper, prints the visible texts and
 * renders the window into a numbered PNG, with the shot counter giving each file its order. The
 * finally block stops the server and clears the configuration address.
 */
package com.ralnevel.android.eventedge.world_food2017;

import static com.ralnevel.android.eventedge.world_food2017.StartChainTest.await;
import static com.ralnevel.android.eventedge.world_food2017.StartChainTest.findList;
import static com.ralnevel.android.eventedge.world_food2017.StartChainTest.findText;
import static com.ralnevel.android.eventedge.world_food2017.StartChainTest.nextStarted;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.EventListActivity;
import com.ralnevel.android.eventedge.util.UrlUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import server.EventServer;

/**
 * Starts the program: the stub server, then the launcher activity the manifest names, following the
 * app's own routing (event list, login with the PIN the server mailed, first sync) to the
 * dashboard. Prints each screen (activity and visible texts) and saves it as target/screens/NN-Name.png.
 * Run: mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(HttpClientRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * The address signed in with; the stub server is asked for the PIN it sent to this address.
     */
    private static final String EMAIL = "ana@example.com";
    /**
     * Counts saved screens; ++shot makes the first file's number 01.
     */
    private int shot;

    @Test
    public void fromTheLauncherToTheDashboard() throws Exception {
        EventServer server = EventServer.start(0);
        try {
            System.out.println("Stub server at " + server.baseUrl);
            // The launcher fetches its configuration from this address, which names the stub
            // server.
            UrlUtil.CONFIG_URL = server.configUrl();
            Context app = RuntimeEnvironment.getApplication();
            // The package manager's launch intent names the launcher activity from the manifest.
            Activity screen = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            // The login's result must go to the activity that started it, so the loop remembers
            // the screen before the current one.
            Activity previous = null;
            // Each pass opens the next started intent; await fails the test if none arrives in
            // time, so a chain that stops short of the dashboard ends the run.
            while (!(screen instanceof DashBoardActivity)) {
                if (screen instanceof EventListActivity) {
                    final Activity list = screen;
                    ListView events = await(() -> findList(list.getWindow().getDecorView()));
                    View row = await(() -> findText(events, "World Food 2017"));
                    show(list);
                    // performItemClick needs the row view, its position and its item id, all taken
                    // from the row found by its text.
                    int position = events.getPositionForView(row);
                    events.performItemClick(row, position, events.getItemIdAtPosition(position));
                } else if (screen instanceof LoginActivity) {
                    LoginActivity login = (LoginActivity) screen;
                    login(login, server);
                    // The login's result code and data are handed to the screen that started it,
                    // which then routes on to the next screen.
                    shadowOf(previous).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
                } else {
                    show(screen);
                }
                previous = screen;
                screen = open(await(StartChainTest::nextStarted));
            }
            final Activity home = screen;
            // The dashboard counts as reached once a text view showing "AGENDA" exists.
            assertNotNull(await(() -> findText(home.getWindow().getDecorView(), "AGENDA")));
            show(home);
        } finally {
            server.stop();
            UrlUtil.CONFIG_URL = null;
        }
    }

    /** Types the e-mail, asks for a PIN, then types the PIN the server printed. */
    private void login(LoginActivity login, EventServer server) throws Exception {
        ((EditText) login.findViewById(R.id.edtPreRegEmail)).setText(EMAIL);
        show(login);
        login.findViewById(R.id.buttonVerify).performClick();
        // The PIN fields appear only after the verify request has been answered.
        await(() -> login.findViewById(R.id.lytConfirm).getVisibility() == View.VISIBLE);
        String pin = server.pin(EMAIL);
        // One digit per field: for a PIN "4821", i = 0 puts "4" in the first field and i = 3 puts
        // "1" in the last.
        int[] fields = {R.id.edtpin1, R.id.edtpin2, R.id.edtpin3, R.id.edtpin4};
        for (int i = 0; i < 4; i++) {
            ((EditText) login.findViewById(fields[i])).setText(pin.substring(i, i + 1));
        }
        show(login);
        login.findViewById(R.id.buttonConfirm).performClick();
        // A correct PIN makes the login screen finish itself.
        await(login::isFinishing);
    }

    private Activity open(Intent intent) {
        System.out.println("-> " + intent);
        // setup runs create, start and resume, so the returned screen is live.
        return Robolectric.buildActivity(activityClass(intent), intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Loads the class named by the intent's component; a missing class becomes an
            // IllegalStateException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Prints the screen's class and visible texts and saves a PNG of it. */
    private void show(Activity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("SCREEN " + activity.getClass().getName() + ": " + String.join(" | ", texts));
        // A window not yet laid out has zero size, and a bitmap needs at least 1 by 1 pixels,
        // hence the floor of 1.
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height); // pages added since the last frame get their size
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // %02d pads the counter: the third shot of an EventListActivity is saved as
        // 03-EventListActivity.png.
        File png = new File(dir, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("       saved " + png.getPath());
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden view is skipped together with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
