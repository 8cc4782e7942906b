package com.gardevo.eva.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.adapters.MenuListAdapter;
import com.gardevo.eva.application.EVApplication;

import java.io.File;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

public abstract class EVAUtils {
  /**
   * These paths are built when the class is first loaded, so EVApplication.mInstance must already
   * be set by then. Otherwise class initialisation fails on the first use of any EVAUtils member.
   */
  public static final String OLD_ROOT_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/EVALARM_MAPS";

  public static final String NEW_ROOT_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath()
      + "/Android/data/" + EVApplication.mInstance.getPackageName() + "/files/Maps/";
  
  public static final String FILES_ROOT_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath()
      + "/Android/data/" + EVApplication.mInstance.getPackageName() + "/files/";

  /**
   * Returns the root folder for the app's external files directory.
   *
   * @param context the context to use for getting external files directory
   * @return absolute path to the files root directory, or fallback path if external directory is unavailable
   */
  public static String getFilesRootFolder (Context context) {
    // A null context falls back to the application instance, so callers without an Activity can
    // still resolve the path.
    context = context != null ? context : EVApplication.mInstance; 
    File externalFilesDir = context.getExternalFilesDir(null);

    if (externalFilesDir != null) {
      // The trailing slash lets callers append a file name directly.
      return externalFilesDir.getAbsolutePath() + "/";
    }

    // Fallback when the external files directory is unavailable
    return FILES_ROOT_FOLDER;
  }

  /**
   * This is a process-wide cache of the current location's map folder. setMapsFolderPath
   * overwrites it, and getMapsFolderPath fills it only while it is empty.
   */
  public static String MAPS_FOLDER;

  /**
   * Sets the map folder path for the given locationId in the app's external files Maps directory.
   *
   * @param context the context to use for getting external files directory
   * @param locationId the location id to set as the maps folder
   */
  @SuppressWarnings("deprecation")
  public static void setMapsFolderPath (Context context, String locationId) {
    context = context != null ? context : EVApplication.mInstance;
    File externalFilesDir = context.getExternalFilesDir("Maps");

    if (externalFilesDir != null && locationId != null) {
      File locationFolder = new File(externalFilesDir, locationId);
      MAPS_FOLDER = locationFolder.getAbsolutePath() + "/";
    } else {
      // Fallback when the external files directory is unavailable or no location id is given
      MAPS_FOLDER = NEW_ROOT_FOLDER + (locationId != null ? locationId + "/" : "");
    }
  }

  /**
   * Returns the storage directory for map files inside the app's external files directory:
   * getExternalFilesDir("Maps") + locationId.
   * If the external files directory is unavailable, falls back to NEW_ROOT_FOLDER + locationId.
   * The result is cached.
   *
   * @return absolute path to the Maps folder within external files directory
   */
  @SuppressWarnings("deprecation")
  public static String getMapsFolderPath (Context context) {
    context = context != null ? context : EVApplication.mInstance;

    // The path is resolved only once. Later calls return the cached value even if the location id
    // changes, until setMapsFolderPath replaces it.
    if (TextUtils.isEmpty(MAPS_FOLDER)) {
      // Try to get the external files directory format: getExternalFilesDir("Maps") + locationId
      File externalFilesDir = context.getExternalFilesDir("Maps");

      if (externalFilesDir != null) {
        String locationId = EVApplication.mInstance.getLocationId();
        File locationFolder = new File(externalFilesDir, locationId);
        MAPS_FOLDER = locationFolder.getAbsolutePath() + "/";
      } else {
        // Fallback when the external files directory is unavailable
        MAPS_FOLDER = NEW_ROOT_FOLDER + EVApplication.mInstance.getLocationId() + "/";
      }
    }

    return MAPS_FOLDER;
  }

  public static String getMapsFolderPath () {
    return getMapsFolderPath(null /* context */);
  }

  /**
   * Returns a date string formatted with the given format, but replaces the part before the first comma
   * with the word today if the date is today. Example (en): Today, August 19, 05:14 PM.
   */
  public static String convertDate (Context context, SimpleDateFormat inFormat, Date date)
  {
    String dateString = inFormat.format(date);
    // Only the text before the first comma is compared, so the format must put the whole day
    // there. If the format has no comma, the full string is compared.
    String dateDay = dateString.split(",")[0];

    Date currentDate = new Date(getCurrentTime());
    dateString = inFormat.format(currentDate);
    String currentDateDay = dateString.split(",")[0];

    if (dateDay.equals(currentDateDay)) {
      // With format "MMM d, hh:mm a", "Aug 19, 05:14 PM" has the day part "Aug 19". If today also
      // formats to "Aug 19, …", that part is replaced by the today string, giving "<today>, 05:14
      // PM".
      return inFormat.format(date).replace(currentDateDay, context.getString(R.string.today));
    }
    else {
      return inFormat.format(date);
    }
  }


  @SuppressWarnings("deprecation")
  public static Spanned fromHtml (final String html){
    // Flag 0 is Html.FROM_HTML_MODE_LEGACY. This two-argument overload needs API 24 or later.
    return Html.fromHtml(html, 0);
  }

  /**
   * Generates a random string of the given length (numbers and lower case alpha only).
   * Returns "1" if generation fails.
   */
  public static String generateKey(int keyLength) {
    // "1" is returned if generation throws, for example when keyLength is negative. A keyLength of
    // 0 yields an empty string.
    String generatedString = "1";
    String symbols = "0123456789qwertyuiopasdfghjklzxcvbnm";

    try {
      Random random = new SecureRandom();
      char[] buffer = new char[keyLength];

      for (int idx = 0; idx < buffer.length; ++idx) {
        // nextInt(36) picks each of the 36 symbols with equal chance.
        buffer[idx] = symbols.charAt(random.nextInt(symbols.length()));
      }

      generatedString = new String(buffer);
    }
    catch (Throwable e) {

    }

    return generatedString;
  }

  /**
   * Returns the current time in milliseconds.
   */
  public static long getCurrentTime() {
    return System.currentTimeMillis();
  }

  /**
   * Removes "(0)" and every character other than digits and '+' from a phone number.
   */
  public static String replacePhoneNumber(String number) {
    // "(0)" must be removed first. Otherwise the next step would keep its 0 as a digit. Example:
    // "+49 (0) 30-123" becomes "+49 30-123", then "+4930123". A null number throws.
    number = number.replaceAll("\\(0\\)", "");
    number = number.replaceAll("[^0-9+]", "");
    return number;
  }


  public static String getVersionInformation (Context ctx) {
    StringBuilder sb = new StringBuilder();
    sb.append(ctx.getString(R.string.db_version_hint)).append(" ")
    .append(ctx.getString(R.string.app_database_version_number)).append("\n");
    sb.append(ctx.getString(R.string.version_string, "2.1.23 (#250, API 2.1.8)"));
    return sb.toString();
  }

  /**
   * Returns the default App's menu-list.
   * @param context
   */
  public static List getMenuItems(Context context) {
    List menu_list = new ArrayList();
    // Texts and icons come from two parallel arrays matched by index. A missing icon entry gives
    // -1.
    List<String> menuItemsText = Arrays.asList(context.getResources().getStringArray(R.array.menu_list_items));

    TypedArray typedArray = context.getResources().obtainTypedArray(R.array.menu_list_drawables);
    for (int i = 0; i < menuItemsText.size(); i++) {
      menu_list.add(new MenuListAdapter.MenuItem(typedArray.getResourceId(i, -1), menuItemsText.get(i)));
    }

    MenuListAdapter.MenuItem userListMenuItem = new MenuListAdapter.MenuItem(R.drawable.menu_ic_permissions, context.getString(R.string.app_permission_title));
    // The permissions item is inserted at index 3, so menu_list_items needs at least 3 entries or
    // add() throws IndexOutOfBoundsException.
    menu_list.add(3, userListMenuItem);

    // Licensed items follow the permissions item in a fixed order: visitors, maintenance, RFID,
    // patrol rounds. idx tracks the next free slot.
    int idx = 4;
    if (EVApplication.mInstance.isAdminWithVisitorLicense()) { // only add.
      userListMenuItem = new MenuListAdapter.MenuItem(R.drawable.menu_ic_visitors, context.getString(R.string.visitor_management_title));
      menu_list.add(idx, userListMenuItem);
      idx ++;
    }

    if (EVApplication.mInstance.isAdminWithMaintenance()) { // only add.
      userListMenuItem = new MenuListAdapter.MenuItem(R.drawable.menu_ic_maintenance, context.getString(R.string.maintenance_title));
      menu_list.add(idx, userListMenuItem);
      idx ++;
    }

    if (EVApplication.mInstance.isAdminWithRFIDLicense()) { // only add.
      userListMenuItem = new MenuListAdapter.MenuItem(R.drawable.menu_ic_rfid, context.getString(R.string.rfid_client_title));
      menu_list.add(idx, userListMenuItem);
      idx ++;
    }

    if (EVApplication.mInstance.isAdminWithPatrolRoundsLicense()) { // only add.
      userListMenuItem = new MenuListAdapter.MenuItem(R.drawable.menu_ic_control_point, context.getString(R.string.patrol_round_title));
      menu_list.add(idx, userListMenuItem);
    }

    // Logout and terms always get a divider. Among the licensed items, only the first one in the
    // list gets one, and every other item is cleared.
    boolean found = false;
    for (Object io : menu_list) {
      MenuListAdapter.MenuItem menuItem = (MenuListAdapter.MenuItem) io;
      if (menuItem.getIconResId() == R.drawable.menu_ic_logout || menuItem.getIconResId() == R.drawable.menu_ic_terms) { // add divider to this item.
        menuItem.setHasDivider(true);
      }
      else {
        if (!found) {
          if (menuItem.getIconResId() == R.drawable.menu_ic_maintenance || menuItem.getIconResId() == R.drawable.menu_ic_visitors  || menuItem.getIconResId() == R.drawable.menu_ic_rfid ||
              menuItem.getIconResId() == R.drawable.menu_ic_control_point) { // only add divider for the first dynamic item.
            found = true;
            menuItem.setHasDivider(true);
          }
          else {
            menuItem.setHasDivider(false);
          }
        }
        else {
          menuItem.setHasDivider(false);
        }
      }
    }

    // The TypedArray is recycled only after the loop, because the loop reads from it.
    typedArray.recycle();

    return menu_list;
  }

  public static List<String> getReadPermissions(Activity activity) {
    List<String> permissions = new ArrayList<String>();

    // READ_EXTERNAL_STORAGE is requested only up to API 32. From API 33, the media permissions
    // below are requested instead. Only permissions not yet granted are listed, so an empty list
    // means nothing to request.
    if (Build.VERSION.SDK_INT <= 32) {
      if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    // For API >= 33 (Android 13+), use granular media permissions
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // reading photos/images
      if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
        permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
      }
      // reading videos
      if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
        permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
      }
    }

    return permissions;
  }

  public static List<String> getCameraPermission(Activity activity) {
    List<String> permissions = new ArrayList<String>();

    // The list is empty when the camera permission is already granted.
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
      permissions.add(Manifest.permission.CAMERA);

    return permissions;
  }
}
