/*
 * Watches the device location against up to ten saved target slots and, when a slot's range is
 * reached, alerts by speech, the default alarm sound or repeating vibration, while a foreground
 * notification shows the nearest distance. The first onStartCommand sets up preferences, the
 * location manager, speech and the "AlarmStop" receiver, then shows the cart and sounds an alarm
 * chosen by ringer mode. Each later start requests location updates at a 900 ms interval. Both
 * location listeners feed checkLocation, which parses the slots, raises alerts, retunes the update
 * interval by distance step, and stops the service once no slot is enabled.
 */
package arz.shopiechopie;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;
import java.util.Locale;

public class AlarmSvc extends Service implements TextToSpeech.OnInitListener {
    LocationManager myLocManager;
    SharedPreferences myPrefs;

    /**
     * One entry per target slot 0 to 9, matching the "start"+i and "target"+i preference keys;
     * checkLocation overwrites the coordinates in place, and a slot with no saved record keeps its
     * earlier values (0,0 at first).
     */
    Location[] myTargetLoc = {new Location(""), new Location(""), new Location(""),
                                new Location(""), new Location(""), new Location(""),
                                new Location(""), new Location(""), new Location(""),
                                new Location("")};

    MediaPlayer myPlayer = null;
    Vibrator myVibrator = null;
    android.app.NotificationManager myNotMan = null;
    boolean firstStart = false;
    /**
     * Range in meters and alert flag bits per slot: 0x01 vibrates, 0x02 loops the alarm sound and
     * 0x04 speaks the target name.
     */
    int[] myRange = {0, 0,0,0,0,0,0,0,0,0};
    int[] myAlarmFlag = {0, 0,0,0,0,0,0,0,0,0};
    String[] myTargetNm = {"", "","","","","","","","",""};
    String myInfo = "", myTitle = "";
    String myTargetReached = "";
    Location myCurLoc = new Location("");
    /**
     * Distance step in meters that the current update interval was chosen for, not a fix accuracy;
     * a stop broadcast resets it to 0 so the next check picks a fresh step.
     */
    float bestAccuracy = 0f;
    /**
     * Distance to the nearest slot not yet reached in the latest check; 0 means none has been
     * measured yet in that pass.
     */
    float bestDistance = 0;
    //Receiver Class
    protected BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Setting the interval back to 900 and bestAccuracy to 0 makes the next checkLocation
            // treat the interval as unset and choose a new one from the current distance; clearing
            // lastSpeakTime halts the 20-second repeat speech.
            updateInterval = 900;
            bestAccuracy = 0;
            stopped = false;
            lastSpeakTime = 0;

            //Stop Alarm
            if (myPlayer != null) {
                myPlayer.release();
                myPlayer = null;
            }
            if (myVibrator!= null)
                myVibrator.cancel();

            if (myNotMan != null)
                myNotMan.cancelAll();

            //Start Alarm Again
            if (firstStart) {
                // The check reruns only after onStartCommand has set up preferences and the
                // location manager, and it reuses the last position seen.
                checkLocation(myCurLoc);
            }
        }
    };

    LocationListener onGPS = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                Log.e("gps", updateInterval+"");
                // Every GPS fix is checked; network fixes below are filtered against the time of
                // the last check.
                checkLocation(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }


        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    LocationListener onNET = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                // With locsrc 2 (network only) every fix counts; otherwise a network fix is used
                // only when no check has run for longer than updateInterval, so GPS fixes take
                // priority while they keep arriving.
                if (myPrefs.getInt("locsrc", 0) == 2 || System.currentTimeMillis() - lastUpTime > updateInterval) {
                    Log.e("net", updateInterval+"");
                    checkLocation(location);
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    //Location Permission
    public void requestUpdates () {
        // Without both location permissions, the denial is shown and spoken, the service is marked
        // stopped, and no listener is registered.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            myInfo = "Location Permission Denied!";
            tts.speak("Location Permission Denied!", TextToSpeech.QUEUE_FLUSH, null, "1");
            stopped = true;
            showNotification(AlarmSvc.this, 1);
            return;
        }
        // locsrc selects the sources: 0 uses GPS and network, 1 uses GPS only, and 2 uses network
        // only; a disabled or absent provider is skipped. updateInterval is the minimum time
        // between fixes in milliseconds, with no minimum distance.
        if (myPrefs.getInt("locsrc", 0) != 2) {
            LocationProvider provider = myLocManager.getProvider(LocationManager.GPS_PROVIDER);
            if (provider != null) {
                if (myLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    myLocManager.requestLocationUpdates(provider.getName(), updateInterval, 0f, onGPS);
                    myLocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
            }
        }

        if (myPrefs.getInt("locsrc", 0) == 1)
            return;

        LocationProvider provider = myLocManager.getProvider(LocationManager.NETWORK_PROVIDER);
        if (provider != null) {
            if (myLocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                myLocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, updateInterval, 0f, onNET);
                myLocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
    }

    //Notification
    public void showNotification(Context context, int notifyId) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // notifyId only varies the request codes of the two pending intents; the notification
        // itself always uses id 1, so each call replaces the previous one. The stop button sends
        // the "AlarmStop" broadcast that receiver handles.
        PendingIntent pIntent = PendingIntent.getActivity(context, notifyId+1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pStop = PendingIntent.getBroadcast(context, notifyId+1, new Intent("AlarmStop"), PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews myRemoteView = new RemoteViews(getPackageName(), R.layout.notify);
        myRemoteView.setTextViewText(R.id.nottitle, myTitle);
        myRemoteView.setTextViewText(R.id.nottext, myInfo);
        // Timestamp as HH:MM:SS, e.g. 09:05:03.
        myRemoteView.setTextViewText(R.id.time, String.format("%02d:%02d:%02d", Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE), Calendar.getInstance().get(Calendar.SECOND)));
        myRemoteView.setOnClickPendingIntent(R.id.stop, pStop);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_stat_notify)
                        .setContentTitle(myTitle)
                        .setContentText(myInfo)
                        .setContentIntent(pIntent)
                        .setContent(myRemoteView);

        // The add and replace buttons of the shared layout have no role in this service, so they
        // are hidden.
        myRemoteView.setViewVisibility(R.id.addto, View.INVISIBLE);
        myRemoteView.setViewVisibility(R.id.replace, View.INVISIBLE);
        mBuilder.setCustomBigContentView(myRemoteView);
        mBuilder.setCustomContentView(myRemoteView);

        mBuilder = mBuilder.setContentIntent(pIntent);
        myNotMan = (android.app.NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // startForeground keeps the service in the foreground with this notification, and notify
        // posts the same content under the same id.
        this.startForeground(1, mBuilder.build());
        myNotMan.notify(1, mBuilder.build());
    }

    //Start-Play Alarm
    public void playAlarm() {
        try {
            if (myPlayer != null)
                myPlayer.release();
            // Any previous player is released first so only one loop sounds; the default alarm
            // ringtone plays on the alarm stream.
            myPlayer = new MediaPlayer();
            myPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);

            myPlayer.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            myPlayer.prepare();
            myPlayer.start();
            // Each completion starts the sound again through a new player, so it loops until a
            // stop broadcast or onDestroy releases myPlayer.
            myPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                    playAlarm();
                }
            });
        } catch (Exception e) {
            // If the ringtone cannot be loaded or prepared, the error is only logged and no sound
            // plays.
            e.printStackTrace();
        }
    }


    /**
     * Set after a reach or a permission denial; it suppresses the tracking notification and, with
     * lastSpeakTime, enables repeat speech.
     */
    boolean stopped = false;
    /**
     * All times are in milliseconds, and 900 marks an unset interval right after a start or stop
     * broadcast. lastUpTime is when the last tracking check finished, and lastSpeakTime is when
     * the target name was last spoken.
     */
    long updateInterval = 900, lastUpTime = 0, lastSpeakTime = 0;

    /**
     * Compares one fix with every enabled slot. myLocated ends as 0 when no slot is enabled; a hit
     * sets 2 and a miss sets 1, but a hit right after a 1, or a miss right after a 2, gives 3.
     * Reached slots are disabled and alerted; among misses, the nearest sets the title and
     * distance text.
     */
    public void checkLocation(Location curLoc) {
        myCurLoc = curLoc;
        // Reset so that the first miss in this pass always becomes the nearest.
        bestDistance = 0;

        int myLocated = 0;
        // Check Location
        for (int i = 0; i < 10; i++) {
            if (myPrefs.getBoolean("start"+i, false)) {

                // A record has five newline-separated fields: name, latitude, longitude, range in
                // meters and flag bits, e.g. "Shop\n12.5\n77.6\n200\n6" gives range 200 and flags
                // 6, which means speak and sound.
                String tempData = myPrefs.getString("target"+i, "");
                if (!tempData.equals("")) {
                    myTargetNm[i] = tempData.substring(0, tempData.indexOf("\n"));
                    tempData = tempData.substring(tempData.indexOf("\n")+1);
                    myTargetLoc[i].setLatitude(Float.valueOf(tempData.substring(0, tempData.indexOf("\n"))));
                    tempData = tempData.substring(tempData.indexOf("\n")+1);
                    myTargetLoc[i].setLongitude(Float.valueOf(tempData.substring(0, tempData.indexOf("\n"))));
                    tempData = tempData.substring(tempData.indexOf("\n")+1);
                    myRange[i] = Integer.valueOf(tempData.substring(0, tempData.indexOf("\n")));
                    tempData = tempData.substring(tempData.indexOf("\n")+1);
                    myAlarmFlag[i] = Integer.valueOf(tempData);
                }

                // A slot counts as reached when the straight-line distance in meters is within its
                // range, whatever the fix accuracy.
                if (curLoc.distanceTo(myTargetLoc[i])<= myRange[i]) {
                    if (myLocated == 1) {
                        myLocated = 3;
                    } else {
                        myLocated = 2;
                    }

                    // Clearing "start"+i makes every later check skip this slot, so each target
                    // alerts once.
                    SharedPreferences.Editor editor = myPrefs.edit();
                    editor.putBoolean("start"+i, false);
                    editor.commit();

                    myTargetReached = myTargetNm[i];
                    myInfo = "Reached(" + myRange[i] + String.format("m) with %.0fm accuracy", curLoc.getAccuracy());
                    // Creates the speech engine on demand when none exists yet.
                    if(tts == null) {
                        tts = new TextToSpeech(this, this);
                    }

                    // Sound and speech need a flag value above 1, while vibration is tested on its
                    // own below, so flags 1 only vibrate and flags 7 use all three.
                    if (myAlarmFlag[i] > 1) {
                        if ((myAlarmFlag[i] & 0x04) == 0x04) {
                            // Recording the time lets locationCheck repeat the name every 20
                            // seconds once the stopped state is set.
                            lastSpeakTime = System.currentTimeMillis();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                tts.speak("Reached " + myTargetReached, TextToSpeech.QUEUE_FLUSH, null, "1");
                            else
                                tts.speak("Reached " + myTargetReached, TextToSpeech.QUEUE_FLUSH, null);
                        }

                        if ((myAlarmFlag[i] & 0x02) == 0x02) {
                            playAlarm();
                        }
                    }

                    boolean vPermission = true;
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && (checkSelfPermission(Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED)) {
                        vPermission = false;
                    }

                    if (vPermission && (myAlarmFlag[i] & 0x01) == 0x01) {
                        myVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        // Pattern of no delay, 300 ms on and 1000 ms off, repeating from index 0
                        // until cancel.
                        myVibrator.vibrate(new long[]{0, 300, 1000}, 0);
                    }

                } else {
                    if (myLocated == 2) {
                        myLocated = 3;
                    } else {
                        myLocated = 1;
                    }

                    // Keeps the text for the closest unreached slot, e.g. slots at 4200 m and 900
                    // m leave "900 +/- <accuracy> meters Away" with the 900 m slot's name as
                    // title.
                    if (bestDistance == 0 || bestDistance > curLoc.distanceTo(myTargetLoc[i])) {
                        myInfo = String.format("%.0f", curLoc.distanceTo(myTargetLoc[i])) + " +/- " + String.format("%.0f", curLoc.getAccuracy()) + " meters Away";
                        myTitle = myTargetNm[i];
                        bestDistance = curLoc.distanceTo(myTargetLoc[i]);
                    }
                }
            }
        }

        // All notifications are cleared before the one for this check is posted.
        myNotMan = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (myNotMan != null)
            myNotMan.cancelAll();

        // No slot is enabled any more, so the service stops itself.
        if (myLocated == 0) {
            stopSelf();
        } else {
            if (myLocated == 1) {
                // Re-request updates with a shorter interval when the nearest target crosses a distance step
                if (bestAccuracy < bestDistance || updateInterval == 900
                        || (bestDistance < 50000 && bestAccuracy > 50000) || (bestDistance < 10000 && bestAccuracy > 10000)
                        || (bestDistance < 5000 && bestAccuracy > 5000) || (bestDistance < 3000 && bestAccuracy > 3000)
                        || (bestDistance < 1000 && bestAccuracy > 1000)) {
                    // Steps are 1 s under 1 km, 10 s under 3 km, 30 s under 5 km, 60 s under 10
                    // km, 5 min under 50 km, else 10 min. Example: at interval 900 and 4000 m, the
                    // interval becomes 30000 with step 4000; a later fix at 2500 m passes the 3000
                    // test and gives 10000 with step 3000; moving out to 6000 m passes the first
                    // test and gives 60000.
                    if (bestAccuracy < bestDistance || updateInterval == 900) {
                        updateInterval = (bestDistance<1000)?1000:(bestDistance<3000)?10000:(bestDistance<5000)?30000:(bestDistance<10000)?60000:(bestDistance<50000)?300000:600000;
                        bestAccuracy = bestDistance;
                    }
                    if (bestDistance < 50000 && bestAccuracy > 50000) {
                        updateInterval = 300000;
                        bestAccuracy = 50000;
                    }
                    if (bestDistance < 10000 && bestAccuracy > 10000) {
                        updateInterval = 60000;
                        bestAccuracy = 10000;
                    }
                    if (bestDistance < 5000 && bestAccuracy > 5000) {
                        updateInterval = 30000;
                        bestAccuracy = 5000;
                    }
                    if (bestDistance < 3000 && bestAccuracy > 3000) {
                        updateInterval = 10000;
                        bestAccuracy = 3000;
                    }
                    if (bestDistance < 1000 && bestAccuracy > 1000) {
                        updateInterval = 1000;
                        bestAccuracy = 1000;
                    }
                    // Registering the same listeners again replaces their earlier interval.
                    requestUpdates();
                }

                if (!stopped)
                    showNotification(this, 1);

                // Marks this check's time for onNET's filter and for locationCheck's delay test.
                lastUpTime = System.currentTimeMillis();
            } else {
                // A reach, with or without unreached slots, switches to the stopped state and
                // posts the notification with request codes based on 999.
                stopped = true;
                showNotification(this, 999);
            }

            // State 2 removes both listeners; state 3 keeps them registered so checks continue.
            if (myLocated == 2) {
                myLocManager.removeUpdates(onGPS);
                myLocManager.removeUpdates(onNET);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        // Releases the player, speech, vibration, notifications, listeners and the stop receiver,
        // and clears firstStart so a later start runs the full setup again.
        handler = null;
        stopped = false;

        //Stop Alarm
        if (myPlayer != null) {
            myPlayer.release();
            myPlayer = null;
        }
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        if (myVibrator!= null)
            myVibrator.cancel();

        if (myNotMan != null)
            myNotMan.cancelAll();

        myLocManager.removeUpdates(onGPS);
        myLocManager.removeUpdates(onNET);
        unregisterReceiver(receiver);
        firstStart = false;
    }

    TextToSpeech tts = null;
    @Override
    public void onInit(int status) {
        // Speech is set to US English; an unsupported language or a failed init is only logged.
        if (status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(Locale.US);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("error", "This Language is not supported");
            }
        } else {
            Log.e("error", "Initilization Failed!");
        }

    }

    Handler handler = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A first start sets everything up, shows the cart and sounds an alarm at once; later
        // starts, including those from locationCheck, re-request location updates instead.
        if (!firstStart) {
            firstStart = true;

            if(tts == null) {
                tts = new TextToSpeech(this, this);
            }

            myPrefs = getSharedPreferences("shopie-chopie", Context.MODE_PRIVATE);

            myLocManager = (LocationManager) getSystemService(LOCATION_SERVICE);

            //Register Stop Broadcast
            registerReceiver(receiver, new IntentFilter("AlarmStop"));

            // The cart is a JSON string list turned into lines, e.g. ["milk","eggs"] becomes
            // "milk\neggs".
            myInfo = myPrefs.getString("mycart", "").replace("\"","").replace(",", "\n").replace("[", "").replace("]", "");
            myTitle = "Shopie";
            showNotification(AlarmSvc.this, 0);

            //Start Alarm Auto Again
            AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
            // A normal ringer plays the looping alarm, silent and vibrate modes both vibrate
            // instead, and any other mode gives no alert.
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_NORMAL:
                    playAlarm();
                    break;
                case AudioManager.RINGER_MODE_SILENT:
                    myVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    myVibrator.vibrate(new long[]{0, 300, 1000}, 0);
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    myVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    myVibrator.vibrate(new long[]{0, 300, 1000}, 0);
                    break;
            }

        } else {

            if (!stopped)
                showNotification(AlarmSvc.this, 1);
            // Resetting the interval to 900 makes the next check choose a fresh distance step.
            updateInterval = 900;
            requestUpdates();

            return START_STICKY;
        }

        return START_STICKY;
    }

    /**
     * Watchdog for stale fixes. With updateInterval 10000, a gap over 10 s appends "(Delay in
     * Info)" once, and a gap over 60 s replaces the text with the source warning. Either case
     * restarts the service unless stopped, which re-requests updates. The watchdog reruns after 20
     * s, or after 60 s once the interval reaches 60000.
     */
    private Runnable locationCheck = new Runnable(){
        public void run(){
            if (lastUpTime > 0 && (System.currentTimeMillis()-lastUpTime) > (updateInterval<60000? 60000: updateInterval)) {
                myInfo = "CHECK LOCATION SOURCE!!!";
                if (!stopped) {
                    getApplicationContext().startService(new Intent(getApplicationContext(), AlarmSvc.class));
                }
            } else if (lastUpTime > 0 && (System.currentTimeMillis()-lastUpTime) > updateInterval) {
                if (!myInfo.contains("(Delay in Info)"))
                    myInfo += "(Delay in Info)";

                if (!stopped) {
                    getApplicationContext().startService(new Intent(getApplicationContext(), AlarmSvc.class));
                }
            }

            // After a reach, the target name is repeated every 20 seconds until a stop broadcast
            // clears lastSpeakTime.
            if (stopped && lastSpeakTime > 0 && (System.currentTimeMillis() - lastSpeakTime) > 20000) {
                lastSpeakTime = System.currentTimeMillis();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    tts.speak("Reached " + myTargetReached, TextToSpeech.QUEUE_FLUSH, null, "1");
                else
                    tts.speak("Reached " + myTargetReached, TextToSpeech.QUEUE_FLUSH, null);
            }

            handler.postDelayed(this, (updateInterval<60000? 2*updateInterval: 60000));

        }
    };
}
