/*
 * Robolectric tests of MainActivity's start-up, fed from the FirebaseDatabase stub's tree. A first
 * launch with empty prefs loads labels, categories and items from the database, copies them into
 * prefs and shows the language and user pickers. A launch with a language already in prefs builds
 * the screen from prefs alone.
 */
package arz.shopiechopie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;

import java.util.Arrays;

public class StartTest extends AppHarness {

    @Test
    public void firstLaunchLoadsTheDatabaseAndAsksForLanguageAndName() {
        MainActivity activity = launch();

        assertEquals("Nearby Shops", ((TextView) activity.findViewById(R.id.centery)).getText().toString());
        assertEquals("List My Shop", ((TextView) activity.findViewById(R.id.listmyshop)).getText().toString());
        assertEquals(Arrays.asList("Custom List", "Fruits", "Dairy", "Bakery"), rows(activity, R.id.mainic));
        assertEquals(Arrays.asList("Apple", "Banana", "Orange"), rows(activity, R.id.mainlist));
        assertEquals(3, activity.<android.widget.GridView>findViewById(R.id.gridView).getCount());
        assertEquals(Arrays.asList("English", "Deutsch (German)"), rows(activity, R.id.langlist));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Langsel).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.userid).getVisibility());
        assertEquals("2", prefs.getString("version", ""));
        assertEquals("[\"Milk\",\"Cheese\",\"Yogurt\"]", prefs.getString("Dairy", ""));
    }

    @Test
    public void aLabelMissingFromTheLanguageNodeTakesItsDefault() {
        // Setting "English/NearBy" to null removes that node. The label then falls back to the
        // text "NearBy", while other labels still load.
        FirebaseDatabase.getInstance().getReference("English/NearBy").setValue(null);
        MainActivity activity = launch();

        assertEquals("NearBy", ((TextView) activity.findViewById(R.id.centery)).getText().toString());
        assertEquals("List My Shop", ((TextView) activity.findViewById(R.id.listmyshop)).getText().toString());
    }

    @Test
    public void laterLaunchBuildsTheScreenFromPrefsAlone() {
        // A stored language makes this a later launch, built from just these keys. The first row
        // reads "My List", not the database's "Custom List", and both pickers stay hidden.
        prefs.edit().putString("language", "English")
                .putString("NearBy", "Shops near me").putString("Category", "[\"Snacks\"]")
                .putString("Snacks", "[\"Chips\"]").commit();
        MainActivity activity = relaunch();

        assertEquals("Shops near me", ((TextView) activity.findViewById(R.id.centery)).getText().toString());
        assertEquals(Arrays.asList("My List", "Snacks"), rows(activity, R.id.mainic));
        assertEquals(Arrays.asList("Chips"), rows(activity, R.id.mainlist));
        assertEquals(View.GONE, activity.findViewById(R.id.Langsel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.userid).getVisibility());
        // An empty "Fruits" shows the database's categories were not copied into prefs on this
        // launch.
        assertTrue(prefs.getString("Fruits", "").isEmpty());
    }
}
