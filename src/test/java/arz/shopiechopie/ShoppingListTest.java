/*
 * Robolectric tests that drive MainActivity through its views and check three things: the category
 * and cart lists, the grid tiles, and the prefs strings and image files behind them. Most tests
 * first commit a known cart to prefs and relaunch, so the activity starts from that state. Clicks
 * then go through helpers that fill the editor and run idle(), so posted work is done before
 * asserting. Each tile counts as showing a picture only when its bitmap is not the activity's
 * shared placeholderBitmap.
 */
package arz.shopiechopie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ShoppingListTest extends AppHarness {

    /**
     * Encodes a blank 8×8 bitmap at quality 90 in the given format. Files written from these bytes
     * are real images that the activity can decode, or that a test can compare byte for byte.
     */
    private static byte[] image(Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        return out.toByteArray();
    }

    /**
     * commit() writes synchronously, so the cart string is stored before relaunch builds the
     * activity from prefs. "[]" starts with an empty cart.
     */
    private MainActivity relaunchWithCart(String cart) {
        prefs.edit().putString("mycart", cart).commit();
        return relaunch();
    }

    /** Fills the open editor and presses its save button. */
    private static void save(MainActivity activity, String name, String comment) {
        // A null name keeps whatever name the editor was opened with, such as the tapped item's.
        // The comment text is set on every call, so passing "" clears it.
        if (name != null)
            ((EditText) activity.findViewById(R.id.name)).setText(name);
        ((EditText) activity.findViewById(R.id.id)).setText(comment);
        // idle() follows the click so that whatever the save posts has run before the caller
        // asserts.
        activity.findViewById(R.id.save).performClick();
        idle();
    }

    /**
     * Reads the adapter item at position from the given grid. Tests use it to check a tile's title
     * and whether its bitmap is the placeholder.
     */
    private static GridItem tile(MainActivity activity, int gridId, int position) {
        return (GridItem) ((GridView) activity.findViewById(gridId)).getItemAtPosition(position);
    }

    @Test
    public void browsingShowsACategorysItemsTilesAndTheOwnCatalogue() throws IOException {
        MainActivity activity = relaunchWithCart("[]");
        // Writes a real JPEG as milk.jpg before browsing. The Milk tile should then get a decoded
        // bitmap, while Cheese, which has no file, keeps the placeholder.
        Files.write(img(activity, "milk.jpg").toPath(), image(Bitmap.CompressFormat.JPEG));

        // Category position 2 lists Milk and Cheese, and each row gets a "+" in the parallel
        // mainlistadd list.
        activity.<ListView>findViewById(R.id.mainic).performItemClick(null, 2, 2);
        assertEquals(Arrays.asList("Milk", "Cheese"), rows(activity, R.id.mainlist));
        assertEquals(Arrays.asList("+", "+"), rows(activity, R.id.mainlistadd));
        assertEquals("Cheese", tile(activity, R.id.gridView, 1).getTitle());
        assertNotSame(activity.placeholderBitmap, tile(activity, R.id.gridView, 0).getBitmap());
        assertSame(activity.placeholderBitmap, tile(activity, R.id.gridView, 1).getBitmap());

        // Position 0 is the own catalogue. With "mylistitem" unset it lists nothing and shows the
        // editmylist button.
        activity.<ListView>findViewById(R.id.mainic).performItemClick(null, 0, 0);
        assertEquals(Collections.emptyList(), rows(activity, R.id.mainlist));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editmylist).getVisibility());
        // Committing "mylistitem" and clicking position 0 again shows the catalogue is reread on
        // each click. It also shows that a non-empty catalogue hides editmylist.
        prefs.edit().putString("mylistitem", "[\"Tea\"]").commit();
        activity.<ListView>findViewById(R.id.mainic).performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("Tea"), rows(activity, R.id.mainlist));
        assertEquals(View.GONE, activity.findViewById(R.id.editmylist).getVisibility());
    }

    @Test
    public void addingPutsNewEntriesInTheListGridAndCartOnce() {
        MainActivity activity = relaunchWithCart("[]");

        // Tapping row 0 opens the editor with "Apple". Saving with a null name keeps that name,
        // and the comment "2 kg" yields the row "Apple : 2 kg".
        tap(activity.findViewById(R.id.mainlist), 0);
        assertEquals("Apple", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        save(activity, null, "2 kg");
        // Grid tile 1 opens Banana the same way. An empty comment gives the bare name with no " :
        // " suffix.
        activity.<GridView>findViewById(R.id.gridView).performItemClick(null, 1, 1);
        save(activity, null, "");
        assertEquals(Arrays.asList("Apple : 2 kg", "Banana"), rows(activity, R.id.mylist));
        assertEquals(Arrays.asList("-", "-"), rows(activity, R.id.mylistrem));
        assertEquals("Banana", tile(activity, R.id.gridView2, 1).getTitle());
        // The cart is stored as a JSON array of the displayed row strings, in the order they were
        // added.
        assertEquals("[\"Apple : 2 kg\",\"Banana\"]", prefs.getString("mycart", ""));

        // A second "Banana" and an empty name both leave the cart at two rows.
        activity.findViewById(R.id.addnew).performClick();
        save(activity, "Banana", "");
        activity.findViewById(R.id.addnew).performClick();
        save(activity, "", "");
        assertEquals(2, rows(activity, R.id.mylist).size());

        // an item already in the list opens for editing, a one-character name too
        tap(activity.findViewById(R.id.mainlist), 0);
        // Apple's entry is at cart position 0, and the editor shows its stored comment rather than
        // an empty one.
        assertEquals(0, activity.editIndex);
        assertEquals("2 kg", ((TextView) activity.findViewById(R.id.id)).getText().toString());
        // done closes the editor without saving.
        activity.findViewById(R.id.done).performClick();
        // With "A" as the catalogue's only item, saving it with "2" appends "A : 2" as the third
        // entry. Tapping it again opens that entry (editIndex 2) with delete shown, rather than
        // adding another.
        prefs.edit().putString("mylistitem", "[\"A\"]").commit();
        activity.<ListView>findViewById(R.id.mainic).performItemClick(null, 0, 0);
        tap(activity.findViewById(R.id.mainlist), 0);
        save(activity, null, "2");
        tap(activity.findViewById(R.id.mainlist), 0);
        assertEquals(2, activity.editIndex);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.delete).getVisibility());
        assertEquals(Arrays.asList("Apple : 2 kg", "Banana", "A : 2"), rows(activity, R.id.mylist));
    }

    @Test
    public void editingReplacesAnEntryAndMinusOrDeleteRemovesIt() {
        // From the seeded entry "Bread : 2" the editor shows only the name "Bread". Saving "3"
        // then replaces the entry at position 1 in place instead of appending.
        MainActivity activity = relaunchWithCart("[\"Milk\",\"Bread : 2\"]");

        tap(activity.findViewById(R.id.mylist), 1);
        assertEquals("Bread", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        save(activity, null, "3");
        assertEquals(Arrays.asList("Milk", "Bread : 3"), rows(activity, R.id.mylist));

        // The "-" on row 0 removes Milk at once. Opening the remaining entry and pressing delete
        // removes it too, leaving "mycart" as "[]".
        tap(activity.findViewById(R.id.mylistrem), 0);
        assertEquals(Arrays.asList("Bread : 3"), rows(activity, R.id.mylist));
        tap(activity.findViewById(R.id.mylist), 0);
        activity.findViewById(R.id.delete).performClick();
        assertEquals(Collections.emptyList(), rows(activity, R.id.mylist));
        assertEquals("[]", prefs.getString("mycart", ""));
    }

    @Test
    public void ownCatalogueIsEditedApartFromTheCart() {
        MainActivity activity = relaunchWithCart("[\"Milk\"]");

        // editmylist switches the lower list to the own catalogue. The fab is hidden, the list
        // starts empty although the cart holds Milk, and the new-item editor hides its comment
        // field.
        activity.findViewById(R.id.editmylist).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
        assertEquals(Collections.emptyList(), rows(activity, R.id.mylist));
        activity.findViewById(R.id.addnew).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.id).getVisibility());
        save(activity, "Tea", "");
        // Saving in this mode writes only "mylistitem", and the cart string is unchanged.
        assertEquals("[\"Tea\"]", prefs.getString("mylistitem", ""));
        assertEquals("[\"Milk\"]", prefs.getString("mycart", ""));

        // close returns to the cart view, bringing back the fab and the Milk row.
        activity.findViewById(R.id.close).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        assertEquals(Arrays.asList("Milk"), rows(activity, R.id.mylist));
    }

    @Test
    public void pickedPhotoIsStagedThenNamedAfterTheSavedItem() {
        MainActivity activity = relaunchWithCart("[]");

        // enlarge starts an ACTION_PICK for a result. Answering it with a 16×16 bitmap in the
        // "data" extra should leave test.jpg in the image folder.
        activity.findViewById(R.id.addnew).performClick();
        activity.findViewById(R.id.enlarge).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)));
        assertTrue(img(activity, "test.jpg").exists());

        // After saving as "Kiwi", test.jpg is gone and kiwi.jpg, the name in lower case, exists.
        // The cart's first tile then shows a decoded bitmap.
        save(activity, "Kiwi", "3");
        assertFalse(img(activity, "test.jpg").exists());
        assertTrue(img(activity, "kiwi.jpg").exists());
        assertNotSame(activity.placeholderBitmap, tile(activity, R.id.gridView2, 0).getBitmap());
    }

    @Test
    public void pictureArchiveIsUnpackedIntoTheImgFolder() throws IOException {
        // launch() is used here, not relaunch(), and "picsdone" is checked to be false before the
        // archive is processed.
        MainActivity activity = launch();
        assertFalse(prefs.getBoolean("picsdone", false));

        // Builds pics/pics.zip under the bucket root with three JPEG entries. One is plain, one
        // climbs out of the folder with "../", and one has the same name as a file already
        // present.
        File zip = new File(bucket.getRoot(), "pics/pics.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[] {"apple.jpg", "../outside.jpg", "mypic.png"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(image(Bitmap.CompressFormat.JPEG));
            }
        }
        // mypic.png is written first with PNG bytes. If the archive's JPEG entry overwrote it, the
        // byte comparison below would fail.
        byte[] mine = image(Bitmap.CompressFormat.PNG);
        Files.write(img(activity, "mypic.png").toPath(), mine);
        // Choosing the setting menu item starts the unpack, and idle() lets it finish.
        activity.<com.google.android.material.navigation.NavigationView>findViewById(R.id.nav_view)
                .getMenu().performIdentifierAction(R.id.setting, 0);
        idle();

        // After unpacking, picsdone is true and apple.jpg exists. No outside.jpg is written beside
        // the img folder, mypic.png keeps its own bytes, and the first category tile is decoded.
        assertTrue(prefs.getBoolean("picsdone", false));
        assertTrue(img(activity, "apple.jpg").exists());
        assertFalse(new File(activity.getDir("img", 0).getParentFile(), "outside.jpg").exists());
        assertArrayEquals(mine, Files.readAllBytes(img(activity, "mypic.png").toPath()));
        assertNotSame(activity.placeholderBitmap, tile(activity, R.id.gridView, 0).getBitmap());
    }

    @Test
    public void listReceivedWhileClosedIsTheCartAtNextLaunch() {
        // A list stored under "mycarttemp" before launch becomes the cart. It shows Milk and Eggs,
        // with the Milk already in the saved cart not doubled.
        prefs.edit().putString("mycarttemp", "[\"Milk\",\"Eggs\"]").commit();
        MainActivity activity = relaunchWithCart("[\"Milk\"]");
        assertEquals(Arrays.asList("Milk", "Eggs"), rows(activity, R.id.mylist));
    }
}
