/*
 * Keeps item lists, a cart, a custom list, contacts and groups, and shows them as list views and
 * image grids. Localized labels and per-category item lists arrive from the Firebase realtime
 * database through connectFirebase and loadFirebaseData, which copy everything into
 * SharedPreferences; refreshUi then rebuilds every view from those preferences. The cart and the
 * custom list share one backing list, cartItems, and the visibility of the fab view decides which
 * one it holds: visible means the cart saved as "mycart", hidden means the custom list saved as
 * "mylistitem". A device location starts a PlacesTask nearby search whose results fill the nearby
 * list, and the send dialog pushes the cart as JSON to chosen contacts through a
 * notificationRequests node. Paired list views forward touches to each other so they scroll
 * together, and item clicks are acted on only from the list that owned the gesture.
 */
package arz.shopiechopie;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Raw list of language names read from the "Languages" snapshot in loadFirebaseData;
     * selectLanguage indexes it by the tapped row of the language list, so it has to be filled
     * before that list is shown.
     */
    List languageList;

    /**
     * Touch-ownership state for the four pairs of side-by-side lists. A *TouchedView field holds
     * the list that started the current gesture and is cleared on ACTION_UP, when the matching
     * *ReleasedView field records that list. Click handlers compare the clicked list with the
     * released view, so only the list the finger was on acts on a tap and the copy forwarded to
     * its partner is ignored.
     */
    View mainTouchedView;
    View mainReleasedView;
    View myListTouchedView;
    View myListReleasedView;
    View contactTouchedView;
    View contactReleasedView;
    View groupTouchedView;
    View groupReleasedView;

    /**
     * Last parsed Places response body, written on the PlacesTask background thread.
     */
    JSONObject placesResponse;
    /**
     * A search URL is built as this prefix + "lat,lng" + keywordQuery + apiKeyParam. refreshUi
     * rebuilds keywordQuery from the "search" preference and onCreate rebuilds apiKeyParam from
     * the "gpik" preference, so the literals here only matter before those run.
     */
    String placesUrlPrefix = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?location=";
    String keywordQuery = "&rankby=distance&keyword=";
    String apiKeyParam = "&key=";
    /**
     * Each ArrayAdapter wraps one of the ArrayLists below, so add, remove and clear on the adapter
     * change that list directly; code that saves new JSONArray(cartItems) therefore saves what
     * myListAdapter shows. The item lists are paired with marker lists of the same length:
     * myListAdapter with myListRemAdapter ("-" per row), mainListAdapter with mainAddAdapter
     * ("+"), contactAdapter with contactAddAdapter ("+") and groupItemAdapter with
     * groupItemRemAdapter ("-").
     */
    ArrayAdapter<String> categoryAdapter;
    ArrayAdapter<String> languageAdapter;
    ArrayAdapter<String> mainListAdapter;
    ArrayAdapter<String> myListRemAdapter;
    ArrayAdapter<String> mainAddAdapter;
    ArrayAdapter<String> myListAdapter;
    ArrayAdapter<String> nearbyAdapter;
    ArrayAdapter<String> contactAdapter;
    ArrayAdapter<String> contactAddAdapter;
    ArrayAdapter<String> groupAdapter;
    ArrayAdapter<String> groupItemAdapter;
    ArrayAdapter<String> groupItemRemAdapter;
    ArrayAdapter<String> sendListAdapter;
    /**
     * Category names as shown in the category list. Row 0 of that list is the custom list, so list
     * position p maps to categories[p - 1] and the items of that category are stored in
     * preferences under that name.
     */
    JSONArray categories = null;
    /**
     * Root database reference; set in connectFirebase and userset, and used by selectLanguage,
     * which therefore needs one of those to have run first.
     */
    DatabaseReference firebaseDb = null;
    String tempValue;
    /**
     * Backing lists for the adapters above. mainItems holds the rows of the selected category and
     * also feeds the item grid, so a grid position and a list position name the same item.
     */
    ArrayList<String> mainItems = new ArrayList<>();
    ArrayList<String> mainAddItems = new ArrayList<>();
    /**
     * Shared by the cart and the custom list. Rows are an item name optionally followed by " : "
     * and a comment, for example "Milk : 2 bottles"; only the part before " : " names the item
     * image.
     */
    ArrayList<String> cartItems = new ArrayList<>();
    ArrayList<String> cartRemItems = new ArrayList<>();
    ArrayList<String> nearbyItems = new ArrayList<>();
    ArrayList<String> languageItems = new ArrayList<>();
    ArrayList<String> categoryItems = new ArrayList<>();
    ArrayList<String> contactItems = new ArrayList<>();
    ArrayList<String> contactAddItems = new ArrayList<>();
    ArrayList<String> groupItems = new ArrayList<>();
    ArrayList<String> groupItemItems = new ArrayList<>();
    ArrayList<String> groupItemRemItems = new ArrayList<>();
    ArrayList<String> sendItems = new ArrayList<>();
    /**
     * Every list, label and flag of the activity is persisted here as strings, mostly JSON arrays,
     * and always written with commit so a read right after sees the new value.
     */
    SharedPreferences prefs = null;

    /**
     * Language name used as the database child that holds the labels and item lists.
     */
    String language = "English";

    /**
     * itemGrid shows the images of mainItems and cartGrid those of cartItems; both adapters are
     * rebuilt from scratch after every change instead of being updated in place.
     */
    private GridView itemGrid;
    private GridView cartGrid;
    private ImageGridAdapter itemGridAdapter;
    private ImageGridAdapter cartGridAdapter;
    /**
     * Shown on grid tiles whose item has no img/<name>.jpg file.
     */
    Bitmap placeholderBitmap;
    /**
     * Image of the last tapped grid tile; addItemToCart writes it as img/<name>.jpg when no file
     * exists yet and then clears it.
     */
    Bitmap selectedBitmap;
    /**
     * Three snapshots that connectFirebase collects before loadFirebaseData runs; loadFirebaseData
     * reads all three, so none may be null at that point.
     */
    DataSnapshot languageSnapshot;
    DataSnapshot versionSnapshot;
    DataSnapshot languagesSnapshot;
    /**
     * Shown from onBackPressed when loaded; its close handler records the day and finishes the
     * activity.
     */
    InterstitialAd interstitialAd;
    DisplayMetrics displayMetrics;

    /**
     * Mirrors the ".info/connected" node of the database; connectFirebase only loads data while it
     * is true.
     */
    boolean connected = false;
    /**
     * Request parked while waiting for a connection: 0 none, 1 reload labels, 2 reload and then
     * show the language picker. The connected listener replays it as connectFirebase(connectMode
     * == 2), and onBackPressed cancels it by setting 0.
     */
    int connectMode = 0;
    /**
     * Reset to 0 by loadFirebaseData and refreshUi and printed when the picture download throws.
     */
    int stepIndex = 0;
    /**
     * It becomes 1 when the item dialog is opened, and pickImage only starts the item image picker
     * while it is 1. A value of 2 means img/test.jpg holds a new item picture that addItemToCart
     * renames after the item.
     */
    int imageState = 0; //0: none 1:ready 2:captured
    /**
     * Countdown for the three database listeners registered by connectFirebase. Each arrival that
     * finds a value above 1 decrements it, and the one that finds 1 is the last and runs
     * loadFirebaseData. Example: 3 → first arrival makes 2 → second makes 1 → third sees 1 and
     * loads.
     */
    int pendingLoads = 0;
    /**
     * "results" array of the last Places response; it starts empty, so onCreate and onPostExecute
     * skip filling the nearby list until a search returns something.
     */
    JSONArray placesResults = new JSONArray();
    /**
     * Index into groupItems of the group whose members are shown; the group name at this index is
     * also the preference key under which those members are saved.
     */
    int selectedGroupIndex = 0;
    /**
     * Row text that addItemToCart adds, as "name" or "name : comment"; an empty string means there
     * is nothing to add.
     */
    String selectedItemName = "";
    /**
     * Requested together with request code 1001, which onRequestPermissionsResult checks.
     */
    private static final String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    /**
     * Coordinates of the latest fix, put into the Places request URL.
     */
    double latitude = 0;
    double longitude = 0;
    /**
     * On its first fix it stores the coordinates, unregisters itself so this provider starts only
     * one search per request, and runs a PlacesTask for that position.
     */
    LocationListener gpsListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            if(location != null) {
                Log.d("GPS", "Location");
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                // Removing the listener here keeps later fixes from starting more searches until
                // getloc registers it again.
                lm.removeUpdates(this);
                PlacesTask placesTask = new PlacesTask();
                placesTask.execute(placesUrlPrefix + latitude + "," + longitude + keywordQuery + apiKeyParam);
            }
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) { }
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };
    /**
     * Same handling as gpsListener for fixes from the network provider; both can fire, so one
     * getloc call may run up to two searches.
     */
    LocationListener networkListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            if(location != null) {
                Log.d("Net", "Location");
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                lm.removeUpdates(this);
                PlacesTask placesTask = new PlacesTask();
                placesTask.execute(placesUrlPrefix + latitude + "," + longitude + keywordQuery + apiKeyParam);
            }
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * Answers whether location may be read; see hasPermission for which grants count.
     */
    private boolean hasFineLocationPermission() {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }
    /**
     * Returns true when the named permission or coarse location is granted, so a coarse-only grant
     * also passes.
     */
    private boolean hasPermission(String permission) {
        return ((checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)|| (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED));
    }

    /**
     * Looks the native ad view up by id in the activity layout, fills headline, icon, body and
     * call-to-action views from the ad and registers each with the ad view. Any exception thrown
     * while filling ends the method before setNativeAd is called.
     */
    private void populateNativeAd(ViewGroup rootView, UnifiedNativeAd ad, int viewId) {
        final UnifiedNativeAdView adView = findViewById(viewId);
        TextView headline = null;
        try {
            headline = adView.findViewById(R.id.appinstall_headline);
            headline.setText(ad.getHeadline());
            adView.setHeadlineView(headline);

            ImageView appIcon = adView.findViewById(R.id.appinstall_app_icon);
            appIcon.setImageDrawable(ad.getIcon().getDrawable());
            adView.setIconView(appIcon);
            TextView appBody = adView.findViewById(R.id.appinstall_body);
            appBody.setText(ad.getBody());
            adView.setBodyView(appBody);
            Button callToAction = adView.findViewById(R.id.appinstall_call_to_action);
            callToAction.setText(ad.getCallToAction());
            adView.setCallToActionView(callToAction);
            // Registering the ad last, after all asset views are set, lets the ad view bind clicks
            // to those views.
            adView.setNativeAd(ad);
        }
        catch(Exception ex) {
        }
    }

    /**
     * Builds one tile per row in list order. The image key is the row text before " : ",
     * lowercased, and the file is img/<key>.jpg; a row without a file gets the placeholder.
     * Example: "Milk : 2 bottles" → "milk" → img/milk.jpg.
     */
    private ArrayList<GridItem> buildGridItems(ArrayList<String> items) {
        ArrayList<GridItem> imageItems = new ArrayList<GridItem>();

        String itemName;
        for (int i = 0; i < items.size(); i++) {
            // indexOf(" : ") > 0 means a row that starts with the separator keeps its whole text
            // as key; lowercasing does not change the index because the separator characters are
            // unaffected.
            itemName = items.get(i).indexOf(" : ")>0?items.get(i).toLowerCase().substring(0, items.get(i).indexOf(" : ")):items.get(i).toLowerCase();
            String path = getDir("img", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + itemName +".jpg";
            if(new File(path).exists()) {
                Bitmap bm = BitmapFactory.decodeFile(path);
                // Tile size is widthPixels * 4 / 19 in integer math, matching the column width set
                // in onCreate; on a 1080-pixel-wide screen it is 4320 / 19 = 227.
                imageItems.add(new GridItem(bm, items.get(i), displayMetrics.widthPixels * 4/19));
            }
            else
                imageItems.add(new GridItem(placeholderBitmap, items.get(i), displayMetrics.widthPixels * 4/19));
        }
        return imageItems;
    }
    /**
     * Returns a new bitmap of the same size whose corners outside a rounded rectangle of the given
     * radius are transparent. With a square bitmap and radius = width / 2, as onActivityResult
     * uses, the result is a circle.
     */
    public static Bitmap roundBitmap(Bitmap bitmap, int radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        float roundPx = radius;
        paint.setAntiAlias(true);
        // Clears the new bitmap to fully transparent, so pixels outside the shape stay
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps source pixels only where the rounded rectangle was already drawn, which
        // cuts the picture to that shape; the grey paint colour only serves as the mask.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Builds an ad request and loads the interstitial that onBackPressed shows once it reports
     * loaded.
     */
    private void loadAdRequest() {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adRequestBuilder.addTestDevice("019CB702659FF2752285F3BA4AE15079");
        AdRequest adRequest = adRequestBuilder.build();
        interstitialAd.loadAd(adRequest);
    }
    /**
     * Pushes one {from, username, message} map under notificationRequests with a generated push
     * key, so repeated sends never overwrite each other; "username" carries the recipient ID.
     */
    public static void sendNotification(String fromId, String toId, String message){
        final DatabaseReference firebaseDb = FirebaseDatabase.getInstance().getReference().child("notificationRequests");
        Map notification = new HashMap<>();
        notification.put("from", fromId);
        notification.put("username", toId);
        notification.put("message", message);
        firebaseDb.push().setValue(notification);
    }
    /**
     * Opens the item dialog empty with the add icon as picture. The comment field is shown only in
     * cart mode (fab visible); in custom-list mode only the name can be entered. Setting
     * imageState to 1 lets a tap on the picture start the image picker.
     */
    public void Addnewtomylist(View b) {
        selectedItemName = "";
        findViewById(R.id.enlarge).setVisibility(View.VISIBLE);
        findViewById(R.id.newcontact).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.enlarge)).setImageResource(R.drawable.add);
        ((TextView) findViewById(R.id.people)).setText(prefs.getString("Name", "+") + ":");
        ((TextView) findViewById(R.id.idtext)).setText(prefs.getString("Comment", "Comment") + ":");
        ((TextView) findViewById(R.id.name)).setText("");
        ((TextView) findViewById(R.id.id)).setText("");
        // fab hidden means the custom list is being edited, where rows carry no comment.
        if(findViewById(R.id.fab).getVisibility()!=View.VISIBLE) {
            findViewById(R.id.idtext).setVisibility(View.INVISIBLE);
            findViewById(R.id.id).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.idtext).setVisibility(View.VISIBLE);
            findViewById(R.id.id).setVisibility(View.VISIBLE);
        }

        imageState = 1;
    }
    /**
     * Streams every entry of the zip archive into destination, creating folders as needed and
     * copying data in 8 KB chunks.
     */
    public static void unzipFile(File source, File destination) throws IOException {
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(source)));
        byte[] data = new byte[8192];

        try {
            ZipEntry ze;
            // The trailing separator makes the prefix test exact: with destination ".../img", a
            // path under ".../img2" does not start with ".../img/" and is skipped.
            String destinationPath = destination.getCanonicalPath() + File.separator;
            while ((ze = zin.getNextEntry()) != null) {
                File f = new File(destination, ze.getName());
                // skip entries whose path would leave the destination folder
                if (!f.getCanonicalPath().startsWith(destinationPath))
                    continue;
                // An existing mypic.png is kept, so a profile picture set on this device survives
                // the picture download.
                if (ze.getName().equals("mypic.png") && f.exists())
                    continue;
                // For a file entry the parent folder is created; for a folder entry the folder
                // itself, after which the entry is skipped because it has no data.
                File dir = ze.isDirectory() ? f : f.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());

                if (ze.isDirectory())
                    continue;
                FileOutputStream fout = new FileOutputStream(f);

                try {
                    int count;
                    // read returns -1 at the end of the current entry, not of the archive, so the
                    // loop copies exactly one file and getNextEntry moves on.
                    while ((count = zin.read(data)) != -1)
                        fout.write(data,0,count);
                }
                finally {
                    fout.close();
                }
            }
        }
        finally {
            zin.close();
        }
    }
    /**
     * In cart mode, a tapped category item that is already in the cart (compared by the part
     * before " : ") opens that row for editing with the delete button shown; otherwise the dialog
     * opens prefilled with the name and an empty comment. In custom-list mode the item is added
     * directly. Example: tapping "Milk" while the cart holds "Milk : 2" sets editIndex to that
     * row.
     */
    public void selectItem(int pos) {
        selectedItemName = "";
        findViewById(R.id.enlarge).setVisibility(View.VISIBLE);
        String itemname = mainListAdapter.getItem(pos);
        if(findViewById(R.id.fab).getVisibility()==View.VISIBLE) {
            for (int i = 0; i < myListAdapter.getCount(); i++) {
                // Compares only the name part, so "Milk : 2" and "Milk" count as the same item.
                String nm = myListAdapter.getItem(i).indexOf(" : ")> 0?myListAdapter.getItem(i).substring(0, myListAdapter.getItem(i).indexOf(" : ")):myListAdapter.getItem(i);
                if (itemname.equals(nm)) {
                    editIndex = i;
                    findViewById(R.id.delete).setVisibility(View.VISIBLE);
                    showItemDetails(i);
                    return;
                }
            }
            findViewById(R.id.newcontact).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.people)).setText(prefs.getString("Name", "+") + ":");
            ((TextView) findViewById(R.id.idtext)).setText(prefs.getString("Comment", "Comment") + ":");
            ((TextView) findViewById(R.id.name)).setText(itemname);
            ((TextView) findViewById(R.id.id)).setText("");
            findViewById(R.id.idtext).setVisibility(View.VISIBLE);
            findViewById(R.id.id).setVisibility(View.VISIBLE);
        }
        else {
            // Custom-list mode adds the bare name with no dialog.
            selectedItemName = itemname;
            addItemToCart(pos);
        }
    }
    /**
     * Row being edited in the cart, custom list or contact list; -1 means none. Within the
     * contacts panel removeItem also uses it to tell a contact removal (>= 0) from a group-member
     * removal (< 0).
     */
    int editIndex = -1;
    /**
     * Adds selectedItemName to the shared list unless it is empty or already present as exactly
     * the same text. Before adding it stores an image for the item if none exists, then saves the
     * list under "mycart" or "mylistitem" by mode and rebuilds the cart grid.
     */
    public void addItemToCart(int pos) {
        // New adapters over the same backing lists, so nothing already in cartItems is lost.
        myListAdapter = new ArrayAdapter<String>(
                getApplicationContext(),
                R.layout.listview, cartItems);
        ((ListView) findViewById(R.id.mylist)).setAdapter(myListAdapter);
        myListRemAdapter = new ArrayAdapter<String>(
                getApplicationContext(),
                R.layout.mylist, cartRemItems);
        ((ListView) findViewById(R.id.mylistrem)).setAdapter(myListRemAdapter);

        if (!cartItems.contains(selectedItemName)&&!selectedItemName.equals("")) {
            String itemName = selectedItemName.indexOf(" : ")>0?selectedItemName.substring(0, selectedItemName.indexOf(" : ")):selectedItemName;
            // A picture taken for this dialog is in img/test.jpg; renaming it gives the item its
            // image and resets imageState.
            if(imageState ==2) {
                File from = new File(getDir("img", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + "test.jpg");
                File to = new File(getDir("img", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + itemName.toLowerCase() + ".jpg");
                from.renameTo(to);
                imageState = 0;
            }
            // Without an image file, the bitmap of the tapped grid tile is saved under the item
            // name. In cart mode the name is also appended to the "mylistitem" and "newimages"
            // JSON strings by text: "[]" becomes "[\"Tea\"]", and "[\"Milk\"]" becomes "[\"Milk\",
            // \"Tea\"]" by replacing the closing bracket.
            if(!new File(getDir("img", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + itemName.toLowerCase() +".jpg").exists() &&selectedBitmap !=null) {
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(new File(getDir("img", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + itemName.toLowerCase() +".jpg"));
                    selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                    selectedBitmap = null;
                    if(findViewById(R.id.fab).getVisibility()==View.VISIBLE) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("mylistitem", prefs.getString("mylistitem", "[]").equals("[]") ? ("[\"" + itemName + "\"]") : prefs.getString("mylistitem", "[]").replace("]", ", \"" + itemName + "\"]"));
                        editor.putString("newimages", prefs.getString("newimages", "[]").equals("[]") ? ("[\"" + itemName + "\"]") : prefs.getString("newimages", "[]").replace("]", ", \"" + itemName + "\"]"));
                        editor.commit();
                    }
                } catch (IOException e) {
                }
            }

            // Both adapters grow by one so the list and its "-" column stay row-aligned.
            myListAdapter.add(selectedItemName);
            myListRemAdapter.add("-");
            SharedPreferences.Editor editor;
            String sharedItems;
            // The whole list is reserialized from cartItems, so the saved array always matches
            // what is shown.
            if (findViewById(R.id.fab).getVisibility() == View.VISIBLE) {
                editor = prefs.edit();
                sharedItems = new JSONArray(cartItems).toString();
                editor.putString("mycart", sharedItems);
            } else {
                editor = prefs.edit();
                sharedItems = new JSONArray(cartItems).toString();
                editor.putString("mylistitem", sharedItems);
            }
            editor.commit();
            // The grid is rebuilt from cartItems because its tiles are not tied to the list
            // adapter.
            if (cartGridAdapter != null) cartGridAdapter.clear();
            cartGridAdapter = new ImageGridAdapter(this, R.layout.img_layout2, buildGridItems(cartItems));
            cartGrid.setAdapter(cartGridAdapter);
        }
    }

    /**
     * Outside the contacts panel removes row pos from the shared list and saves it; inside the
     * panel removes a group member or a contact depending on editIndex.
     */
    public void removeItem(int pos) {
        // The contacts panel's visibility decides which data pos refers to.
        if(findViewById(R.id.contact).getVisibility()!=View.VISIBLE) {
            myListAdapter = new ArrayAdapter<String>(
                    getApplicationContext(),
                    R.layout.listview, cartItems);
            ((ListView) findViewById(R.id.mylist)).setAdapter(myListAdapter);
            myListRemAdapter = new ArrayAdapter<String>(
                    getApplicationContext(),
                    R.layout.mylist, cartRemItems);
            ((ListView) findViewById(R.id.mylistrem)).setAdapter(myListRemAdapter);

            // The row text is read before removal because the custom-list branch still needs it to
            // find the item's saved image.
            String itemName = myListAdapter.getItem(pos);
                myListAdapter.remove(myListAdapter.getItem(pos));
                myListRemAdapter.remove(myListRemAdapter.getItem(pos));
                SharedPreferences.Editor editor;
                String sharedItems;
                if (findViewById(R.id.fab).getVisibility() == View.VISIBLE) {
                    editor = prefs.edit();
                    sharedItems = new JSONArray(cartItems).toString();
                    editor.putString("mycart", sharedItems);
                } else {
                    // Only images recorded in "newimages" are deleted with the item. The entry is
                    // cut out of the JSON text and the leftover separator closed up: "[\"a\",
                    // \"b\", \"c\"]" without "b" gives "[\"a\", , \"c\"]" and then "[\"a\",
                    // \"c\"]".
                    if(prefs.getString("newimages", "[]").contains("\"" + itemName + "\"")) {
                        prefs.edit().putString("newimages", prefs.getString("newimages", "[]").replace("\""+itemName+"\"", "").replace(", ,", ",")).commit();
                        new File(getDir("img", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + itemName.toLowerCase() +".jpg").delete();
                    }
                    editor = prefs.edit();
                    sharedItems = new JSONArray(cartItems).toString();
                    editor.putString("mylistitem", sharedItems);
                }
                editor.commit();
                if (cartGridAdapter != null) cartGridAdapter.clear();
                cartGridAdapter = new ImageGridAdapter(this, R.layout.img_layout2, buildGridItems(cartItems));
                cartGrid.setAdapter(cartGridAdapter);
        }
        else {
            SharedPreferences.Editor editor;
            // editIndex below zero means no contact was opened, so pos is a row of the selected
            // group's member list; the group is saved again under its name.
            if (editIndex < 0) {
                groupItemRemAdapter.remove(groupItemRemAdapter.getItem(pos));
                groupItemAdapter.remove(groupItemAdapter.getItem(pos));
                editor = prefs.edit();
                String sharedItems = new JSONArray(groupItemItems).toString();
                editor.putString(groupAdapter.getItem(selectedGroupIndex), sharedItems);
            } else {
                // Every contactAddAdapter row is "+", so removing the first "+" keeps the two
                // columns the same length.
                contactAdapter.remove(contactAdapter.getItem(pos));
                contactAddAdapter.remove("+");
                editor = prefs.edit();
                String sharedItems = new JSONArray(contactItems).toString();
                editor.putString("ContactList", sharedItems);
            }
            editor.commit();
        }
    }
    /**
     * Fills the shared dialog from a row. Cart rows are split at " : " into name and comment,
     * contact rows at " @ " into name and ID; +3 skips the three-character separator. Example:
     * "Sam @ AB12CD34E" → name "Sam", ID "AB12CD34E".
     */
    public void showItemDetails(int pos) {
        if(findViewById(R.id.contact).getVisibility()!=View.VISIBLE) {
            findViewById(R.id.enlarge).setVisibility(View.VISIBLE);
            String itemName = myListAdapter.getItem(pos);
            selectedItemName = "";
            // Without the separator the whole row is the name and the second field is cleared.
            if (itemName.indexOf(" : ") > 0) {
                ((TextView) findViewById(R.id.id)).setText(itemName.substring(itemName.indexOf(" : ") + 3));
                itemName = itemName.substring(0, itemName.indexOf(" : "));
            } else
                ((TextView) findViewById(R.id.id)).setText("");
            findViewById(R.id.newcontact).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.people)).setText(prefs.getString("Name", "+") + ":");
            ((TextView) findViewById(R.id.idtext)).setText(prefs.getString("Comment", "Comment"));
            ((TextView) findViewById(R.id.name)).setText(itemName);
            if(findViewById(R.id.fab).getVisibility()!=View.VISIBLE) {
                findViewById(R.id.idtext).setVisibility(View.INVISIBLE);
                findViewById(R.id.id).setVisibility(View.GONE);
            }
            else {
                findViewById(R.id.idtext).setVisibility(View.VISIBLE);
                findViewById(R.id.id).setVisibility(View.VISIBLE);
            }
        }
        else {
            findViewById(R.id.enlarge).setVisibility(View.INVISIBLE);
            String itemName = contactAdapter.getItem(pos);
            selectedItemName = "";
            // Contacts hide the picture and always show the ID field labelled "ID:".
            if (itemName.indexOf(" @ ") > 0) {
                ((TextView) findViewById(R.id.id)).setText(itemName.substring(itemName.indexOf(" @ ") + 3));
                itemName = itemName.substring(0, itemName.indexOf(" @ "));
            } else
                ((TextView) findViewById(R.id.id)).setText("");
            findViewById(R.id.newcontact).setVisibility(View.VISIBLE);
            findViewById(R.id.idtext).setVisibility(View.VISIBLE);
            findViewById(R.id.id).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.people)).setText(prefs.getString("Name", "+") + ":");
            ((TextView) findViewById(R.id.idtext)).setText("ID:");
            ((TextView) findViewById(R.id.name)).setText(itemName);
        }
    }

    /**
     * Copies every label of the language snapshot into preferences, falling back to English text
     * for missing children, stores category names and per-category item lists, records the
     * database version and rebuilds the UI. Some preference keys differ from their database
     * children: "MyCart" is stored as "MyList", "MyList" as "MyCart" and "group" as "addpeople".
     */
    public void loadFirebaseData(String lang, boolean changeLang) {
        GenericTypeIndicator<List<String>> t = new GenericTypeIndicator<List<String>>() {};
        languageList = languagesSnapshot.getValue(t);
        SharedPreferences.Editor editor = prefs.edit();
        // Objects.toString with a null default turns a missing child into null, which the next
        // line replaces by the fallback.
        tempValue = Objects.toString(languageSnapshot.child("NearBy").getValue(), null);
        tempValue = tempValue == null ? "NearBy" : tempValue;
        editor.putString("NearBy", tempValue);
        tempValue = Objects.toString(languageSnapshot.child("MyCart").getValue(), null);
        tempValue = tempValue == null ? "Custom List" : tempValue;
        editor.putString("MyList", tempValue);
        tempValue = Objects.toString(languageSnapshot.child("ListMyShop").getValue(), null);
        tempValue = tempValue == null ? " " : tempValue;
        editor.putString("ListMyShop", tempValue);
        tempValue = Objects.toString(languageSnapshot.child("Name").getValue(), null);
        tempValue = tempValue == null ? "Name" : tempValue;
        editor.putString("Name", tempValue);
        tempValue = Objects.toString(languageSnapshot.child("Comment").getValue(), null);
        tempValue = tempValue == null ? "Comment" : tempValue;
        editor.putString("Comment", tempValue);
        tempValue = Objects.toString(languageSnapshot.child("MyList").getValue(), null);
        tempValue = tempValue == null ? "My List" : tempValue;
        editor.putString("MyCart", tempValue);
        tempValue = Objects.toString(languageSnapshot.child("Update").getValue(), null);
        tempValue = tempValue == null ? "Update" : tempValue;
        editor.putString("update", tempValue);
        tempValue = Objects.toString(languageSnapshot.child("group").getValue(), null);
        tempValue = tempValue == null ? "Groups" : tempValue;
        editor.putString("addpeople", tempValue);
        tempValue = Objects.toString(languageSnapshot.child("Share").getValue(), null);
        tempValue = tempValue == null ? "Share" : tempValue;
        editor.putString("share", tempValue);
        tempValue = Objects.toString(languageSnapshot.child("Search").getValue(), null);
        tempValue = tempValue == null ? "grocery|supermarket|wet_market|mini_mart|hypermarket|department_store|convenience_store|bakery|grocery|meat|vegetables|fish|fruits" : tempValue;
        editor.putString("search", tempValue);
        tempValue = Objects.toString(languageSnapshot.child("Rate").getValue(), null);
        tempValue = tempValue == null ? "Rate" : tempValue;
        editor.putString("rate", tempValue);
        tempValue = Objects.toString(languageSnapshot.child("Contact").getValue(), null);
        tempValue = tempValue == null ? "Contact" : tempValue;
        editor.putString("Contact", tempValue);
        tempValue = Objects.toString(languageSnapshot.child("People").getValue(), null);
        tempValue = tempValue == null ? "People" : tempValue;
        editor.putString("people", tempValue);
        tempValue = Objects.toString(languageSnapshot.child("Waiting").getValue(), null);
        tempValue = tempValue == null ? "Waiting For Connection..." : tempValue;
        // The waiting text is stored wrapped in line breaks, matching the fallback refreshUi uses.
        editor.putString("waiting", "\n" + tempValue + "\n");
        tempValue = Objects.toString(languageSnapshot.child("Delete").getValue(), null);
        tempValue = tempValue == null ? "Delete" : tempValue;
        editor.putString("Delete", tempValue);
        stepIndex = 0;
        // Pictures are fetched once; downloadPics sets "picsdone" only after a successful unzip,
        // so a failed download is retried on the next load.
        if(!prefs.getBoolean("picsdone",false))
            downloadPics();
        // Category display names; each is also the preference key for that category's item list.
        List<String> cats = languageSnapshot.child("Category").getValue(t);
        categories = new JSONArray(cats);
        editor.putString("Category", categories.toString());
        List<String> cats2 = cats;
        // For languages other than English and Indonesia the item lists are looked up under the
        // names in "Category1" but saved under the names in "Category". Example: with Category [A,
        // B] and Category1 [X, Y], the items under child X are saved under key A.
        if(!language.equals("English")&&!language.equals("Indonesia"))
            cats2 = languageSnapshot.child("Category1").getValue(t);

        for (int j = 0; j < categories.length(); j++) {
            // Index j of cats2 pairs with index j of cats, so both arrays need the same order and
            // at least as many entries as categories.
            List<String> list2 = languageSnapshot.child("" + cats2.get(j)).getValue(t);
            // A category without an item list keeps whatever list was saved before.
            if (list2 == null) continue;
            JSONArray res2 = new JSONArray(list2);
            editor.putString(cats.get(j).toString(), res2.toString());
        }
        // onCreate compares this stored version with "UpVer" to decide between a database reload
        // and the cached UI.
        editor.putString("version", versionSnapshot.child("ver/Version").getValue().toString());
        // Committed before refreshUi, which reads all of these values back from preferences.
        editor.commit();
        refreshUi(lang);
        // Only the language-change path fills and shows the language picker.
        if(changeLang) {
            languageAdapter = new ArrayAdapter<String>(
                    getApplicationContext(),
                    R.layout.iconlist, languageItems);
            languageAdapter.clear();
            ((ListView) findViewById(R.id.langlist)).setAdapter(languageAdapter);
            for (int i = 0; i < languageList.size(); i++) {
                languageAdapter.add(languageList.get(i).toString());
            }
            findViewById(R.id.Langsel).setVisibility(View.VISIBLE);
        }
    }
    /**
     * Rebuilds the whole screen from preferences and leaves it in cart mode; the lang argument is
     * not read. A missing "myid" (sentinel "xxx") first opens the user setup panel.
     */
    public void refreshUi(String lang) {
        stepIndex = 0;
        // "xxx" is the sentinel for no registered user.
        if(prefs.getString("myid", "xxx").equals("xxx")) {
            userset(findViewById(R.id.idshare));
        }
        findViewById(R.id.linlaHeaderProgress).setVisibility(View.INVISIBLE);
        // Cart mode: fab visible and fab1 hidden.
        findViewById(R.id.fab).setVisibility(View.VISIBLE);
        findViewById(R.id.fab1).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.listmyshop)).setText(prefs.getString("ListMyShop", " "));
        ((TextView) findViewById(R.id.centery)).setText(prefs.getString("NearBy", "NearBy"));
        ((TextView) findViewById(R.id.center)).setText(prefs.getString("MyCart", "My List"));
        ((TextView) findViewById(R.id.waitforcontext)).setText(prefs.getString("waiting", "\nWaiting For Connection...\n"));
        NavigationView navigationView = findViewById(R.id.nav_view);
        // A stored alarm of 00:00 means none, which picks the set-alarm icon instead of the alarm
        // icon.
        alarmTime[0] = prefs.getInt("alarmh", 0);
        alarmTime[1] = prefs.getInt("alarmm", 0);
        ((ImageView) findViewById(R.id.addalarm1)).setImageResource((alarmTime[0] == 0 && alarmTime[1] == 0) ? R.drawable.ic_setalarm : R.drawable.ic_alarm);
            ((TextView) findViewById(R.id.addalarm)).setText(String.format("%02d : %02d   ", alarmTime[0], alarmTime[1]));
        navigationView.setItemIconTintList(null);
        String version = " ";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        ((TextView) navigationView.getHeaderView(0).findViewById(R.id.myidtext2)).setText("Version: " + version);

        // Menu items are addressed by position: 0 language, 1 custom list, 2 update, 3
        // groups/people, 4 a submenu with share, rate and contact.
        navigationView.getMenu().getItem(0).setTitle(prefs.getString("language", "English"));
        navigationView.getMenu().getItem(1).setTitle(prefs.getString("MyList", "Custom List"));
        navigationView.getMenu().getItem(2).setTitle(prefs.getString("update", "Update"));
        navigationView.getMenu().getItem(3).setTitle(prefs.getString("addpeople", "Groups") + "/" + prefs.getString("people", "People"));
        ((TextView) findViewById(R.id.grouptitle)).setText(prefs.getString("addpeople", "Groups"));
        ((TextView) findViewById(R.id.contacttitle)).setText(prefs.getString("people", "People"));
        ((TextView) navigationView.getHeaderView(0).findViewById(R.id.myidtext)).setText(prefs.getString("myid", "ID"));
        navigationView.getMenu().getItem(4).getSubMenu().getItem(0).setTitle(prefs.getString("share", "Share"));
        // The keyword part of the Places request comes from the localized "search" label, with the
        // English keyword list as fallback.
        keywordQuery = "&rankby=distance&keyword=" + prefs.getString("search", "grocery|supermarket|wet_market|mini_mart|hypermarket|department_store|convenience_store|bakery|grocery|meat|vegetables|fish|fruits");
        navigationView.getMenu().getItem(4).getSubMenu().getItem(1).setTitle(prefs.getString("rate", "Rate"));
        navigationView.getMenu().getItem(4).getSubMenu().getItem(2).setTitle(prefs.getString("Contact", "Contact"));

        // Any exception below abandons the rest of the rebuild and is only printed.
        try {
            categories = new JSONArray(prefs.getString("Category", "[]"));
            categoryAdapter = new ArrayAdapter<String>(
                    getApplicationContext(),
                    R.layout.iconlist, categoryItems);
            categoryAdapter.clear();
            ((ListView) findViewById(R.id.mainic)).setAdapter(categoryAdapter);
            // Row 0 is the custom list label; selectCategory(1) then opens the first real
            // category.
            categoryAdapter.add(prefs.getString("MyList", "My List"));
            for (int i = 0; i < categories.length(); i++)
                categoryAdapter.add(categories.get(i).toString());
            // Selecting a category also refills mainItems and the item grid.
            selectCategory(1);
            myListAdapter = new ArrayAdapter<String>(
                    getApplicationContext(),
                    R.layout.listview, cartItems);
            ((ListView) findViewById(R.id.mylist)).setAdapter(myListAdapter);
            myListRemAdapter = new ArrayAdapter<String>(
                    getApplicationContext(),
                    R.layout.mylist, cartRemItems);
            ((ListView) findViewById(R.id.mylistrem)).setAdapter(myListRemAdapter);
            myListAdapter.clear();
            myListRemAdapter.clear();
            // The cart is always reloaded from "mycart", matching the cart mode set above.
            JSONArray res2 = new JSONArray(prefs.getString("mycart", "[]"));
            for (int j = 0; j < res2.length(); j++) {
                myListAdapter.add(res2.get(j).toString());
                myListRemAdapter.add("-");
            }
            // Rebuilt after the cart rows are loaded so the grid shows the same items.
            if (cartGridAdapter != null) cartGridAdapter.clear();
            cartGridAdapter = new ImageGridAdapter(this, R.layout.img_layout2, buildGridItems(cartItems));
            cartGrid.setAdapter(cartGridAdapter);
            JSONArray res = new JSONArray(prefs.getString("GroupList", "[]"));
            if (groupAdapter != null) groupAdapter.clear();
            if (contactAddAdapter != null) contactAddAdapter.clear();
            if (contactAdapter != null) contactAdapter.clear();
            for (int i = 0; i < res.length(); i++) {
                groupAdapter.add(res.get(i).toString());
                // A group without a member list gets one holding only the localized delete label;
                // that label is row 0 of every group, which is why the first member row deletes
                // the group and member loops start at 1.
                if (prefs.getString(res.get(i).toString(), "xxx").equals("xxx")) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(res.get(i).toString(), "[" + prefs.getString("Delete", "Delete") + "]");
                    editor.commit();
                }
            }
            // One "+" row per contact keeps the add column aligned with the contact list.
            res = new JSONArray(prefs.getString("ContactList", "[]"));
            for (int i = 0; i < res.length(); i++) {
                contactAdapter.add(res.get(i).toString());
                contactAddAdapter.add("+");
            }
            // Shows the members of the first group, if any.
            selectGroup(0);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the items of one category in the main list and item grid. pos > 0 reads the list saved
     * under categories[pos - 1]; pos 0 reads the custom list "mylistitem". Each row gets a "+" in
     * the paired column.
     */
    public void selectCategory(int pos) {
        findViewById(R.id.editmylist).setVisibility(View.GONE);
        ((ListView) findViewById(R.id.mainic)).setItemChecked(pos,true);
        try {
            JSONArray categItems;
            // Example: with categories [Fruit, Bakery], pos 2 reads the list saved under "Bakery".
            if (pos>0) {
                categItems = new JSONArray(prefs.getString(categories.get(pos - 1).toString(), "[]"));
            } else {
                categItems = new JSONArray(prefs.getString("mylistitem", "[]"));
                if(categItems.equals(new JSONArray("[]")))
                    findViewById(R.id.editmylist).setVisibility(View.VISIBLE);
            }
            mainListAdapter = new ArrayAdapter<String>(
                    getApplicationContext(),
                    R.layout.listview, mainItems);
            // Clearing empties mainItems itself, since the new adapter wraps that same list.
            mainListAdapter.clear();
            if (mainAddAdapter!=null)
                mainAddAdapter.clear();
            ((ListView) findViewById(R.id.mainlist)).setAdapter(mainListAdapter);
            // mainAddAdapter is created in onCreate, so this loop needs onCreate to have run.
            for (int i = 0; i < categItems.length(); i++) {
                mainListAdapter.add(categItems.get(i).toString());
                mainAddAdapter.add("+");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The grid is rebuilt even when parsing failed, then showing whatever mainItems holds.
        if (itemGridAdapter != null) itemGridAdapter.clear();
        itemGridAdapter = new ImageGridAdapter(this, R.layout.img_layout, buildGridItems(mainItems));
        itemGrid.setAdapter(itemGridAdapter);
    }
    /**
     * Downloads pics/pics.zip from Firebase Storage into a temporary file; on success unzips it
     * into the img folder, marks "picsdone" and refreshes both grids so new images appear. A
     * failed download is only logged.
     */
    public void downloadPics() {
        final StorageReference mStorageRef = FirebaseStorage.getInstance().getReference();
        StorageReference picsRef = mStorageRef.child("pics/pics.zip");
        try {
            // createTempFile can throw before any download starts, which lands in the outer catch.
            final File localFile = File.createTempFile("pics", ".zip");
            FileDownloadTask mFileTask = picsRef.getFile(localFile);
            mFileTask.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    Log.e("Download done:", "pics.zip");
                    try {
                        // Pictures go into the same img folder that buildGridItems reads, named
                        // <item>.jpg.
                        unzipFile(localFile, new File(getDir("img", Context.MODE_PRIVATE).getAbsolutePath()));
                        prefs.edit().putBoolean("picsdone", true).commit();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The grids are refreshed even when unzipping failed, showing whichever images
                    // were written.
                    refreshGrids();
                }
            });
            // Failure leaves "picsdone" false, so the next loadFirebaseData tries again.
            mFileTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.e("Download fail:", "");
                }
            });
        } catch (IOException e) {
            Log.e("Download exception:", stepIndex + ":" + e.getMessage());
        }
    }

    /**
     * A tap on the item grid shows that tile's picture and title in the dialog, keeps its bitmap
     * for addItemToCart, allows picking a new picture and then handles the item like a tap on the
     * main list at the same position; grid and list are built from mainItems in the same order.
     */
    AdapterView.OnItemClickListener itemGridClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            GridItem gridItem = (GridItem) parent.getItemAtPosition(position);
            ((ImageView) findViewById(R.id.enlarge)).setImageBitmap(gridItem.getBitmap());
            selectedBitmap = gridItem.getBitmap();
            ((TextView) findViewById(R.id.name)).setText(gridItem.getTitle());
            imageState = 1;
            // selectItem reads the row from mainListAdapter, so the grid position has to match the
            // list position.
            selectItem(position);
        }
    };
    /**
     * A tap on the cart grid opens that cart row for editing; editIndex makes a later save replace
     * the row instead of adding a new one.
     */
    AdapterView.OnItemClickListener cartGridClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            GridItem gridItem = (GridItem) parent.getItemAtPosition(position);
            ((ImageView) findViewById(R.id.enlarge)).setImageBitmap(gridItem.getBitmap());
            ((TextView) findViewById(R.id.name)).setText(gridItem.getTitle());
            selectedBitmap = gridItem.getBitmap();
            // Cart grid and cart list are built from cartItems in the same order, so the grid
            // position is the list row.
            editIndex = position;
            showItemDetails(position);
        }
    };

    /**
     * Turning to landscape while the alarm picker is open closes it through addalarm with the
     * noalarm view, which schedules nothing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the landscape case closes the picker; other changes leave it open.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && findViewById(R.id.alarm).getVisibility() == View.VISIBLE) {
            addalarm(findViewById(R.id.noalarm));
        }
    }
    /**
     * Alarm hour and minute, changed by the time picker listener set in onCreate.
     */
    int[] alarmTime = new int[] {0,0};
    /**
     * Toggles the alarm picker. Closing it with setalarm saves the time and schedules an alarm;
     * closing it with calarm, or with no alarm saved, resets the stored time to 00:00. Opening it
     * shows the picker in 24-hour mode.
     */
    public void addalarm(View b) {
        if(findViewById(R.id.alarm).getVisibility()==View.VISIBLE) {
            findViewById(R.id.alarm).setVisibility(View.GONE);
            // setalarm: stores the time, switches the icon and schedules one RTC_WAKEUP broadcast
            // to MyReceiver with the extra name "alarm".
            if (b.getId() == R.id.setalarm) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ((TextView) findViewById(R.id.addalarm)).setText(String.format("%02d : %02d   ", alarmTime[0], alarmTime[1]));
                }
                SharedPreferences.Editor editor = prefs.edit();
                ((ImageView) findViewById(R.id.addalarm1)).setImageResource(R.drawable.ic_alarm);
                editor.putInt("alarmh", alarmTime[0]);
                editor.putInt("alarmm", alarmTime[1]);
                editor.commit();
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                Intent alert = new Intent(this, MyReceiver.class);
                alert.putExtra("name", "alarm");
                // The start time begins as now and is moved to the next occurrence of the chosen
                // time below.
                Calendar alarmStartTime = Calendar.getInstance();
                alarmStartTime.setTimeInMillis(System.currentTimeMillis());

                // The same request code and intent each time yield the same PendingIntent, and
                // AlarmManager.set replaces any alarm already set for it, so only one alarm is
                // pending.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1, alert, 0);

                // A time already passed today is moved to tomorrow. Example: now 18:30 and alarm
                // 07:15 → hour 18 > 7, so one day is added and the time set to 07:15:00 tomorrow;
                // at 06:00 it stays today.
                if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) > alarmTime[0] ||
                        (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == alarmTime[0] && Calendar.getInstance().get(Calendar.MINUTE) > alarmTime[1]))
                    alarmStartTime.add(Calendar.DAY_OF_YEAR, 1);
                // Hour, minute and second are set after the day shift so the alarm fires exactly
                // on the minute.
                alarmStartTime.set(Calendar.HOUR_OF_DAY, alarmTime[0]);
                alarmStartTime.set(Calendar.MINUTE, alarmTime[1]);
                alarmStartTime.set(Calendar.SECOND, 0);
                alarmManager.set(AlarmManager.RTC_WAKEUP, alarmStartTime.getTimeInMillis(), pendingIntent);
            } else if ((prefs.getInt("alarmh", 0) == 0 && prefs.getInt("alarmm", 0) == 0) || b.getId() == R.id.calarm) {
                SharedPreferences.Editor editor = prefs.edit();
                ((TextView) findViewById(R.id.addalarm)).setText(String.format("%02d : %02d   ", 0, 0));
                ((ImageView) findViewById(R.id.addalarm1)).setImageResource(R.drawable.ic_setalarm);
                editor.putInt("alarmh", 0);
                editor.putInt("alarmm", 0);
                editor.commit();
            }
        }
        else {
            // When the hour or the minute is zero, the picker values are replaced by the current
            // time.
            if(alarmTime[0]==0||alarmTime[1]==0) {
                alarmTime[0] = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                alarmTime[1] = Calendar.getInstance().get(Calendar.MINUTE);
            }
            ((TimePicker)findViewById(R.id.timep)).setIs24HourView(true);
            findViewById(R.id.alarm).setVisibility(View.VISIBLE);
        }
    }
    /**
     * Drives the shared dialog "newcontact" for items, contacts and groups. With the dialog open,
     * done closes it without saving; otherwise the entered text is saved as an item, a contact or
     * a new group depending on which panel and fields are visible. With the dialog closed, it
     * opens for a new group or a new contact.
     */
    public void addpeople(View b) {
        findViewById(R.id.enlarge).setVisibility(View.INVISIBLE);
        if(findViewById(R.id.newcontact).getVisibility()==View.VISIBLE) {
            // done discards edits and ends editing.
            if(b.getId()==R.id.done) {
                editIndex = -1;
                findViewById(R.id.newcontact).setVisibility(View.GONE);
            }
            else if(findViewById(R.id.contact).getVisibility()!=View.VISIBLE){
                // Item mode: the row is "name" or "name : comment"; an empty name field keeps
                // selectedItemName as selectItem set it.
                findViewById(R.id.newcontact).setVisibility(View.GONE);
                String n = ((EditText) findViewById(R.id.name)).getText().toString();
                if(n.length()>0)
                    selectedItemName = n;
                n = ((EditText) findViewById(R.id.id)).getText().toString();
                if(n.length()>0)
                    selectedItemName = selectedItemName + " : " + n;
                // Editing is done as remove then add, so the edited row moves to the end of the
                // list.
                if(editIndex >= 0) {
                    removeItem(editIndex);
                    editIndex = -1;
                }
                // The position argument of addItemToCart is not read there; the row comes from
                // selectedItemName.
                addItemToCart(0);
            }
            else {
                // The ID field is visible only for contacts, so this branch saves a contact.
                if(findViewById(R.id.idtext).getVisibility()==View.VISIBLE) {
                    String n = ((EditText) findViewById(R.id.name)).getText().toString();
                    if (n.length() <= 0) n = "";
                    String id = ((EditText) findViewById(R.id.id)).getText().toString();
                    id = id.toUpperCase();
                    // IDs are 9 characters after uppercasing, the same length as the ID shareid
                    // derives from the user key with substring(1, 10).
                    if (id.length() == 9) {
                        findViewById(R.id.newcontact).setVisibility(View.GONE);
                        n = n + " @ " + id;
                        // Editing replaces the contact: the old row and one "+" are removed before
                        // the new row is added.
                        if (editIndex >= 0) {
                            contactAdapter.remove(contactAdapter.getItem(editIndex));
                            contactAddAdapter.remove("+");
                            editIndex = -1;
                        }
                        contactAdapter.add(n);
                        contactAddAdapter.add("+");
                        SharedPreferences.Editor editor = prefs.edit();
                        String s = new JSONArray(contactItems).toString();
                        editor.putString("ContactList", s);
                        editor.commit();
                    } else {
                        // A wrong ID length turns the ID field dark red and leaves the dialog
                        // open.
                        findViewById(R.id.id).setBackgroundColor(0xff880000);
                    }
                }
                else {
                    // Group mode: the group name itself becomes a preference key holding its
                    // member list.
                    SharedPreferences.Editor editor = prefs.edit();
                    String gr = ((EditText) findViewById(R.id.name)).getText().toString();
                    if (gr.length() > 0) {
                        findViewById(R.id.newcontact).setVisibility(View.GONE);
                        groupItems.add(gr);
                        // A new group starts with only the delete label as row 0, then "GroupList"
                        // is saved and the group selected.
                        editor.putString(gr, "[" + prefs.getString("Delete", "Delete") + "]");
                        editor.putString("GroupList", new JSONArray(groupItems).toString());
                        editor.commit();
                        // indexOf finds the first group with this name, so two groups with the
                        // same name share one member list key.
                        selectGroup(groupItems.indexOf(gr));
                    } else
                        findViewById(R.id.name).setBackgroundColor(0xff880000);
                }
            }
        }
        else {
            // The addgroup button opens the dialog with only a name field; the other button opens
            // it for a contact with name and ID.
            if(b.getId()==R.id.addgroup) {
                ((TextView) findViewById(R.id.people)).setText(prefs.getString("addpeople", "Groups")+":");
                findViewById(R.id.idtext).setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.name)).setText("");
                findViewById(R.id.id).setVisibility(View.GONE);
            }
            else {
                ((TextView) findViewById(R.id.people)).setText(prefs.getString("Name", "Name")+":");
                ((TextView) findViewById(R.id.idtext)).setText("ID:");
                findViewById(R.id.idtext).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.id)).setText("");
                ((TextView) findViewById(R.id.name)).setText("");
                findViewById(R.id.id).setVisibility(View.VISIBLE);
            }
            // Opening is done last, after the fields for the chosen mode are set.
            findViewById(R.id.newcontact).setVisibility(View.VISIBLE);
        }
    }
    /**
     * Handles drawer menu taps and always closes the drawer afterwards.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Clearing connected sends the request through the connection listener:
        // connectFirebase(true) parks mode 2, and once ".info/connected" reports true the reload
        // runs and shows the language picker.
        if (id == R.id.language) {
            connected = false;
            connectFirebase(true);
        }
        else if (id == R.id.createlist) {
            editmylist(findViewById(R.id.editmylist));
        }
        else if (id == R.id.setting) {
             // Reloads labels and lists without showing the language picker.
             connectFirebase(false);
        }
        else if (id == R.id.addpeople) {
            // Toggles the contacts/groups panel.
            int visi = findViewById(R.id.contact).getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE;
            findViewById(R.id.contact).setVisibility(visi);
        }
        else if (id == R.id.nav_share) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/*");
            share.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=arz.shopiechopie");
            startActivity(Intent.createChooser(share, prefs.getString("share", "Share")));
        }
        else if (id == R.id.nav_send) {
            Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=arz.shopiechopie");
            Intent rateShopie = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(rateShopie);
        }
        else if (id == R.id.myid) {
            userset(findViewById(R.id.idshare));
        }
        else if (id == R.id.nav_contact) {
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("email/*");
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@mail.example"});
            email.putExtra(Intent.EXTRA_SUBJECT, "Shopie");
            startActivity(Intent.createChooser(email, prefs.getString("Contact", "Mail")));
        }
        // Closed for every item, including unknown ids.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
    /**
     * Saves the tapped language, hides the user and language panels and reloads that language's
     * node; loadFirebaseData then runs with the saved version and language list.
     */
    public void selectLanguage(int pos) {
        language = languageList.get(pos).toString();
        // A trailing " (...)" part is dropped, so "Abc (xyz)" becomes "Abc", the name of the
        // database child.
        if(language.contains(" ("))
            language = language.substring(0, language.indexOf(" ("));
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("language", language);
        editor.commit();
        // The progress indicator stays visible until the node arrives or the request is cancelled.
        findViewById(R.id.userid).setVisibility(View.INVISIBLE);
        findViewById(R.id.Langsel).setVisibility(View.INVISIBLE);
        findViewById(R.id.linlaHeaderProgress).setVisibility(View.VISIBLE);
        // addValueEventListener stays registered, so later changes to this language node run
        // loadFirebaseData again.
        firebaseDb.child(language).addValueEventListener(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                findViewById(R.id.linlaHeaderProgress).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                languageSnapshot = snapshot;
                findViewById(R.id.linlaHeaderProgress).setVisibility(View.INVISIBLE);
                loadFirebaseData(language, false);
            }
        });
    }
    /**
     * Switches between cart mode and custom-list editing. From cart mode it hides the fab, shows
     * close, loads "mylistitem" into the shared list and opens the first category; otherwise it
     * returns to cart mode and reloads "mycart". Both paths end by rebuilding the cart grid.
     */
    public void editmylist(View b) {
        MenuItem item = ((NavigationView) findViewById(R.id.nav_view)).getMenu().getItem(1);
        item.setTitle(prefs.getString("MyList", "My List"));
        // fab visible means cart mode, so this branch enters custom-list editing.
        if (findViewById(R.id.fab).getVisibility() == View.VISIBLE) {
            findViewById(R.id.centerx).setLayoutParams(findViewById(R.id.centerzx).getLayoutParams());
            item.setTitle(prefs.getString("MyCart", "Custom List"));
            ((TextView) findViewById(R.id.center)).setText(prefs.getString("MyList", "My List"));
            findViewById(R.id.fab1).setVisibility(View.GONE);
            findViewById(R.id.close).setVisibility(View.VISIBLE);
            findViewById(R.id.fab).setVisibility(View.GONE);
            if (myListAdapter != null) {
                myListAdapter.clear();
            }
            if (myListRemAdapter != null) {
                myListRemAdapter.clear();
            }
            try {
                JSONArray res2 = new JSONArray(prefs.getString("mylistitem", "[]"));
                for (int j = 0; j < res2.length(); j++) {
                    myListAdapter.add(res2.get(j).toString());
                    myListRemAdapter.add("-");
                }
            } catch (JSONException e) {
            }
            // Opens the first real category so items can be tapped straight into the custom list.
            selectCategory(1);
        } else {
            // Leaving editing puts the header back in its cart position and label.
            findViewById(R.id.centerx).setLayoutParams(findViewById(R.id.centerxx).getLayoutParams());
            ((TextView) findViewById(R.id.center)).setText(prefs.getString("MyCart", "Custom List"));
            findViewById(R.id.fab).setVisibility(View.VISIBLE);
            findViewById(R.id.fab1).setVisibility(View.GONE);
            if (myListAdapter != null) {
                myListAdapter.clear();
            }
            if (myListRemAdapter != null) {
                myListRemAdapter.clear();
            }
            try {
                JSONArray res2 = new JSONArray(prefs.getString("mycart", "[]"));
                for (int j = 0; j < res2.length(); j++) {
                    myListAdapter.add(res2.get(j).toString());
                    myListRemAdapter.add("-");
                }
            } catch (JSONException e) {
            }
        }
        // Rebuilt from cartItems, which now holds whichever list was just loaded.
        if (cartGridAdapter != null) cartGridAdapter.clear();
        cartGridAdapter = new ImageGridAdapter(this, R.layout.img_layout2, buildGridItems(cartItems));
        cartGrid.setAdapter(cartGridAdapter);
    }

    /**
     * With a connection, registers listeners on the language node, "VersionUpdate" and
     * "Languages"; the last of the three to arrive runs loadFirebaseData. Without one, parks the
     * request in connectMode and shows the waiting view until the connection listener calls back.
     */
    public void connectFirebase(boolean change)  {
        // One count per listener below; see pendingLoads.
        pendingLoads = 3;
        // connected is kept by the ".info/connected" listeners.
        if (connected) {
            connectMode = 0;
            findViewById(R.id.waitforcon).setVisibility(View.GONE);
            language = prefs.getString("language", "English");
            firebaseDb = FirebaseDatabase.getInstance().getReference();
            findViewById(R.id.linlaHeaderProgress).setVisibility(View.VISIBLE);
            // The language is read from preferences, so a choice saved by selectLanguage is used
            // here.
            firebaseDb.child(language).addValueEventListener(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    findViewById(R.id.linlaHeaderProgress).setVisibility(View.INVISIBLE);
                    // A cancelled load still counts down, so the others can reach the loading
                    // step.
                    pendingLoads--;
                }
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    languageSnapshot = snapshot;
                    // Only the listener that finds 1 is the last to arrive; the others just count
                    // down.
                    if(pendingLoads==1) {
                        findViewById(R.id.linlaHeaderProgress).setVisibility(View.INVISIBLE);
                        // A language change passes true, which makes loadFirebaseData show the
                        // language picker.
                        loadFirebaseData(change?"English":language, change);
                    }
                    else
                        pendingLoads--;
                }
            });
            // Holds "ver/Version", which loadFirebaseData stores as "version".
            firebaseDb.child("VersionUpdate").addValueEventListener(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    findViewById(R.id.linlaHeaderProgress).setVisibility(View.INVISIBLE);
                    pendingLoads--;
                }
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    versionSnapshot = snapshot;
                    if(pendingLoads==1) {
                        findViewById(R.id.linlaHeaderProgress).setVisibility(View.INVISIBLE);
                        loadFirebaseData(change?"English":language, change);
                    }
                    else
                        pendingLoads--;
                }
            });
            // Holds the list of language names for the picker.
            firebaseDb.child("Languages").addValueEventListener(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    findViewById(R.id.linlaHeaderProgress).setVisibility(View.INVISIBLE);
                    pendingLoads--;
                }

                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    languagesSnapshot = snapshot;
                    if(pendingLoads==1) {
                        findViewById(R.id.linlaHeaderProgress).setVisibility(View.INVISIBLE);
                        loadFirebaseData(change?"English":language, change);
                    }
                    else
                        pendingLoads--;
                }
            });
        }
        else {
            // 2 replays a language change, 1 a plain reload.
            connectMode = change?2:1;
            findViewById(R.id.waitforcon).setVisibility(View.VISIBLE);
            findViewById(R.id.linlaHeaderProgress).setVisibility(View.INVISIBLE);
           // This listener fires with the current connection state and again on each change. A
           // connected state marks the app connected and replays any parked request.
           FirebaseDatabase.getInstance().getReference(".info/connected").addValueEventListener(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
                @Override
                public void onDataChange(DataSnapshot snapshot)  {
                        connected = Boolean.TRUE.equals(snapshot.getValue());
                        if (connected && connectMode > 0)
                            connectFirebase(connectMode == 2);
                }
            });
        }
    }
    /**
     * Rebuilds both image grids from their backing lists, for example after new pictures were
     * unzipped.
     */
    public void refreshGrids() {
        if (cartGridAdapter != null) cartGridAdapter.clear();
        cartGridAdapter = new ImageGridAdapter(this, R.layout.img_layout2, buildGridItems(cartItems));
        cartGrid.setAdapter(cartGridAdapter);
        if (itemGridAdapter != null) itemGridAdapter.clear();
        itemGridAdapter = new ImageGridAdapter(this, R.layout.img_layout, buildGridItems(mainItems));
        itemGrid.setAdapter(itemGridAdapter);
    }

    /**
     * Starts a nearby search from the device location. Without location permission it asks for it
     * and returns; onRequestPermissionsResult calls back here on a grant. For each enabled
     * provider it registers a listener and, when that provider has a last known fix, uses it at
     * once and unregisters again.
     */
    public void getloc(View b) {
        // Runtime permission requests exist only from Android M on; older versions grant at
        // install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasFineLocationPermission()) {
            requestPermissions(locationPermissions, 1001);
            // requestPermissions answers asynchronously, so this check usually still fails and the
            // method returns.
            if (!hasFineLocationPermission())
                return;
        }
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With neither provider enabled nothing happens.
            if (gps_enabled || network_enabled) {

                Location imLocation;

                if (network_enabled && lm != null) {
                    // Minimum interval 10 ms and distance 0, so the first fix triggers the
                    // listener.
                    lm.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER, 10, 0f, networkListener);
                    // A cached fix starts a search right away without waiting for a new one.
                    if ((imLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)) != null) {
                        Log.d("Net", "imLocation");
                        latitude = imLocation.getLatitude();
                        longitude = imLocation.getLongitude();
                        lm.removeUpdates(networkListener);
                        PlacesTask placesTask = new PlacesTask();
                        placesTask.execute(placesUrlPrefix + latitude + "," + longitude + keywordQuery + apiKeyParam);
                    }
                }
                // Runs after the network branch, so with both providers enabled two searches can
                // start.
                if (gps_enabled && lm != null) {
                    lm.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, 100, 0f, gpsListener);
                    if ((imLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)) != null) {
                        Log.d("GPS", "imLocation");
                        latitude = imLocation.getLatitude();
                        longitude = imLocation.getLongitude();
                        lm.removeUpdates(gpsListener);
                        PlacesTask placesTask = new PlacesTask();
                        placesTask.execute(placesUrlPrefix + latitude + "," + longitude + keywordQuery + apiKeyParam);
                    }
                }
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Rebuilds the nearby list from placesResults. Each row is "name\n\n#L@lat,lng", the format
     * the nearby click handler splits to open a map; results without name or location are skipped.
     */
    public void updateNearbyList() {
        if (nearbyAdapter != null)
            nearbyAdapter.clear();
        int length = placesResults.length();
        // The refresh button is hidden once any result exists.
        if(length>0) {
            findViewById(R.id.refresh).setVisibility(View.INVISIBLE);
        }
        for (int i = 0; i < length; i++) {
            try {
                JSONObject location = placesResults.getJSONObject(i).getJSONObject("geometry").getJSONObject("location");
                nearbyAdapter.add(placesResults.getJSONObject(i).getString("name") + "\n\n#L@" + location.getString("lat") + "," + location.getString("lng"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Shows the members saved under the group name at pos, row 0 being the delete label. A pos
     * outside the group list leaves the member lists empty, as with no groups at all.
     */
    public void selectGroup(int pos) {
        if (groupItemRemAdapter != null) groupItemRemAdapter.clear();
        if (groupItemAdapter != null) groupItemAdapter.clear();
        // Guards refreshUi's selectGroup(0) when there are no groups.
        if(pos<groupItems.size()) {
            try {
                JSONArray res = new JSONArray(prefs.getString(groupItems.get(pos), "[]"));
                for (int i = 0; i < res.length(); i++) {
                    groupItemAdapter.add(res.get(i).toString());
                    groupItemRemAdapter.add("-");
                }
                ((ListView) findViewById(R.id.grouplist)).setItemChecked(pos,true);
                selectedGroupIndex = pos;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * Opens the store page of the shop app only when the localized "ListMyShop" label is set; " "
     * is the unset value.
     */
    public void listmyshop(View v) {
        String shop = prefs.getString("ListMyShop", " ");
        if(!shop.equals(" ")) {
            Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=arz.listmyshop");
            Intent shopAppPage = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(shopAppPage);
        }
    }

    /**
     * Receives the pictures chosen in pickImage: request 111 is an item picture, 112 the profile
     * picture. Both read the bitmap from the "data" extra and show it in the matching image view.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and cancelled picks are ignored.
        if (resultCode == RESULT_OK && (requestCode == 111 || requestCode == 112)) {
            if (data == null)
                return;
            Bundle extras = data.getExtras();
            if (extras != null) {
                // The bitmap comes back in the result because pickImage asks for return-data.
                Bitmap picked = extras.getParcelable("data");
                int targetView;
                // The item picture goes to img/test.jpg as JPEG, quality 85; imageState 2 tells
                // addItemToCart to rename it after the item.
                if (requestCode == 111) {
                    File file = new File(getDir("img", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + "test.jpg");
                    try {
                        if (!file.exists())
                            file.createNewFile();
                        FileOutputStream out = new FileOutputStream(file);
                        picked.compress(Bitmap.CompressFormat.JPEG, 85, out);
                        out.flush();
                        out.close();
                        // Set only after the file was written, so a failed write leaves no picture
                        // to rename.
                        imageState = 2;
                    } catch (IOException e) {
                    }
                    targetView = R.id.enlarge;
                } else {
                    // Cleared first, so a failed save does not leave an item picture marked as
                    // ready.
                    imageState = 0;
                    File file = new File(getDir("img", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + "tmpmypic.png");
                    try {
                        // Radius half the width turns the square crop into a circle; the PNG keeps
                        // the transparent corners that a JPEG would lose.
                        picked = roundBitmap(picked, picked.getWidth() / 2);
                        if (!file.exists())
                            file.createNewFile();
                        FileOutputStream out = new FileOutputStream(file);
                        picked.compress(Bitmap.CompressFormat.PNG, 85, out);
                        out.flush();
                        out.close();
                        imageState = 2;
                    } catch (IOException e) {
                    }
                    targetView = R.id.userpic;
                }
                ((ImageView) findViewById(targetView)).setImageBitmap(picked);
            }
        }
    }

    /**
     * Fetches Places search results off the UI thread. doInBackground GETs each URL, collects the
     * body lines and parses them into placesResponse and placesResults; onPostExecute runs on the
     * UI thread and fills the nearby list when there are results.
     */
    public class PlacesTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... url) {
            String data = "";
            StringBuilder result = new StringBuilder();
            // Only one URL is passed by every caller shown, so the builder holds one response.
            for (String link : url) {
                try {
                    final URL googleplaces = new URL(link);
                    final HttpURLConnection con = (HttpURLConnection) googleplaces.openConnection();
                    con.setRequestMethod("GET");
                    con.connect();
                    int statusCode = con.getResponseCode();
                    // Non-200 responses are logged and leave placesResults as it was.
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = con.getInputStream();
                        if (inputStream == null) {
                            return "";
                        }
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        String line;
                        // Lines are rejoined with "\n", which JSON parsing ignores.
                        while ((line = reader.readLine()) != null) {
                            result.append(line + "\n");
                        }

                        if (result.length() == 0) {
                            return "";
                        }

                        // A body that is not JSON or has no "results" array keeps the previous
                        // results.
                        try {
                            placesResponse = new JSONObject(result.toString());
                            // Get the elements of the response
                            placesResults = placesResponse.getJSONArray("results");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.d("test", result.toString());
                    } else {
                        Log.i("test", "Unsuccessful HTTP Response Code: " + statusCode);
                    }
                } catch (MalformedURLException e) {
                    Log.e("test", "Error processing Places API URL", e);
                } catch (IOException e) {
                    Log.e("test", "Error connecting to Places API", e);
                }
                // The returned text is not read by onPostExecute, which works from placesResults.
                data = result.toString();
            }

            return data;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * placesResults is replaced on the background thread before this runs, so it holds the new
         * results here.
         */
        @Override
        protected void onPostExecute(String s) {
            if (placesResults.length() != 0)
                updateNearbyList();
        }

    }

    /**
     * Starts a gallery pick with a square crop. For the item picture (the enlarge view) it only
     * starts when the dialog allows picking (imageState 1) and the typed name has no image yet,
     * and asks for 256×256; any other view picks the profile picture at 640×640.
     */
    public void pickImage(View b) {
        Intent intent;
        int requestCode;
        if (b.getId() == R.id.enlarge) {
            // Outside the item dialog, or right after a picture was taken, tapping the image does
            // nothing.
            if (imageState != 1)
                return;
            // An item that already has img/<name>.jpg keeps it; the name is lowercased as
            // buildGridItems does.
            if (((TextView) findViewById(R.id.name)).getText().length() > 0 && new File(getDir("img", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + ((TextView) findViewById(R.id.name)).getText().toString().toLowerCase() + ".jpg").exists())
                return;
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            intent.setType("image/*");
            // The crop extras request a 1:1 crop scaled to outputX × outputY and the bitmap in the
            // result.
            intent.putExtra("crop", "true");
            intent.putExtra("scale", true);
            intent.putExtra("outputX", 256);
            intent.putExtra("outputY", 256);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("return-data", true);
            requestCode = 111;
        } else {
            // Profile picture, handled under request code 112 in onActivityResult.
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            intent.setType("image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("scale", true);
            intent.putExtra("outputX", 640);
            intent.putExtra("outputY", 640);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("return-data", true);
            requestCode = 112;
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * Delete button of the dialog: removes the row being edited, hides the dialog and ends
     * editing.
     */
    public void remove(View b) {
        if (editIndex >= 0) {
            removeItem(editIndex);
            findViewById(R.id.newcontact).setVisibility(View.INVISIBLE);
        }
        editIndex = -1;
    }

    /**
     * Sends or shares the current list. Checked rows of the send list give the recipients: rows
     * before groupItems.size() are groups, expanded into their members, and the rest are contacts;
     * duplicates are dropped. msg_send pushes one notification per recipient, msg_share opens a
     * share chooser with the list as text, and cancel only closes the panel.
     */
    public void sendmsg(View b) {
        if (b.getId() != R.id.cancel) {
            try {
                JSONArray items = new JSONArray(cartItems);
                String myId = prefs.getString("myid", "ID");
                ArrayList<String> recipients = new ArrayList<>();
                ListView sendList = findViewById(R.id.sendlist);
                int count = sendList.getCount();
                // Checked positions index sendItems, which the fab click fills with groups first
                // and contacts after.
                SparseBooleanArray checked = sendList.getCheckedItemPositions();
                for (int i = 0; i < count; i++) {
                    if (checked.get(i)) {
                        String entry = sendItems.get(i);
                        // This index test works because groups come first in sendItems.
                        if (i < groupItems.size()) {
                            JSONArray members = new JSONArray(prefs.getString(entry, "[]"));
                            // the first entry of a group is its delete label
                            for (int j = 1; j < members.length(); j++) {
                                // A contact in two groups, or checked directly too, is added once.
                                if (!recipients.contains(members.getString(j)))
                                    recipients.add(members.get(j).toString());
                            }
                        } else if (!recipients.contains(entry)) {
                            recipients.add(entry);
                        }
                    }
                }
                // With no recipients the panel stays open unless sharing below closes it.
                if (recipients.size() > 0) {
                    for (int i = 0; i < recipients.size(); i++) {
                        // The ID is the text after " @ "; for "Sam @ AB12CD34E" the notification
                        // goes to "AB12CD34E" with the list as JSON text.
                        if (b.getId() == R.id.msg_send)
                            sendNotification(myId, recipients.get(i).substring(recipients.get(i).indexOf(" @ ") + 3), items.toString());
                    }
                    findViewById(R.id.messaging).setVisibility(View.INVISIBLE);
                }
                // Sharing runs whether or not recipients were checked.
                if (b.getId() == R.id.msg_share) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/*");
                    // The JSON array is turned into lines by dropping quotes and brackets and
                    // turning commas into line breaks: ["Milk","Eggs"] → "Milk\nEggs". A comma
                    // inside a row also becomes a line break.
                    share.putExtra(Intent.EXTRA_TEXT, items.toString().replace("\"", "").replace(",", "\n").replace("[", "").replace("]", "") + "\n[Via Shopie: http://play.google.com/store/apps/details?id=arz.shopiechopie]");
                    startActivity(Intent.createChooser(share, prefs.getString("share", "Share")));
                    findViewById(R.id.messaging).setVisibility(View.INVISIBLE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            findViewById(R.id.messaging).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shares the user's name and ID as text and hides the user panel.
     */
    public void shareid(View b) {
        findViewById(R.id.userid).setVisibility(View.INVISIBLE);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/*");
        // The ID is characters 1 to 9 of the stored user key, uppercased: "-abcdefghijk" gives
        // "ABCDEFGHI".
        share.putExtra(Intent.EXTRA_TEXT, prefs.getString("Name", "Name") + ": " + prefs.getString("myid", "") + "\nShopie ID: " + prefs.getString("uid", "").substring(1, 10).toUpperCase() + "\n\nhttp://play.google.com/store/apps/details?id=arz.shopiechopie");
        startActivity(Intent.createChooser(share, ""));
    }

    /**
     * Returns from custom-list editing to cart mode: fixes the labels and header position, hides
     * close, reloads "mycart" into the shared list and rebuilds the cart grid.
     */
    public void showcart(View b) {
        ((NavigationView) findViewById(R.id.nav_view)).getMenu().getItem(1).setTitle(prefs.getString("MyList", "My List"));
        ((TextView) findViewById(R.id.center)).setText(prefs.getString("MyCart", "My Cart"));
        findViewById(R.id.fab).setVisibility(View.VISIBLE);
        findViewById(R.id.centerx).setLayoutParams(findViewById(R.id.centerxx).getLayoutParams());
        findViewById(R.id.close).setVisibility(View.GONE);
        if (myListAdapter != null) myListAdapter.clear();
        if (myListRemAdapter != null) myListRemAdapter.clear();
        try {
            JSONArray res2 = new JSONArray(prefs.getString("mycart", "[]"));
            for (int j = 0; j < res2.length(); j++) {
                myListAdapter.add(res2.get(j).toString());
                myListRemAdapter.add("-");
            }
        } catch (JSONException e) {}
        if (cartGridAdapter != null) cartGridAdapter.clear();
        cartGridAdapter = new ImageGridAdapter(this, R.layout.img_layout2, buildGridItems(cartItems));
        cartGrid.setAdapter(cartGridAdapter);
    }

    /**
     * Button entry point for the nearby search.
     */
    public void shownear(View b) {
        getloc(b);
    }

    /**
     * Drives the user panel. idshare2 only closes it. With the panel open, an unregistered user is
     * created from the typed name, while a registered one is resubscribed and the profile picture
     * uploaded. With the panel closed it opens either editable for a new user or read-only with
     * the ID. Each path that reaches the end replaces the drawer header with a fresh one.
     */
    public void userset(View b) {
        // A new header is inflated each time and swapped in at the end, so it shows the current
        // name and picture.
        final View navHeader = View.inflate(this, R.layout.nav_header_main, null);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        // Returns before the header swap.
        if (b.getId() == R.id.idshare2) {
            findViewById(R.id.userid).setVisibility(View.INVISIBLE);
            return;
        }
        if (findViewById(R.id.userid).getVisibility() == View.VISIBLE) {
            // "xxx" means no user yet, so this registers one.
            if(prefs.getString("myid", "xxx").equals("xxx")) {
                String name = ((EditText) findViewById(R.id.idname)).getText().toString();
                // Names of two characters or fewer turn the field red and keep the panel open.
                if (name.length() <= 2) {
                    findViewById(R.id.idname).setBackgroundColor(0xff880000);
                } else {
                    findViewById(R.id.userid).setVisibility(View.INVISIBLE);
                    // push() creates a new key under "user" that becomes this user's "uid".
                    firebaseDb = FirebaseDatabase.getInstance().getReference();
                    Map userMap = new HashMap<>();
                    userMap.put("D", name);
                    final DatabaseReference firebaseDbRef = firebaseDb.child("user").push();
                    firebaseDbRef.setValue(userMap);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Only the first line of the name is kept as "myid".
                    String nm = name.contains("\n") ? (name.substring(0, name.indexOf("\n"))) : name;
                    editor.putString("myid", nm);
                    // The push key is known right away on the client, before the write reaches the
                    // server.
                    editor.putString("uid", firebaseDbRef.getKey());
                    editor.commit();
                    findViewById(R.id.userid).setVisibility(View.INVISIBLE);
                    // The messaging topic is the same 9-character ID that contacts enter, so
                    // notifications addressed to that ID reach this device.
                    FirebaseMessaging.getInstance().subscribeToTopic(prefs.getString("uid", "").substring(1, 10).toUpperCase());
                    // A picture chosen before registering is moved to mypic.png and uploaded as
                    // user/<myid><first 10 key characters uppercased>.png.
                    if (new File(getDir("img", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + "tmpmypic.png").exists()) {
                        new File(getDir("img", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + "tmpmypic.png").renameTo(new File(getDir("img", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + "mypic.png"));
                        StorageReference mStorageRef = FirebaseStorage.getInstance().getReference();
                        // The upload name uses characters 0 to 9 of the key, while the shared ID
                        // uses 1 to 9.
                        StorageReference userPicRef = mStorageRef.child("user/" + prefs.getString("myid", "") + prefs.getString("uid", "").substring(0, 10).toUpperCase() + ".png");
                        File file = new File(getDir("img", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + "mypic.png");
                        userPicRef.putFile(Uri.fromFile(file));
                    }
                }
            }
            else {
                // Already registered: the topic subscription is renewed and the current mypic.png
                // uploaded again.
                if(!prefs.getString("myid", "xxx").equals("xxx"))
                    FirebaseMessaging.getInstance().subscribeToTopic(prefs.getString("uid", "").substring(1, 10).toUpperCase());
                findViewById(R.id.userid).setVisibility(View.INVISIBLE);
                if (new File(getDir("img", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + "tmpmypic.png").exists())
                    new File(getDir("img", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + "tmpmypic.png").renameTo(new File(getDir("img", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + "mypic.png"));
                StorageReference mStorageRef = FirebaseStorage.getInstance().getReference();
                StorageReference userPicRef = mStorageRef.child("user/" + prefs.getString("myid", "") + prefs.getString("uid", "").substring(0, 10).toUpperCase() + ".png");
                File file = new File(getDir("img", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + "mypic.png");
                userPicRef.putFile(Uri.fromFile(file));
            }
        } else {
            // Opening the panel: editable name for a new user, otherwise the name as label and the
            // read-only ID with the share button.
            findViewById(R.id.userid).setVisibility(View.VISIBLE);
            // No user yet, so the name field is cleared and the share button hidden.
            if(prefs.getString("myid", "xxx").equals("xxx")) {
                ((TextView) findViewById(R.id.nametext)).setText(prefs.getString("Name", "Name")+":");
                ((TextView) findViewById(R.id.idname)).setText("");
                findViewById(R.id.idname).setEnabled(true);
                findViewById(R.id.idshare).setVisibility(View.INVISIBLE);
            }
            else {
                ((TextView) findViewById(R.id.nametext)).setText(prefs.getString("myid", ""));
                ((TextView) findViewById(R.id.idname)).setText(prefs.getString("uid", "").substring(1, 10).toUpperCase());
                findViewById(R.id.idname).setEnabled(false);
                findViewById(R.id.idshare).setVisibility(View.VISIBLE);
            }
        }
        ((ImageView) navHeader.findViewById(R.id.imageView)).setImageURI(Uri.fromFile(new File(getDir("img", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + "mypic.png")));
        ((TextView) navHeader.findViewById(R.id.myidtext)).setText(prefs.getString("myid", ""));
        // The version shown in the new header comes from the installed package.
        String version = " ";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        ((TextView) navHeader.findViewById(R.id.myidtext2)).setText("Version: " + version);
        ((NavigationView) findViewById(R.id.nav_view)).removeHeaderView(((NavigationView) findViewById(R.id.nav_view)).getHeaderView(0));
        ((NavigationView) findViewById(R.id.nav_view)).addHeaderView(navHeader);
    }
    /**
     * Back is consumed step by step: open drawer, parked connection wait (cancelled by connectMode
     * 0), messaging panel, dialog, contacts panel, custom-list editing (back to cart), then the
     * interstitial if loaded, whose close handler finishes the activity; otherwise default back
     * handling.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else {
            // Cancels the parked reload so a later connection does not start it.
            if (connectMode > 0) {
                connectMode = 0;
                findViewById(R.id.waitforcon).setVisibility(View.GONE);
                return;
            }
            // Only the topmost open panel is closed per press.
            if (findViewById(R.id.messaging).getVisibility() == View.VISIBLE)
                findViewById(R.id.messaging).setVisibility(View.GONE);
            else if (findViewById(R.id.newcontact).getVisibility() == View.VISIBLE)
                findViewById(R.id.newcontact).setVisibility(View.GONE);
            else if(findViewById(R.id.contact).getVisibility() == View.VISIBLE) {
                findViewById(R.id.contact).setVisibility(View.GONE);
            } else {
                // close is visible only while the custom list is being edited.
                if (findViewById(R.id.close).getVisibility() == View.VISIBLE) {
                    showcart(findViewById(R.id.close));
                    return;
                }
                // The ad's onAdClosed calls finish, so back still leaves after the ad.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
                else
                    super.onBackPressed();
            }
        }
    }
    /**
     * Returns true without inflating a menu, so the toolbar shows no options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * The settings action is consumed without doing anything.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each pause sends "update_widget" to MyList as a broadcast; FLAG_CANCEL_CURRENT makes a fresh
     * PendingIntent every time.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Intent widgetIntent = new Intent(this, MyList.class);
        widgetIntent.setAction("update_widget");
        // Sent right away, not scheduled, so the receiver sees the lists just saved.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, widgetIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * A grant for the location request (code 1001) reruns the nearby search.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1001 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getloc(findViewById(R.id.nearby));
        }
    }

    /**
     * Sets up preferences, ads, sign-in, connection tracking, all adapters and listeners,
     * screen-dependent sizes, then either reloads from the database or builds the UI from cached
     * preferences.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // An "AlarmStop" broadcast goes out each time the activity is created.
        sendBroadcast(new Intent("AlarmStop"));
        prefs = this.getSharedPreferences("shopie-chopie", Context.MODE_PRIVATE);
        // The Places key is read from preferences, so searches carry whatever value was stored
        // under "gpik".
        apiKeyParam = "&key=" + prefs.getString("gpik", "");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The add icon serves as the picture for items without their own image.
        placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.add);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // Closing the interstitial stores today's stamp, so the ad is not shown again that day,
        // and finishes the activity.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {

            }

            @Override
            public void onAdClosed() {
                // The stamp is "year-month-day" with Calendar's zero-based month, built the same
                // way as the check below.
                SharedPreferences.Editor editor = prefs.edit();
                Calendar c = Calendar.getInstance();
                editor.putString("today", "" + c.get(Calendar.YEAR) + "-"
                    + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DATE));
                editor.commit();
                finish();
            }
        });
        // A day with no stored stamp goes through two states: the first launch stores "1" and
        // shows no ad; a later launch finds "1" and loads the ad; after it is closed the stamp
        // equals today and no more ads load that day.
        Calendar c = Calendar.getInstance();
        if(!prefs.getString("today", "-").equals("" + c.get(Calendar.YEAR) + "-"
                + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DATE))) {
            // "1" means this day's first launch has already happened.
            if (prefs.getString("today", "-").equals("1"))
                loadAdRequest();
            else
                prefs.edit().putString("today", "1").commit();
        }
        // Signs in with Firebase Authentication; a failed sign-in is only logged and startup
        // continues.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("developer@mail.example", "PASSWORD_PREFIX" + prefs.getString("word", "PASSWORD_SUFFIX")).addOnCompleteListener(MainActivity.this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (!task.isSuccessful()) {
                    Log.e("", "fffffffffffffff");
                }
            }
        });

        // Subscribes every device to two broadcast topics, next to the per-user topic set in
        // userset.
        FirebaseMessaging.getInstance().subscribeToTopic("user_Shopie");
        FirebaseMessaging.getInstance().subscribeToTopic("user_VerShopie");

           // Registered once per creation; each report sets connected and replays a request parked
           // in connectMode.
           FirebaseDatabase.getInstance().getReference(".info/connected").addValueEventListener(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }

                @Override
                public void onDataChange(DataSnapshot snapshot)  {
                    connected = Boolean.TRUE.equals(snapshot.getValue());
                    if(connected && connectMode>0)
                        connectFirebase(connectMode==2);
                }
            });
        // A non-empty "mycarttemp" replaces the saved cart before the lists are built.
        if(!prefs.getString("mycarttemp", "").equals("")) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString("mycart", prefs.getString("mycarttemp", ""));
            editor.commit();
        }
        // mainAddAdapter must exist before refreshUi or selectCategory add "+" rows to it.
        mainListAdapter = new ArrayAdapter<String>(
                this,
                R.layout.listview, mainItems);
        mainAddAdapter = new ArrayAdapter<String>(
                this,
                R.layout.mylist, mainAddItems);
        ((ListView) findViewById(R.id.mainlist)).setAdapter(mainListAdapter);
        ((ListView) findViewById(R.id.mainlistadd)).setAdapter(mainAddAdapter);

        // Every list adapter is created before refreshUi runs, because refreshUi adds to them
        // without null checks.
        contactAdapter = new ArrayAdapter<String>(this, R.layout.groupcon, contactItems);
        contactAddAdapter = new ArrayAdapter<String>(this, R.layout.groupconadd, contactAddItems);
        nearbyAdapter = new ArrayAdapter<String>(this, R.layout.nearby, nearbyItems);
        groupAdapter = new ArrayAdapter<String>(this, R.layout.iconlist, groupItems);
        groupItemAdapter = new ArrayAdapter<String>(this, R.layout.listview, groupItemItems);
        groupItemRemAdapter = new ArrayAdapter<String>(this, R.layout.mylist, groupItemRemItems);
        sendListAdapter = new ArrayAdapter<String>(this, R.layout.sendlist, sendItems);
        ((ListView) findViewById(R.id.mainlist)).setAdapter(mainListAdapter);
        ((ListView) findViewById(R.id.mainlistadd)).setAdapter(mainAddAdapter);
        ((ListView) findViewById(R.id.contactlist)).setAdapter(contactAdapter);
        ((ListView) findViewById(R.id.contactadd)).setAdapter(contactAddAdapter);
        ((ListView) findViewById(R.id.grouplist)).setAdapter(groupAdapter);
        ((ListView) findViewById(R.id.groupitem)).setAdapter(groupItemAdapter);
        ((ListView) findViewById(R.id.groupitemrem)).setAdapter(groupItemRemAdapter);
        ((ListView) findViewById(R.id.sendlist)).setAdapter(sendListAdapter);
        ((ListView) findViewById(R.id.nearby)).setAdapter(nearbyAdapter);
        // placesResults is empty at this point, so the nearby list starts empty.
        if (placesResults.length() > 0) updateNearbyList();
        // The fab opens the send panel and refills sendItems with groups first and contacts after,
        // the order sendmsg relies on to tell groups from contacts.
        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.messaging).setVisibility(View.VISIBLE);
                // sendItems is always non-null, so the list is simply cleared before refilling.
                if(sendItems != null) {
                    sendItems.clear();
                }
                // Groups go first, so sendItems position i < groupItems.size() is a group.
                sendItems.addAll(groupItems);
                sendItems.addAll(contactItems);
            }
        });
        // fab1 saves the shared list as the custom list, then returns to cart mode and reloads
        // "mycart" into the shared list and grid.
        findViewById(R.id.fab1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MenuItem item = ((NavigationView) findViewById(R.id.nav_view)).getMenu().getItem(1);
                item.setTitle(prefs.getString("MyList", "My List"));
                // Saved before the shared list is cleared, because both read and write cartItems.
                SharedPreferences.Editor editor = prefs.edit();
                String sharedItems = new JSONArray(cartItems).toString();
                editor.putString("mylistitem", sharedItems);
                editor.commit();
                ((TextView) findViewById(R.id.center)).setText(prefs.getString("MyCart", "My Cart"));
                findViewById(R.id.fab).setVisibility(View.VISIBLE);
                findViewById(R.id.centerx).setLayoutParams(findViewById(R.id.centerxx).getLayoutParams());
                findViewById(R.id.fab1).setVisibility(View.GONE);
                if (myListAdapter != null) myListAdapter.clear();
                if (myListRemAdapter != null) myListRemAdapter.clear();
                try {
                    JSONArray res2 = new JSONArray(prefs.getString("mycart", "[]"));
                    for (int j = 0; j < res2.length(); j++) {
                        myListAdapter.add(res2.get(j).toString());
                        myListRemAdapter.add("-");
                    }
                }catch (JSONException e) {}
                if (cartGridAdapter != null) cartGridAdapter.clear();
                cartGridAdapter = new ImageGridAdapter(MainActivity.this, R.layout.img_layout2, buildGridItems(cartItems));
                cartGrid.setAdapter(cartGridAdapter);
            }
        });
        // Set before refreshUi below, because buildGridItems reads the screen width for tile size.
        displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        // Column width matches the tile size of buildGridItems: 4/19 of the screen width.
        itemGrid = findViewById(R.id.gridView);
        itemGrid.setColumnWidth(displayMetrics.widthPixels * 4/19);
        itemGrid.setOnItemClickListener(itemGridClick);
        // The cart grid gets no explicit column width here.
        cartGrid = findViewById(R.id.gridView2);
        cartGrid.setOnItemClickListener(cartGridClick);
        // A saved profile picture is shown in the drawer header and the user panel.
        if (new File(getDir("img", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + "mypic.png").exists()) {
            ((ImageView) ((NavigationView) findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.imageView)).setImageURI(Uri.fromFile(new File(getDir("img", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + "mypic.png")));
            ((ImageView) findViewById(R.id.userpic)).setImageURI(Uri.fromFile(new File(getDir("img", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + "mypic.png")));
        }
        // Widths scale with the screen: category and group lists take a third, the "+" and "-"
        // columns a tenth or an eighth. On a 1080-pixel-wide screen: 360, 108 and 135 pixels.
        ViewGroup.LayoutParams listMainParams = findViewById(R.id.mainic).getLayoutParams();
        listMainParams.width = displayMetrics.widthPixels / 3;
        findViewById(R.id.mainic).setLayoutParams(listMainParams);
        ViewGroup.LayoutParams listGroupParams = findViewById(R.id.grouplist).getLayoutParams();
        listGroupParams.width = displayMetrics.widthPixels / 3;
        findViewById(R.id.grouplist).setLayoutParams(listGroupParams);
        ViewGroup.LayoutParams listAddMainParams = findViewById(R.id.mainlistadd).getLayoutParams();
        // The add and remove columns share the row height of their partner lists, so their rows
        // line up.
        listAddMainParams.width = displayMetrics.widthPixels / 10;
        findViewById(R.id.mainlistadd).setLayoutParams(listAddMainParams);
        ViewGroup.LayoutParams listRemMyListParams = findViewById(R.id.mylistrem).getLayoutParams();
        listRemMyListParams.width = displayMetrics.widthPixels / 10;
        findViewById(R.id.mylistrem).setLayoutParams(listRemMyListParams);
        ViewGroup.LayoutParams listContactAddParams = findViewById(R.id.contactadd).getLayoutParams();
        listContactAddParams.width = displayMetrics.widthPixels / 8;
        findViewById(R.id.contactadd).setLayoutParams(listContactAddParams);
        ViewGroup.LayoutParams listGroupItemRemParams = findViewById(R.id.groupitemrem).getLayoutParams();
        listGroupItemRemParams.width = displayMetrics.widthPixels / 8;
        findViewById(R.id.groupitemrem).setLayoutParams(listGroupItemRemParams);
        // The native ad view starts at zero height and hidden; the ad loader makes it visible when
        // an ad arrives.
        ViewGroup.LayoutParams nadParams = findViewById(R.id.NadView).getLayoutParams();
        nadParams.height = 0;
        findViewById(R.id.NadView).setLayoutParams(nadParams);

        ((TextView) findViewById(R.id.center)).setHeight(displayMetrics.heightPixels / 20);
        ((TextView) findViewById(R.id.addalarm)).setHeight(displayMetrics.heightPixels / 20);
        ((TextView) findViewById(R.id.contacttitle)).setHeight(displayMetrics.heightPixels / 20);
        ((TextView) findViewById(R.id.grouptitle)).setHeight(displayMetrics.heightPixels / 20);
        // The drawer toggle is tied to the toolbar, and syncState sets the icon to the drawer's
        // current state.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.common_open_on_phone, R.string.common_open_on_phone);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        findViewById(R.id.NadView).setVisibility(View.INVISIBLE);
        // The native ad unit comes from preferences, with the built-in unit as fallback.
        String adid = prefs.getString("AdID_Nat1", "ca-app-pub-0000000000000000/1111111111");
        // Any stored value whose length differs from the fallback's 38 characters is replaced by
        // the fallback.
        if(adid.length()!=38) adid = "ca-app-pub-0000000000000000/1111111111";
        AdLoader.Builder builder;
        // Requests one unified native ad with the AdChoices mark at the bottom right.
        builder = new AdLoader.Builder(MainActivity.this, adid);
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                // Filled into the view found by id; the root view argument is not used.
                populateNativeAd(null, unifiedNativeAd, R.id.NadView);
                findViewById(R.id.NadView).setVisibility(View.VISIBLE);
            }
        }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
            }
        })
                .withNativeAdOptions(new NativeAdOptions.Builder().setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_RIGHT).build())
                .build().loadAd(new AdRequest.Builder().build());
        // Startup reloads from the database when no version is stored or it differs from "UpVer",
        // and builds the UI from preferences otherwise. With no language chosen yet ("xx") the
        // reload also shows the language picker.
        findViewById(R.id.linlaHeaderProgress).setVisibility(View.VISIBLE);
        // "xx" marks a version never stored.
        if (prefs.getString("version", "xx").equals("xx") ||
                !prefs.getString("version", "xx").equals(prefs.getString("UpVer", "1.0"))) {
            connectFirebase(prefs.getString("language", "xx").equals("xx"));
        }
        else {
            // Cached path: no network needed, everything comes from preferences.
            refreshUi(prefs.getString("language", "English"));
        }
        ((TimePicker)findViewById(R.id.timep)).setOnTimeChangedListener(
                new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker timePicker, int i, int i2) {
                         // The picker values are kept here so addalarm can save and schedule them.
                         alarmTime[0] = i;  alarmTime[1] = i2;
                    }
                });

        // paired lists scroll together: touches on one list are forwarded to its partner
        ((ListView) findViewById(R.id.mainlistadd)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each paired list forwards its touch stream to its partner so the two scroll as
                // one. The first list touched owns the gesture until ACTION_UP, which
                // stops the forwarded copy from bouncing back.
                if(mainTouchedView == null) mainTouchedView = v;
                if(v == mainTouchedView) {
                    ((ListView) findViewById(R.id.mainlist)).dispatchTouchEvent(event);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        mainReleasedView = v;
                        mainTouchedView = null;
                    }
                }
                // Returning false lets each list also handle the touch itself, so both scroll and
                // clicks still reach the item click listeners.
                return false;
            }
        });
        ((ListView) findViewById(R.id.mainlist)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(mainTouchedView == null) mainTouchedView = v;
                if(v == mainTouchedView) {

                    ((ListView) findViewById(R.id.mainlistadd)).dispatchTouchEvent(event);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        mainReleasedView = v;
                        mainTouchedView = null;
                    }
                }
                // Forwarding goes only from the owning list, so the copy dispatched to mainlistadd
                // does not bounce back here.
                return false;
            }
        });

        ((ListView) findViewById(R.id.mylistrem)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(myListTouchedView == null) myListTouchedView = v;
                if(v == myListTouchedView) {

                    ((ListView) findViewById(R.id.mylist)).dispatchTouchEvent(event);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        myListReleasedView = v;
                        myListTouchedView = null;
                    }
                }
                return false;
            }
        });

        ((ListView) findViewById(R.id.mylist)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(myListTouchedView == null) myListTouchedView = v;
                if(v == myListTouchedView) {

                    ((ListView) findViewById(R.id.mylistrem)).dispatchTouchEvent(event);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        myListReleasedView = v;
                        myListTouchedView = null;
                    }
                }
                return false;
            }
        });

        ((ListView) findViewById(R.id.contactlist)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(contactTouchedView == null) contactTouchedView = v;
                if(v == contactTouchedView) {

                    ((ListView) findViewById(R.id.contactadd)).dispatchTouchEvent(event);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        contactReleasedView = v;
                        contactTouchedView = null;
                    }
                }
                return false;
            }
        });
        ((ListView) findViewById(R.id.contactadd)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(contactTouchedView == null) contactTouchedView = v;
                if(v == contactTouchedView) {

                    ((ListView) findViewById(R.id.contactlist)).dispatchTouchEvent(event);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        contactReleasedView = v;
                        contactTouchedView = null;
                    }
                }
                return false;
            }
        });

        ((ListView) findViewById(R.id.groupitem)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(groupTouchedView == null) groupTouchedView = v;
                if(v == groupTouchedView) {

                    ((ListView) findViewById(R.id.groupitemrem)).dispatchTouchEvent(event);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        groupReleasedView = v;
                        groupTouchedView = null;
                    }
                }
                return false;
            }
        });

        ((ListView) findViewById(R.id.groupitemrem)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(groupTouchedView == null) groupTouchedView = v;
                if(v == groupTouchedView) {

                    ((ListView) findViewById(R.id.groupitem)).dispatchTouchEvent(event);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        groupReleasedView = v;
                        groupTouchedView = null;
                    }
                }
                return false;
            }
        });
        ((ListView) findViewById(R.id.langlist)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The tapped row is the index into languageList, which filled the language list in
                // the same order.
                selectLanguage(position);
            }
        });

        ((ListView) findViewById(R.id.mainlist)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The delete button is hidden because a tap here adds or opens an item instead of
                // editing a cart row.
                findViewById(R.id.delete).setVisibility(View.GONE);
                // Only the list that owned the gesture acts, so a tap forwarded from the "+"
                // column does not select twice.
                if (parent == mainReleasedView) selectItem(position);
            }
        });
        ((ListView) findViewById(R.id.mainlistadd)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                findViewById(R.id.delete).setVisibility(View.GONE);
                if(parent == mainReleasedView) selectItem(position);
            }
        });
        ((ListView) findViewById(R.id.mylist)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Opening a cart row sets editIndex so saving replaces it and delete removes it.
                if (parent == myListReleasedView) {
                    editIndex = position;
                    findViewById(R.id.delete).setVisibility(View.VISIBLE);
                    showItemDetails(position);
                }
            }
        });
        ((ListView) findViewById(R.id.mylistrem)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Acts only when the "-" column owned the tap.
                if(parent == myListReleasedView) removeItem(position);
            }
        });
        ((ListView) findViewById(R.id.mainic)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Row 0 is the custom list and later rows are categories.
                selectCategory(position);
            }
        });
        ((ListView) findViewById(R.id.grouplist)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Switches the member list shown on the right.
                selectGroup(position);
            }
        });
        ((ListView) findViewById(R.id.contactlist)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Opening a contact sets editIndex, which removeItem reads as contact mode.
                if (parent == contactReleasedView) {
                    editIndex = position;
                    findViewById(R.id.delete).setVisibility(View.VISIBLE);
                    showItemDetails(position);
                }
            }
        });
        ((ListView) findViewById(R.id.contactadd)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Adds the contact to the selected group only when a group exists.
                if(parent == contactReleasedView)
                    if (!groupAdapter.isEmpty()) {
                        // A contact already in the group is not added twice; the group is saved
                        // under its name.
                        if (!groupItemItems.contains(contactAdapter.getItem(position))) {
                            SharedPreferences.Editor editor = prefs.edit();
                            groupItemAdapter.add(contactAdapter.getItem(position));
                            groupItemRemAdapter.add("-");
                            editor.putString(groupAdapter.getItem(selectedGroupIndex), new JSONArray(groupItemItems).toString());
                            editor.commit();
                        }
                    }
            }
        });
        ((ListView) findViewById(R.id.groupitemrem)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Row 0 is the delete label, which cannot be removed as a member; removing a
                // member requires editIndex to be -1.
                if(position>0)
                    removeItem(position);
            }
        });
        ((ListView) findViewById(R.id.groupitem)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Row 0 is the delete label: tapping it deletes the whole group and its member
                // list key.
                if(position == 0) {
                    SharedPreferences.Editor editor = prefs.edit();
                    // The group name is read before removal because it is also the preference key.
                    editor.remove(groupAdapter.getItem(selectedGroupIndex));
                    groupAdapter.remove(groupAdapter.getItem(selectedGroupIndex));
                    editor.putString("GroupList", new JSONArray(groupItems).toString());
                    editor.commit();
                    if (groupItemRemAdapter!=null) groupItemRemAdapter.clear();
                    if (groupItemAdapter!=null) groupItemAdapter.clear();
                    // The first remaining group is shown next.
                    selectGroup(0);
                }
            }
        });
        ((ListView) findViewById(R.id.nearby)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                String uri = "http://maps.google.com/maps?q=loc:"
                        + nearbyAdapter.getItem(position).substring(nearbyAdapter.getItem(position).indexOf("#L@") + 3)
                        +" (" + nearbyAdapter.getItem(position).substring(0, nearbyAdapter.getItem(position).indexOf("\n")) + ")";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                // setClassName sends the intent to the Google Maps app directly instead of showing
                // a chooser.
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                startActivity(intent);
            }
        });
    }
}
