/*
 * Handles broadcasts whose "name" extra picks an action on the "shopie-chopie" preferences. "stop"
 * cancels notification 0. "alarm" sets the alarm hour and minute to 0 and starts AlarmSvc.
 * "replace" copies "tempmsg" into "mycart", and any other name copies "mycarttemp" into "mycart";
 * these branches also cancel notification 0. After any named action, both pending values are
 * cleared and an "update_widget" broadcast is sent to MyList.
 */
package arz.shopiechopie;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class MyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("shopie-chopie", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Without a "name" extra the broadcast is ignored and nothing changes.
        if(intent.getStringExtra("name")!=null) {
            if(intent.getStringExtra("name").equals("stop")){
                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    mNotificationManager.cancel(0);
                }
            }else if(intent.getStringExtra("name").equals("alarm")){
                Intent i=new Intent(context, AlarmSvc.class);
                // The values are committed before startService so that they are already written
                // when the service starts.
                editor.putInt("alarmh",0);
                editor.putInt("alarmm",0);
                editor.commit();
                context.startService(i);
            }else if(intent.getStringExtra("name").equals("replace")){
                // If "tempmsg" is missing, the cart becomes an empty string.
                editor.putString("mycart",prefs.getString("tempmsg",""));
                editor.commit();
                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    mNotificationManager.cancel(0);
                }
            }
            else{
                // Any name other than the three above ends up here, including one with no meaning.
                editor.putString("mycart",prefs.getString("mycarttemp",""));
                editor.commit();
                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    mNotificationManager.cancel(0);
                }
            }
            // This clearing runs after every branch, "stop" and "alarm" included, so an unapplied
            // pending cart is discarded.
            editor.putString("mycarttemp","");
            editor.putString("tempmsg","");
            editor.commit();
            Intent widgetup = new Intent(context, MyList.class);
            widgetup.setAction("update_widget");
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, and
            // send() delivers it at once.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, widgetup, PendingIntent.FLAG_CANCEL_CURRENT);
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled send is only logged, so the widget may stay stale.
                e.printStackTrace();
            }
        }
    }
}
