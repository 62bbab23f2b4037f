/*
 * Home-screen widget that shows the saved "myid" value and one row per item of the saved cart, and
 * opens MainActivity when the header or list is tapped. Every broadcast it receives refreshes all
 * of its placed instances.
 */
package arz.shopiechopie;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implementation of App Widget functionality.
 */
public class MyList extends AppWidgetProvider {

    /**
     * Rebuilds one widget: rows are cleared before adding, so repeated updates do not stack
     * duplicates, and cart JSON that fails to parse leaves the list empty.
     */
    static void updateWidget(Context context, final AppWidgetManager appWidgetManager,
                                final int appWidgetId) {
        final SharedPreferences myPrefs = context.getSharedPreferences("shopie-chopie", Context.MODE_PRIVATE);

        String clickMsg = " " + myPrefs.getString("myid", "ID");

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews myRemoteView = new RemoteViews(context.getPackageName(), R.layout.my_list);
        myRemoteView.setTextViewText(R.id.appwidget_text, clickMsg);

        myRemoteView.removeAllViews(R.id.list);
        try {
            JSONArray array = new JSONArray(myPrefs.getString("mycart", "[]"));
            for (int i=0; i<array.length(); i++) {
                RemoteViews listView = new RemoteViews(context.getPackageName(), R.layout.nearby);
                // Each array element is shown through toString, so strings appear as plain text.
                listView.setTextViewText(R.id.listitems, array.get(i).toString());
                myRemoteView.addView(R.id.list, listView);
            }
        } catch (JSONException e) {
        }

        myRemoteView.setOnClickPendingIntent(R.id.appwidget_text, pendingIntent);
        myRemoteView.setOnClickPendingIntent(R.id.list, pendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, myRemoteView);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Overrides the base dispatch, so any broadcast, not only an update, redraws every
        // instance of this widget, and onEnabled and onDisabled are never called from here.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidgetComponentName =
                new ComponentName(context, MyList.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidgetComponentName);
        onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

}
