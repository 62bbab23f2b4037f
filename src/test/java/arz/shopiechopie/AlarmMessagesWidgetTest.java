/*
 * Drives the alarm, incoming-message and home-widget paths of the app under Robolectric, on top of
 * the AppHarness prefs and launch helpers. Messages enter through receive, which starts
 * MyFirebaseMessagingService with a messaging-event intent whose title and text extras carry the
 * data. Notification buttons enter through press, which broadcasts to MyReceiver with a name
 * extra. Each test seeds the shared prefs first, then checks what the app wrote back to prefs, the
 * notifications it posted, the alarms and services it scheduled, and the rows the widget shows.
 */
package arz.shopiechopie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class AlarmMessagesWidgetTest extends AppHarness {
    /**
     * JUnit builds a new test instance per test method, so both fields belong to the application
     * of the running test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /**
     * Runs only create and one start command on a fresh service. Passing null for title or text
     * puts null extras, which the notification-only case relies on.
     */
    private void receive(String title, String text) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, MyFirebaseMessagingService.class)
                .putExtra("from", "/topics/ABCDEFGHI").putExtra("title", title).putExtra("text", text);
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    private void press(String button) {
        // The idle after the broadcast lets delivery run on the main looper, so the receiver's
        // changes to prefs, notifications and the widget are in place when press returns.
        app.sendBroadcast(new Intent(app, MyReceiver.class).putExtra("name", button));
        idle();
    }

    private static int shownIcon(MainActivity activity) {
        // Reads the drawable resource the addalarm1 image was built from, which tells the alarm-on
        // icon from the set-alarm icon.
        return shadowOf(((ImageView) activity.findViewById(R.id.addalarm1)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void alarmIsSetForTheNextSuchTimeAndRingsWithTheCart() throws Exception {
        // The two-item cart later reappears as the ringing notification's text, one item per line.
        prefs.edit().putString("mycart", "[\"Milk\",\"Bread\"]").commit();
        ActivityController<MainActivity> controller = restart();
        MainActivity activity = controller.get();
        Calendar hourAgo = Calendar.getInstance();
        hourAgo.add(Calendar.HOUR_OF_DAY, -1);

        activity.findViewById(R.id.addalarm).performClick();
        TimePicker picker = activity.findViewById(R.id.timep);
        picker.setHour(hourAgo.get(Calendar.HOUR_OF_DAY));
        picker.setMinute(hourAgo.get(Calendar.MINUTE));
        activity.findViewById(R.id.setalarm).performClick();
        assertEquals(hourAgo.get(Calendar.HOUR_OF_DAY), prefs.getInt("alarmh", -1));
        assertEquals(hourAgo.get(Calendar.MINUTE), prefs.getInt("alarmm", -1));
        assertEquals(R.drawable.ic_alarm, shownIcon(activity));
        // The scheduled alarm is captured here so its PendingIntent can still be fired later,
        // after the alarm has been cleared in prefs.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(alarm.getTriggerAtMs());
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 24 * 3600 * 1000L);
        assertEquals(hourAgo.get(Calendar.HOUR_OF_DAY), trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(hourAgo.get(Calendar.MINUTE), trigger.get(Calendar.MINUTE));
        assertEquals(0, trigger.get(Calendar.SECOND));

        // The panel is reopened and the screen rotated; after the configuration change the alarm
        // panel reads GONE.
        activity.findViewById(R.id.addalarm).performClick();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertEquals(View.GONE, activity.findViewById(R.id.alarm).getVisibility());
        activity.findViewById(R.id.addalarm).performClick();
        activity.findViewById(R.id.calarm).performClick();
        // Both keys must be stored as 0; a removed key would fall back to -1 and pull the sum
        // below zero.
        assertEquals(0, prefs.getInt("alarmh", -1) + prefs.getInt("alarmm", -1));
        assertEquals(R.drawable.ic_setalarm, shownIcon(activity));

        // Registers a 60-second duration for the default alarm ringtone, so the service's player
        // finds media info for that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Firing the PendingIntent only records the service start, so the service is then built
        // from the recorded intent and started by hand.
        alarm.operation.send();
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmSvc.class.getName(), started.getComponent().getClassName());
        ServiceController<AlarmSvc> service = Robolectric.buildService(AlarmSvc.class, started).create().startCommand(0, 1);
        // Notification id 1 is the ringing one, with the cart items joined by newlines.
        Notification ringing = shadowOf(notifications).getNotification(1);
        assertEquals("Milk\nBread", ringing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(service.get().myPlayer.isPlaying());
        // The AlarmStop broadcast must release the player (myPlayer becomes null), stop the
        // service itself and remove every notification.
        app.sendBroadcast(new Intent("AlarmStop"));
        idle();
        assertNull(service.get().myPlayer);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void messagesSetPrefsAndNewItemsFromOthersAreOffered() {
        prefs.edit().putString("mycart", "[\"Milk\"]").commit();
        receive("Bob", "[\"Milk\",\"Eggs\"]");
        assertEquals("[\"Milk\",\"Eggs\"]", prefs.getString("mycarttemp", ""));
        assertEquals("[\"Milk\",\"Eggs\"]", prefs.getString("tempmsg", ""));
        // Inflates the offer's custom content view to read its text and its button visibility.
        View offer = shadowOf(notifications).getNotification(0).contentView.apply(app, null);
        assertEquals("Milk\nEggs", ((TextView) offer.findViewById(R.id.nottext)).getText().toString());
        assertEquals(View.VISIBLE, offer.findViewById(R.id.replace).getVisibility());
        assertEquals(View.VISIBLE, offer.findViewById(R.id.addto).getVisibility());
        notifications.cancelAll();
        receive("Bob", "[\"Milk\"]");
        assertEquals(0, shadowOf(notifications).size());

        // ServerShopie stores the text as UpVer. The Set titles split the text at @# into a key
        // and a value and store the value with the matching type. 5000000000 is above the int
        // range, so SetLong must parse it as a long.
        receive("ServerShopie", "7");
        receive("SetInt", "locsrc@#2");
        receive("SetText", "gpik@#k3y");
        receive("SetLong", "since@#5000000000");
        assertEquals("7", prefs.getString("UpVer", ""));
        assertEquals(2, prefs.getInt("locsrc", 0));
        assertEquals("k3y", prefs.getString("gpik", ""));
        assertEquals(5000000000L, prefs.getLong("since", 0));

        // a notification-only message carries no data
        Map<String, ?> before = new HashMap<>(prefs.getAll());
        receive(null, null);
        // Comparing the full maps shows that no key was added, changed or removed.
        assertEquals(before, prefs.getAll());

        receive("Carol", "Reminder");
        // A text that is not a list posts notification 0 with the remind icon.
        assertEquals(R.drawable.ic_remind, shadowOf(notifications).getNotification(0).getSmallIcon().getResId());
    }

    @Test
    public void aReachedSoundTargetReplacesTheRingingPlayerAndDestroyEndsLocationUpdates() {
        // Location permissions are granted before the service starts so it can request updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        prefs.edit().putBoolean("start0", true).putString("target0", "Shop\n51.5\n-0.12\n100\n2")
                .putBoolean("start1", true).putString("target1", "Far\n52.5\n-0.12\n100\n0").commit();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the alarm rings, and a second start tracks the targets
        ServiceController<AlarmSvc> service = Robolectric.buildService(AlarmSvc.class).create().startCommand(0, 1).startCommand(0, 2);
        // The first player is kept so its END state can be checked after it is replaced.
        MediaPlayer ringing = service.get().myPlayer;

        Location atShop = new Location(LocationManager.GPS_PROVIDER);
        atShop.setLatitude(51.5);
        atShop.setLongitude(-0.12);
        // Both the wall-clock and elapsed-realtime stamps are set to now, so the fix is complete
        // and current.
        atShop.setTime(System.currentTimeMillis());
        atShop.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(atShop);
        idle();
        // Reaching target0 clears start0 and ends the old player, while a new player in myPlayer
        // plays.
        assertFalse(prefs.getBoolean("start0", true));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringing).getState());
        assertTrue(service.get().myPlayer.isPlaying());

        // Destroying the service must leave no location request on either provider.
        service.destroy();
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void notificationButtonsReplaceOrAddToTheCartAndRefreshTheWidget() {
        prefs.edit().putString("myid", "Ann").putString("mycart", "[\"Milk\"]").commit();
        // createWidget runs MyList's update with the seeded one-item cart, so the list starts with
        // one row.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MyList.class, R.layout.my_list);
        LinearLayout rows = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.list);
        assertEquals(1, rows.getChildCount());

        receive("Bob", "[\"Eggs\"]");
        // replace copies the offer into mycart, sets tempmsg and mycarttemp to empty strings and
        // cancels the offer. With null defaults, the concatenation is "" only if both keys hold
        // "", since a missing key would add the text null.
        press("replace");
        assertEquals("[\"Eggs\"]", prefs.getString("mycart", ""));
        assertEquals("", prefs.getString("tempmsg", null) + prefs.getString("mycarttemp", null));
        assertNull(shadowOf(notifications).getNotification(0));
        // The widget view is fetched again because each update replaces the views.
        rows = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.list);
        assertEquals("Eggs", ((TextView) rows.getChildAt(0)).getText().toString());

        receive("Bob", "[\"Tea\"]");
        // add appends the offered items to the current cart, while stop drops the offer and clears
        // mycarttemp without touching mycart.
        press("add");
        assertEquals("[\"Eggs\",\"Tea\"]", prefs.getString("mycart", ""));
        receive("Bob", "[\"Jam\"]");
        press("stop");
        assertEquals("[\"Eggs\",\"Tea\"]", prefs.getString("mycart", ""));
        assertEquals("", prefs.getString("mycarttemp", null));
        assertNull(shadowOf(notifications).getNotification(0));
    }

    @Test
    public void widgetShowsTheIdAndCartAndFollowsTheAppOnPause() {
        prefs.edit().putString("myid", "Ann").putString("mycart", "[\"Milk\",\"Bread\"]").commit();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int widget = shadowOf(manager).createWidget(MyList.class, R.layout.my_list);
        View view = shadowOf(manager).getViewFor(widget);
        // The title is the stored id with a leading space.
        assertEquals(" Ann", ((TextView) view.findViewById(R.id.appwidget_text)).getText().toString());
        assertEquals(2, ((LinearLayout) view.findViewById(R.id.list)).getChildCount());

        ActivityController<MainActivity> controller = restart();
        controller.get().findViewById(R.id.addnew).performClick();
        ((TextView) controller.get().findViewById(R.id.name)).setText("Tea");
        controller.get().findViewById(R.id.save).performClick();
        // The item saved in the activity reaches the widget once the activity pauses, taking the
        // list from two rows to three.
        controller.pause();
        idle();
        view = shadowOf(manager).getViewFor(widget);
        assertEquals(3, ((LinearLayout) view.findViewById(R.id.list)).getChildCount());

        // Tapping the title starts MainActivity.
        view.findViewById(R.id.appwidget_text).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
