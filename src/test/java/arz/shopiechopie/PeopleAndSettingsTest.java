/*
 * Covers MainActivity's language choice, label reload, name registration, contacts and groups,
 * cart sending, drawer links and back navigation. The helpers open drawer items through the
 * NavigationView menu, type into fields, click, read texts and detect a field marked invalid by
 * its solid background colour. Each UI action is followed by idle so posted work settles before
 * the asserts. Most tests start with relaunch, which seeds a returning user's prefs; the
 * registration test uses launch and sees the name panel.
 */
package arz.shopiechopie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

public class PeopleAndSettingsTest extends AppHarness {

    private static void drawer(MainActivity activity, int itemId) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private static String text(MainActivity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private static void type(MainActivity activity, int viewId, String text) {
        ((EditText) activity.findViewById(viewId)).setText(text);
    }

    private static void click(MainActivity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
    }

    private static boolean markedRed(MainActivity activity, int viewId) {
        // True only for a ColorDrawable background of exactly 0xff880000; any other drawable or
        // colour gives false.
        return activity.findViewById(viewId).getBackground() instanceof ColorDrawable
                && ((ColorDrawable) activity.findViewById(viewId).getBackground()).getColor() == 0xff880000;
    }

    /** The intent that a started chooser offers. */
    private static Intent chosen(MainActivity activity) {
        // Asserts that a chooser was started, then unwraps the intent it offers from EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void choosingALanguageLoadsItsLabelsAndItemListsThroughCategory1() {
        MainActivity activity = relaunch();
        drawer(activity, R.id.language);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Langsel).getVisibility());

        // Row 1 of the language list stores Deutsch and reloads the labels and both lists, then
        // hides the language panel.
        tap(activity.findViewById(R.id.langlist), 1);
        assertEquals("Deutsch", prefs.getString("language", ""));
        assertEquals("Geschäfte in der Nähe", text(activity, R.id.centery));
        // The category list starts with the own-list entry, followed by the categories, and the
        // item list shows the first category's items.
        assertEquals(Arrays.asList("Eigene Liste", "Obst", "Milchprodukte", "Backwaren"), rows(activity, R.id.mainic));
        assertEquals(Arrays.asList("Apfel", "Banane", "Orange"), rows(activity, R.id.mainlist));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.Langsel).getVisibility());
    }

    @Test
    public void updateReloadsTheCurrentLanguage() {
        prefs.edit().putString("NearBy", "Old label").commit();
        MainActivity activity = relaunch();
        // A database change alone does not touch the screen, which keeps the label from prefs.
        // Choosing setting reloads the current language from the database.
        FirebaseDatabase.getInstance().getReference("English/NearBy").setValue("Shops around");
        idle();
        assertEquals("Old label", text(activity, R.id.centery));

        drawer(activity, R.id.setting);
        assertEquals("Shops around", text(activity, R.id.centery));
        assertEquals(Arrays.asList("Apple", "Banana", "Orange"), rows(activity, R.id.mainlist));
    }

    @Test
    public void nameIsRegisteredWithItsIdTopicAndPicture() {
        MainActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.userid).getVisibility());
        // A two-letter name is refused: the field turns red and the name panel stays open.
        type(activity, R.id.idname, "Al");
        click(activity, R.id.useridok);
        assertTrue(markedRed(activity, R.id.idname));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.userid).getVisibility());

        click(activity, R.id.userpic);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picked picture comes back as a 64×64 bitmap in the data extra, with RESULT_OK.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
        type(activity, R.id.idname, "Alice");
        click(activity, R.id.useridok);

        // The shown ID is characters 1 to 9 of the uid, upper-cased (substring(1, 10)), while the
        // picture name uses characters 0 to 9. With the harness's sample uid, the ID would be
        // KZ1Y2X3W4.
        String uid = prefs.getString("uid", "");
        assertEquals(20, uid.length());
        assertEquals("Alice", prefs.getString("myid", ""));
        // The user node is keyed by uid and holds the name under D.
        assertEquals("Alice", ((Map<?, ?>) ((Map<?, ?>) read("user")).get(uid)).get("D"));
        // The topic subscription is checked through the FirebaseMessaging log line.
        assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").stream()
                .anyMatch(log -> log.msg.equals("subscribed to topic " + uid.substring(1, 10).toUpperCase())));
        assertTrue(img(activity, "mypic.png").exists());
        // The upload is named after the chosen name plus the upper-cased ten-character uid prefix.
        assertTrue(new File(bucket.getRoot(), "user/Alice" + uid.substring(0, 10).toUpperCase() + ".png").exists());

        drawer(activity, R.id.myid);
        assertEquals(uid.substring(1, 10).toUpperCase(), text(activity, R.id.idname));
        // idshare offers a text that contains the ID line.
        click(activity, R.id.idshare);
        assertTrue(chosen(activity).getStringExtra(Intent.EXTRA_TEXT).contains("ID: " + uid.substring(1, 10).toUpperCase() + "\n"));
    }

    @Test
    public void contactsAndGroupsAreKeptAndJoined() {
        MainActivity activity = relaunch();
        drawer(activity, R.id.addpeople);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contact).getVisibility());

        click(activity, R.id.addcontact);
        type(activity, R.id.name, "Bob");
        // A three-character ID is refused, while a nine-character one is saved upper-cased as name
        // @ ID.
        type(activity, R.id.id, "abc");
        click(activity, R.id.save);
        assertTrue(markedRed(activity, R.id.id));
        type(activity, R.id.id, "abcdefghi");
        click(activity, R.id.save);
        assertEquals(Arrays.asList("Bob @ ABCDEFGHI"), rows(activity, R.id.contactlist));
        assertEquals("[\"Bob @ ABCDEFGHI\"]", prefs.getString("ContactList", ""));

        click(activity, R.id.addgroup);
        // A group needs a name, and a new group holds only the Delete row.
        click(activity, R.id.save);
        assertTrue(markedRed(activity, R.id.name));
        type(activity, R.id.name, "Family");
        click(activity, R.id.save);
        assertEquals(Arrays.asList("Family"), rows(activity, R.id.grouplist));
        assertEquals(Arrays.asList("Delete"), rows(activity, R.id.groupitem));

        // After two taps on the first contactadd row, Bob appears once in the group, which is
        // saved under its own name as a prefs key.
        tap(activity.findViewById(R.id.contactadd), 0);
        tap(activity.findViewById(R.id.contactadd), 0);
        assertEquals(Arrays.asList("Delete", "Bob @ ABCDEFGHI"), rows(activity, R.id.groupitem));
        assertEquals("[\"Delete\",\"Bob @ ABCDEFGHI\"]", prefs.getString("Family", ""));
        tap(activity.findViewById(R.id.groupitemrem), 1);
        assertEquals(Arrays.asList("Delete"), rows(activity, R.id.groupitem));

        // Opening a contact fills the form, and delete empties ContactList. Tapping the group's
        // Delete row then removes the group from GroupList and drops its own key.
        tap(activity.findViewById(R.id.contactlist), 0);
        assertEquals("ABCDEFGHI", text(activity, R.id.id));
        click(activity, R.id.delete);
        assertEquals("[]", prefs.getString("ContactList", ""));
        tap(activity.findViewById(R.id.groupitem), 0);
        assertEquals("[]", prefs.getString("GroupList", ""));
        assertNull(prefs.getString("Family", null));
    }

    @Test
    public void listIsSentOncePerRecipientOrSharedAsText() {
        prefs.edit().putString("ContactList", "[\"Bob @ AAAAAAAAA\",\"Carol @ BBBBBBBBB\"]")
                .putString("GroupList", "[\"Family\"]")
                .putString("Family", "[\"Delete\",\"Bob @ AAAAAAAAA\",\"Carol @ BBBBBBBBB\"]")
                .putString("mycart", "[\"Milk\",\"Bread : 2\"]").putString("myid", "Me").commit();
        MainActivity activity = relaunch();
        ListView sendList = activity.findViewById(R.id.sendlist);

        click(activity, R.id.fab);
        assertEquals(Arrays.asList("Family", "Bob @ AAAAAAAAA", "Carol @ BBBBBBBBB"), rows(sendList));
        // Family and Bob are both checked, and Family holds Bob and Carol. Only two requests are
        // written, so each distinct ID gets one.
        sendList.setItemChecked(0, true);
        sendList.setItemChecked(1, true);
        click(activity, R.id.msg_send);
        // Each request carries from, the cart JSON as stored under message, and the recipient ID
        // under username.
        Map<?, ?> requests = (Map<?, ?>) read("notificationRequests");
        assertEquals(2, requests.size());
        HashSet<Object> recipients = new HashSet<>();
        for (Object request : requests.values()) {
            assertEquals("Me", ((Map<?, ?>) request).get("from"));
            assertEquals("[\"Milk\",\"Bread : 2\"]", ((Map<?, ?>) request).get("message"));
            recipients.add(((Map<?, ?>) request).get("username"));
        }
        assertEquals(new HashSet<>(Arrays.asList("AAAAAAAAA", "BBBBBBBBB")), recipients);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.messaging).getVisibility());

        click(activity, R.id.fab);
        click(activity, R.id.msg_share);
        // Sharing offers the cart as text, one item per line.
        assertTrue(chosen(activity).getStringExtra(Intent.EXTRA_TEXT).startsWith("Milk\nBread : 2\n"));
        click(activity, R.id.fab);
        click(activity, R.id.cancel);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.messaging).getVisibility());
    }

    @Test
    public void drawerLinksStartTheirIntents() {
        MainActivity activity = relaunch();
        // Both store links end with details?id= and the package name.
        String page = "details?id=" + activity.getPackageName();

        drawer(activity, R.id.nav_share);
        assertTrue(chosen(activity).getStringExtra(Intent.EXTRA_TEXT).endsWith(page));
        drawer(activity, R.id.nav_send);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getDataString().endsWith(page));
        drawer(activity, R.id.nav_contact);
        // The contact item offers an email chooser with one address.
        assertEquals(1, chosen(activity).getStringArrayExtra(Intent.EXTRA_EMAIL).length);

        // listmyshop starts nothing until a ListMyShop label is in prefs.
        click(activity, R.id.listmyshop);
        assertNull(shadowOf(activity).getNextStartedActivity());
        prefs.edit().putString("ListMyShop", "List My Shop").commit();
        click(activity, R.id.listmyshop);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void backClosesOpenPanelsInOrderThenFinishes() {
        MainActivity activity = relaunch();
        assertEquals("1", prefs.getString("today", ""));

        // Back closes the messaging panel first, then the new-item form, then the contacts panel,
        // then the list editor, bringing the fab back. Only the next back finishes the activity.
        click(activity, R.id.fab);
        click(activity, R.id.addnew);
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.messaging).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.newcontact).getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.newcontact).getVisibility());
        drawer(activity, R.id.addpeople);
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.contact).getVisibility());
        click(activity, R.id.editmylist);
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
