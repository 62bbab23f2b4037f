/*
 * Handles incoming Firebase Cloud Messaging data messages whose "title" field picks the action:
 * storing version or word strings, writing a typed preference from "key@#value" text, or merging a
 * JSON list of items into a pending copy of the saved cart. Some cases post a notification built
 * on the shared custom layout, whose stop, replace and add buttons broadcast to MyReceiver with a
 * "name" extra naming the button pressed.
 */
package arz.shopiechopie;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Every call uses notification id 0, so a new message replaces the previous one; tapping the
     * body opens MainActivity through a one-shot intent.
     */
    private void showNotification(String title, String msg) {
        SharedPreferences myAppPrefs = getApplicationContext().getSharedPreferences("shopie-chopie", Context.MODE_PRIVATE);

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        Intent stopIntent = new Intent(this, MyReceiver.class);
        stopIntent.putExtra("name", "stop");
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 0 /* Request code */, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(msg.equals("Reminder")? R.drawable.ic_remind: R.drawable.ic_stat_notify)
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)
                .setSound(defaultUri)
                .setContentIntent(pendingIntent);


        RemoteViews myRemoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notify);
        // Time shown as HH:MM, e.g. 14:07.
        myRemoteView.setTextViewText(R.id.time, String.format("%02d:%02d", Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE)));
        myRemoteView.setTextViewText(R.id.nottitle, title);
        myRemoteView.setTextViewText(R.id.nottext, msg);
        myRemoteView.setOnClickPendingIntent(R.id.stop, stopPendingIntent);
        // Request codes 0, 1 and 2 keep the three broadcasts apart, because intents that differ
        // only in extras would otherwise resolve to one PendingIntent and share a single "name".
        stopIntent.putExtra("name", "replace");
        myRemoteView.setOnClickPendingIntent(R.id.replace, PendingIntent.getBroadcast(this, 1 /* Request code */, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        stopIntent.putExtra("name", "add");
        myRemoteView.setOnClickPendingIntent(R.id.addto, PendingIntent.getBroadcast(this, 2 /* Request code */, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        // The expanded view is used only for multi-line bodies, such as item lists.
        if (msg.contains("\n"))
            notificationBuilder.setCustomBigContentView(myRemoteView);
        notificationBuilder.setCustomContentView(myRemoteView);
        notificationBuilder.setContentIntent(pendingIntent);

        // An update notice, recognised by a title equal to the saved "update" text, hides the
        // replace button and makes the add button open the app's store page.
        if (title.equals(myAppPrefs.getString("update", "Update"))) {
            myRemoteView.setViewVisibility(R.id.replace, View.INVISIBLE);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=arz.shopiechopie"));
            myRemoteView.setOnClickPendingIntent(R.id.addto, PendingIntent.getActivity(this, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // A message without a data title, such as a notification-only message, sets nothing.
        if (remoteMessage.getData().get("title") == null)
            return;

        try {
            SharedPreferences myAppPrefs = getApplicationContext().getSharedPreferences("shopie-chopie", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = myAppPrefs.edit();
            // Version and word messages only store their text; the app version message also posts
            // a notification under the saved update title.
            if (remoteMessage.getData().get("title").equals("ServerShopie")) {
                editor.putString("UpVer", remoteMessage.getData().get("text"));
            } else if (remoteMessage.getData().get("title").equals("ServerShopieApp")){
                editor.putString("AppVer", remoteMessage.getData().get("text"));
                showNotification(myAppPrefs.getString("update", "Update"), remoteMessage.getData().get("text"));
            } else if (remoteMessage.getData().get("title").equals("ServerShopieWord")){
                editor.putString("word", remoteMessage.getData().get("text"));
            } else if (remoteMessage.getData().get("title").equals("SetInt")){
                // The text splits at the first "@#", so "count@#5" stores int 5 under the key
                // "count"; SetLong and SetText use the same form with a long or string value.
                editor.putInt(remoteMessage.getData().get("text").substring(0, remoteMessage.getData().get("text").indexOf("@#")), Integer.valueOf(remoteMessage.getData().get("text").substring(remoteMessage.getData().get("text").indexOf("@#")+2)));
                editor.commit();
            } else if (remoteMessage.getData().get("title").equals("SetLong")){
                editor.putLong(remoteMessage.getData().get("text").substring(0, remoteMessage.getData().get("text").indexOf("@#")), Long.valueOf(remoteMessage.getData().get("text").substring(remoteMessage.getData().get("text").indexOf("@#")+2)));
                editor.commit();
            } else if (remoteMessage.getData().get("title").equals("SetText")){
                editor.putString(remoteMessage.getData().get("text").substring(0, remoteMessage.getData().get("text").indexOf("@#")), remoteMessage.getData().get("text").substring(remoteMessage.getData().get("text").indexOf("@#")+2));
                editor.commit();
            } else {
                // A "Reminder" text shows the title with the reminder icon. "Reminder" is not a
                // JSON list, so parsing below then throws, and the catch leaves the editor
                // uncommitted.
                if (remoteMessage.getData().get("text").equals("Reminder"))
                    showNotification(remoteMessage.getData().get("title"), "Reminder");

                // Example: a saved cart ["milk","eggs"] and a message ["eggs","bread"] give
                // mycarttemp ["milk","eggs","bread"] and tempAdded ["bread"]. A repeat within the
                // message is added once because each addition joins tempOrg. The saved "mycart"
                // key is left unchanged here.
                JSONArray tempAdded = new JSONArray("[]");
                JSONArray tempOrg = new JSONArray(myAppPrefs.getString("mycart", "[]"));
                JSONArray tempNew = new JSONArray(remoteMessage.getData().get("text"));
                for (int j = 0; j<tempNew.length(); j++) {
                    boolean found = false;
                    for (int i = 0; i<tempOrg.length(); i++) {
                        if (tempOrg.getString(i).equals(tempNew.getString(j))) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        tempOrg.put(tempNew.get(j));
                        tempAdded.put(tempNew.get(j));
                    }
                }
                editor.putString("mycarttemp", tempOrg.toString());
                // The message list is kept as received under tempmsg.
                editor.putString("tempmsg", tempNew.toString());

                // A notification is posted only when at least one new item was added, and it lists
                // the whole message, one item per line.
                if (tempAdded.length() > 0) {
                    showNotification(remoteMessage.getData().get("title"), tempNew.toString().replace("\"", "").replace(",", "\n").replace("[", "").replace("]", ""));
                }
            }
            editor.commit();
        } catch (JSONException e) {
            Log.e("MyFirebaseMsgService", "Message text is not a list: " + e.getMessage());
        }
    }
}
