/*
 * Base for the app's Robolectric tests. Before each test it clears FirebaseDatabase's static
 * instance, points the firebase.storage.bucket property at a per-test temporary folder and opens
 * the app's shopie-chopie prefs. Subclasses launch MainActivity through start or restart, drive it
 * with idle and tap, and read results back through rows, img, prefs or read. restart seeds the
 * keys of a returning user before starting, while start alone leaves prefs as the test set them.
 */
package arz.shopiechopie;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as Android does, over fresh stand-ins: a new database tree and an empty bucket. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppHarness {
    @Rule
    public TemporaryFolder bucket = new TemporaryFolder();
    SharedPreferences prefs;

    @Before
    public void freshStandIns() throws Exception {
        // Setting the private static instance to null means the next getInstance call cannot hand
        // back an earlier test's database.
        Field instance = FirebaseDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The name-registration test looks for the uploaded picture under this folder.
        System.setProperty("firebase.storage.bucket", bucket.getRoot().getPath());
        // Mode 0 is Context.MODE_PRIVATE.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("shopie-chopie", 0);
    }

    static ActivityController<MainActivity> start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup runs create, start, post-create, resume and visible. The idle after it lets posted
        // work and layout finish before the controller is returned.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        idle();
        return controller;
    }

    static MainActivity launch() {
        return start().get();
    }

    MainActivity relaunch() {
        return restart().get();
    }

    /** A launch that builds the screen from prefs, as every launch after the first does. */
    ActivityController<MainActivity> restart() {
        // version and UpVer are set on every restart. myid, uid and the category lists are added
        // only when absent, so values a test seeded earlier win.
        SharedPreferences.Editor editor = prefs.edit().putString("version", "2").putString("UpVer", "2");
        if (!prefs.contains("myid"))
            editor.putString("myid", "Ann").putString("uid", "-KZ1Y2X3W4V5U6T7S8R9");
        if (!prefs.contains("Category"))
            editor.putString("Category", "[\"Fruits\",\"Dairy\"]").putString("Fruits", "[\"Apple\",\"Banana\"]")
                    .putString("Dairy", "[\"Milk\",\"Cheese\"]");
        editor.commit();
        return start();
    }

    /** Runs what the main looper has due, and the frames that lay the window out. */
    static void idle() {
        // Advances the main looper by 100 ms, running messages due within that window but not ones
        // posted for later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A finger's tap on a row: the touch that the paired lists share, then the row's click. */
    static void tap(AdapterView<?> list, int position) {
        // Both events share one timestamp and the point -1,-1, so the touch itself hits no row.
        // The row is then chosen by performItemClick with its adapter id.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, -1, -1, 0));
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        idle();
    }

    static List<String> rows(AdapterView<?> list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            rows.add(String.valueOf(list.getItemAtPosition(i)));
        return rows;
    }

    static List<String> rows(MainActivity activity, int listId) {
        return rows((ListView) activity.findViewById(listId));
    }

    static File img(MainActivity activity, String name) {
        return new File(activity.getDir("img", 0), name);
    }

    /** The database's value at path, read as the app reads it. */
    static Object read(String path) {
        // The one-slot array lets the anonymous listener hand the value out. It stays null if no
        // data event arrives during idle.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }
}
