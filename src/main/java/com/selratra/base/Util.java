/*
 * Static helpers that the game's script layer calls into, each reaching the Android side through
 * the activity returned by AppActivity.getContext(). They cover app and device details, a cached
 * Wi-Fi MAC lookup, store and app links, clipboard access, shell commands with a stat-based
 * timestamp of the installed package file, and picture picking for an avatar or a feedback upload.
 * The picture flow runs in a fixed order: getHeadPic or getFeedbackPic stores a script callback
 * name, getPic registers an IBean and starts the picker, and the bean's onActivityResult later
 * reports the file path through scriptCallback. Results go back to script as a JavaScript call
 * built by scriptCallback and run through Cocos2dxJavascriptJavaBridge, usually on the GL thread.
 * Static fields hold the state shared between these steps: the cached MAC, the temp avatar file
 * and the pending callback names.
 */
package com.selratra.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.selratra.base.framework.IBean;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {

  public static String SIG = "Util";
  /**
   * Cached result of getMacAddress; empty, null or either placeholder address counts as not yet
   * found, so the lookup runs again on the next call.
   */
  private static String macAddress;
  /**
   * 62 symbols in value order (digits, then upper case, then lower case), so a symbol's index is
   * its digit value in decimalTo62.
   */
  private static char[] charSet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
      .toCharArray();
  /**
   * Set by setBrowserQueryString and cleared to "" by resetBrowserQueryString; null until first
   * set, which getBrowserQueryString reports as "".
   */
  private static String browserQueryString;
  /**
   * Addresses treated as "no real MAC" by every lookup step below, alongside an empty string.
   */
  private static final String ZERO_MAC_ADDRESS = "00:00:00:00:00:00";
  private static final String DEFAULT_MAC_ADDRESS = "02:00:00:00:00:00";

  /**
   * Request codes that tell the picker, crop and permission results apart in the IBean result
   * handlers and in the permission request.
   */
  protected static int HEAD_PIC_CROP_REQUEST = 23363348;
  protected static int HEAD_PIC_REQUEST = 23363347;
  protected static int FEEDBACK_PIC_REQUEST = 23363349;
  protected static int FEEDBACK_PIC_CROP_REQUEST = 23363350;
  protected static int READ_EXTERNAL_STORAGE_REQUEST = 23353350;

  /**
   * Written by getHeadPicTempFileUri when the crop intent is built and read back when the crop
   * result arrives, so the crop branch sees the file of the latest crop request.
   */
  protected static File headPicTempFile;

  /**
   * Script function names stored when a pick or upload starts and used once its result is ready;
   * each holds one name, so a later call replaces an earlier one.
   */
  private static String getPicCallback;
  public static String uploadFileCallbackStr;
  private static String getFeedbackPicCallback;


  /**
   * Returns versionName of this package, or "" when there is no activity or the package lookup
   * fails.
   */
  public static String getVersion() {
    try {
      Context c = AppActivity.getContext();
      if (c != null) {
        PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        return pi.versionName;
      }
    } catch (PackageManager.NameNotFoundException ex) {
      ex.printStackTrace();
    }

    return "";
  }

  /**
   * Returns versionCode of this package; falls back to 1 when there is no activity or the lookup
   * fails.
   */
  public static int getAppVersionCode() {
    try {
      Context c = AppActivity.getContext();
      if (c != null) {
        PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        return pi.versionCode;
      }
    } catch (PackageManager.NameNotFoundException ex) {
      ex.printStackTrace();
    }
    return 1;
  }

  public static String getAppPackageName() {
    Context c = AppActivity.getContext();
    if (c != null) {
      return c.getPackageName();
    }
    return "";
  }


  /**
   * Does nothing when there is no activity; logs an error instead of vibrating when the system
   * returns no vibrator service.
   */
  public static void vibrate(int timeInMS) {
    Context c = AppActivity.getContext();
    if (c != null) {
      Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
      if (v != null) {
        v.vibrate(timeInMS);
      } else {
        Log.e(SIG, "VIBRATOR_SERVICE not availiable.");
      }
    }
  }

  /**
   * Opens this package's store page through the market: scheme first.
   */
  public static void gotoMarket() {
    Context c = AppActivity.getContext();
    if (c != null) {
      String packageName = c.getPackageName();
      try {
        c.startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse("market://details?id=" + packageName)));
      } catch (ActivityNotFoundException anfe) {
        // Reached only when no installed app handles market: links; the same details page is
        // opened as an https link in whatever handles web URLs.
        c.startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
      }
    }
  }

  /**
   * Lookup order is shell read of the wlan0 address file, then the wlan0 network interface, then
   * WifiManager; each step runs only while the value is still empty or a placeholder. The result
   * is cached in macAddress, and with no activity the cached value is returned unchanged.
   */
  public static String getMacAddress() {
    if (TextUtils.isEmpty(macAddress) || ZERO_MAC_ADDRESS.equals(macAddress)
        || DEFAULT_MAC_ADDRESS.equals(macAddress)) {
      Context c = AppActivity.getContext();
      if (c != null) {
        if (TextUtils.isEmpty(macAddress) || ZERO_MAC_ADDRESS.equals(macAddress)
            || DEFAULT_MAC_ADDRESS.equals(macAddress)) {
          macAddress = getMacAddressFromShell();
          Log.d(SIG, "getMacAddressFromShell:" + macAddress);
        }
        if (TextUtils.isEmpty(macAddress) || ZERO_MAC_ADDRESS.equals(macAddress)
            || DEFAULT_MAC_ADDRESS.equals(macAddress)) {
          macAddress = getMacAddressFromNetworkInterface("wlan0");
          Log.d(SIG, "getMacAddressFromNetworkInterface:" + macAddress);
        }
        if (TextUtils.isEmpty(macAddress) || ZERO_MAC_ADDRESS.equals(macAddress)
            || DEFAULT_MAC_ADDRESS.equals(macAddress)) {
          macAddress = getMacAddressFromWifiManager(c);
        }
        // A placeholder left over after all three sources becomes "", so callers never receive the
        // two placeholder addresses.
        if (ZERO_MAC_ADDRESS.equals(macAddress) || DEFAULT_MAC_ADDRESS.equals(macAddress)) {
          macAddress = "";
        }
      }
    }
    // Covers the case where every source returned null, so callers always get a non-null string.
    if (macAddress == null) {
      macAddress = "";
    }
    return macAddress;
  }

  /**
   * Returns the first non-empty, trimmed line the cat command prints, or null when it prints
   * nothing or the exec fails.
   */
  private static String getMacAddressFromShell() {
    Process process = null;
    LineNumberReader lnr = null;
    InputStreamReader in = null;
    try {
      String command = "cat /sys/class/net/wlan0/address ";
      process = Runtime.getRuntime().exec(command);
      in = new InputStreamReader(process.getInputStream());
      lnr = new LineNumberReader(in);
      String line;
      while ((line = lnr.readLine()) != null) {
        line = line.trim();
        if (!TextUtils.isEmpty(line)) {
          return line;
        }
      }
    } catch (Exception e) {
      Log.e(SIG, e.getMessage(), e);
    } finally {
      if (lnr != null) {
        try {
          lnr.close();
        } catch (Exception e) {
        }
      }
      if (in != null) {
        try {
          in.close();
        } catch (Exception e) {
        }
      }
      // exitValue throws IllegalThreadStateException while the process is still running, so only a
      // process that has not exited is destroyed.
      if (process != null) {
        try {
          process.exitValue();
        } catch (IllegalThreadStateException e) {
          process.destroy();
        }
      }
    }
    return null;
  }

  /**
   * Formats the hardware address of the first interface whose name matches interfaceName, case
   * ignored, or of the first interface at all when interfaceName is null. A match with no hardware
   * address ends the search with null instead of trying later interfaces.
   */
  @SuppressLint("NewApi")
  private static String getMacAddressFromNetworkInterface(String interfaceName) {
    if (Build.VERSION.SDK_INT >= 9) {
      try {
        List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
        for (NetworkInterface nif : all) {
          if (interfaceName != null) {
            if (!nif.getName().equalsIgnoreCase(interfaceName)) {
              continue;
            }
          }
          byte[] macBytes = nif.getHardwareAddress();
          if (macBytes == null) {
            return null;
          }
          StringBuilder res1 = new StringBuilder();
          for (int i = 0; i < macBytes.length; i++) {
            // %02X on a byte prints its unsigned value, so bytes 0x0A and 0xFF build "0A:FF:" and
            // the trailing colon is then removed to give "0A:FF".
            res1.append(String.format("%02X:", macBytes[i]));
          }
          if (res1.length() > 0) {
            res1.deleteCharAt(res1.length() - 1);
          }
          return res1.toString();
        }
      } catch (Exception e) {
        Log.e(SIG, e.getMessage(), e);
      }
    }
    return null;
  }

  /**
   * Returns the connection info's MAC only when it is non-empty and not a placeholder; any other
   * case, or an exception, yields null.
   */
  private static String getMacAddressFromWifiManager(Context context) {
    try {
      Log.d(SIG, "getMacAddressFromWifiManager in");
      WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      if (wifiManager != null) {
        Log.d(SIG, "getMacAddressFromWifiManager getConnectionInfo");
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
          Log.d(SIG, "getMacAddressFromWifiManager getMacAddress");
          String macAddress = wifiInfo.getMacAddress();
          if (!TextUtils.isEmpty(macAddress) && !ZERO_MAC_ADDRESS.equals(macAddress)
              && !DEFAULT_MAC_ADDRESS.equals(macAddress)) {
            Log.d(SIG, "getMacAddressFromWifiManager return macAddress");
            return macAddress;
          }
        }
      }
    } catch (Exception e) {
      Log.e(SIG, e.getMessage(), e);
    }
    return null;
  }

  /**
   * Repeated division collects base-62 digits from least significant upward and the stack reverses
   * them; 125 gives remainders 1 then 2 and pops to "21" (2 * 62 + 1 = 125). An input of 0 skips
   * the loop and returns "".
   */
  public static String decimalTo62(int dec) {
    Stack st = new Stack();
    StringBuilder result = new StringBuilder(0);
    while (dec != 0) {
      st.add(charSet[dec % 62]);
      dec /= 62;
    }
    while (!st.isEmpty()) {
      result.append(st.pop());
    }
    return result.toString();
  }

  /**
   * Returns a JSON object string with keys model, android_release and SDK_INT, or null if building
   * the JSON fails.
   */
  public static String getAndroidVersion() {
    String model = Build.MODEL;
    String android_release = Build.VERSION.RELEASE;
    int SDK_INT = Build.VERSION.SDK_INT;
    JSONObject androidInformation = new JSONObject();
    try {
      androidInformation.put("model", model);
      androidInformation.put("android_release", android_release);
      androidInformation.put("SDK_INT", SDK_INT);
      return androidInformation.toString();
    } catch (JSONException e) {
      Log.e(SIG, e.getMessage(), e);
    }
    return null;
  }

  /**
   * Scans the full installed-application list for one exact package id; throws if there is no
   * activity, since the context is used without a null check.
   */
  private static boolean checkLineInstalled() {
    Context context = AppActivity.getContext();
    PackageManager pm = context.getPackageManager();
    boolean app_installed = false;
    List<ApplicationInfo> infos = pm.getInstalledApplications(0);
    for (ApplicationInfo info : infos) {
      if (info.packageName.equals("jp.naver.line.android")) {
        app_installed = true;
        break;
      }
    }
    return app_installed;
  }

  /**
   * With the app installed, the message is URL-encoded as UTF-8 (spaces become '+') and passed in
   * the app's msg/text link; otherwise the app's store page is opened instead.
   */
  public static void sendMsgToLine(String msg) {
    Context context = AppActivity.getContext();
    if (checkLineInstalled()) {
      String escapedMsg;
      try {
        escapedMsg = URLEncoder.encode(msg, "utf-8");
        context.startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse("line://msg/text/" + escapedMsg)));
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    } else {
      context.startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse("market://details?id=jp.naver.line.android")));
    }
  }

  public static void setBrowserQueryString(String queryString) {
    browserQueryString = queryString;
  }

  public static void resetBrowserQueryString() {
    browserQueryString = "";
  }

  /**
   * Never returns null: an unset value is reported as "".
   */
  public static String getBrowserQueryString() {
    if (browserQueryString != null) {
      Log.d(SIG, "return lua queryString = " + browserQueryString);
      return browserQueryString;
    }
    return "";
  }

  /**
   * Returns "" when the installed package file is missing; otherwise the stat Modify time as epoch
   * seconds followed by the fraction digits, or, if that cannot be found or converted, the
   * File.lastModified value in milliseconds, which is a different format.
   */
  public static String getPackageCodeLastModifyInNano() {
    String cmd = getPackageCodePath();
    boolean isFileOrDir = new File(cmd).exists();
    if (isFileOrDir) {
      cmd = "stat " + cmd;
      // return info like below...
      // File: FILE
      // Size: 4096 Blocks: 8 IO Block: 4096 directory
      // Device: 10306h/66310d Inode: 199 Links: 8
      // Access: (0755/drwxr-xr-x) Uid: ( 2000/ shell) Gid: ( 2000/ shell) Context:
      // u:object_r:shell_data_file:s0
      // Access: 2018-07-23 00:12:30.401010464 +0700
      // Modify: 2018-07-20 10:12:01.288816900 +0700
      // Change: 2018-09-16 16:14:55.175486346 +0700
      ArrayList<String> feedback = executeLinuxCommand(cmd);
      String modifiedTime = "";
      for (int i = 0; i < feedback.size(); i++) {
        String block = feedback.get(i);
        if (block.lastIndexOf("Modify") != -1 || block.lastIndexOf("modify") != -1) {
          // Removes the label and the trailing time zone offset such as " +0700", leaving only the
          // date, time and fractional seconds for convertNanoByTimeStr.
          modifiedTime = block.replace("Modify:", "").replace("modify:", "")
              .replaceAll("\\s[+-]\\d+$", "");
          modifiedTime = modifiedTime.trim();
          // EXP: 2018-07-20 10:12:01.288816900
          modifiedTime = convertNanoByTimeStr(modifiedTime);
          break;
        }
      }
      // if can't get or convert java side, back to Java call to get file.lastModified()
      if (modifiedTime == "" || modifiedTime == null) {
        // Fallback when no Modify line was found or conversion gave an empty string.
        modifiedTime = getPackageCodeSimpleLastModifyTime();
      }
      return modifiedTime;
    }
    // if apk file not exist just return an empty string
    return "";
  }

  /**
   * Needs exactly one '.' separating date-time from the fraction, else returns "". For seconds
   * 1500000000 and fraction 288816900 the result is "1500000000288816900"; the fraction is
   * appended as text, not padded, and a parse failure or a seconds value under 10 digits also
   * gives "".
   */
  public static String convertNanoByTimeStr(String timeString) {
    String converted = "";
    String[] timeSplited = timeString.split("\\.");
    String datePart;
    String millisecondPart;
    if (timeSplited.length == 2) {
      datePart = timeSplited[0]; // EXP: 2018-07-20 10:12:01
      millisecondPart = timeSplited[1]; // EXP: 288816900
      Date date = null;
      datePart = datePart.trim();
      String secondTime = "";
      try {
        // Parsed in the device's default time zone because the format has no zone; the offset was
        // already stripped by the caller.
        date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(datePart);
        secondTime = String.valueOf(date.getTime()/1000); //convert to time second
      } catch (Exception e) {
        e.printStackTrace();
      }
      // if convert time available
      if (secondTime != "" && secondTime.length() >= 10) {
        converted = secondTime + millisecondPart;
      }
    }
    return converted;
  }

  /**
   * Runs cmd without a shell, collects every trimmed non-empty stdout line, waits for exit and
   * logs the exit code. On an exception the lines read so far are returned, never null, and the
   * streams are closed and the process destroyed in the finally block.
   */
  public static ArrayList<String> executeLinuxCommand(String cmd) {
    ArrayList<String> feedback = new ArrayList<>();
    Process process = null;
    LineNumberReader lnr = null;
    DataOutputStream os = null;
    InputStreamReader in = null;
    int processResult = 0;
    try {
      process = Runtime.getRuntime().exec(cmd);
      os = new DataOutputStream(process.getOutputStream());
      in = new InputStreamReader(process.getInputStream());
      lnr = new LineNumberReader(in);
      String line;
      // Nothing is written to the process input; the flush only pushes an empty buffer.
      os.flush();
      while ((line = lnr.readLine()) != null) {
        line = line.trim();
        if (!TextUtils.isEmpty(line)) {
          feedback.add(line);
        }
      }
      // Reading stdout to its end before waiting keeps the child from blocking on a full output
      // pipe.
      processResult = process.waitFor();
      Log.d(SIG, "processResult = " + processResult);
    } catch (Exception e) {
      Log.e(SIG, e.getMessage(), e);
    } finally {
      if (os != null) {
        try {
          os.close();
        } catch (Exception e) {
          Log.e(SIG, e.getMessage(), e);
        }
      }
      if (lnr != null) {
        try {
          lnr.close();
        } catch (Exception e) {
          Log.e(SIG, e.getMessage(), e);
        }
      }
      if (in != null) {
        try {
          in.close();
        } catch (Exception e) {
          Log.e(SIG, e.getMessage(), e);
        }
      }
      if (process != null) {
        try {
          process.destroy();
        } catch (Exception e) {
          Log.e(SIG, e.getMessage(), e);
        }
      }
    }
    return feedback;
  }

  /**
   * Milliseconds from File.lastModified as text, or "" when the package file is missing.
   */
  public static String getPackageCodeSimpleLastModifyTime() {
    String pcPath = getPackageCodePath();
    File pcFile = new File(pcPath);
    String pcModifyTime = "";
    if (pcFile.exists()) {
      pcModifyTime = String.valueOf(pcFile.lastModified());
    }
    return pcModifyTime;
  }

  /**
   * Throws if there is no activity, since the context is dereferenced directly.
   */
  public static String getPackageCodePath() {
    return AppActivity.getContext().getPackageCodePath();
  }

  /**
   * The clipboard is written on a new thread that prepares its own Looper. The Looper quits once
   * what the write posted to it has run, so the thread ends after the write.
   */
  public static void copyText(final String content) {
    new Thread(new Runnable() {
      public void run() {
        Looper.prepare();
        Log.d(SIG, "copy, content=" + content);
        ((ClipboardManager) AppActivity.getContext().getSystemService(Context.CLIPBOARD_SERVICE))
            .setPrimaryClip(ClipData.newPlainText("text", content));
        Looper.myLooper().quitSafely();
        Looper.loop();
      }
    }).start();
  }

  public static String pasteText() {
    Context context = AppActivity.getContext();
    if (context != null) {
      ClipboardManager clipboardManager = (ClipboardManager) context
          .getSystemService(Context.CLIPBOARD_SERVICE);
      // Only the first clip item is read; its text is null for clips that carry no text.
      ClipData primaryClip = clipboardManager.getPrimaryClip();
      // empty clipboard or non-text clip
      if (primaryClip == null || primaryClip.getItemCount() == 0
          || primaryClip.getItemAt(0).getText() == null) {
        return "";
      }
      String value = primaryClip.getItemAt(0).getText().toString();
      Log.d(SIG, "paste, text=" + value);
      return value;
    }
    return "";
  }

  /**
   * If the package looked up here is not installed, fbUrl is returned; for any installed version
   * code both branches below return fbPageUrl.
   */
  public static String getFacebookPageURL(Context context, String fbUrl, String fbPageUrl) {
    final String FACEBOOK_OLD_URL = fbUrl;
    final String FACEBOOK_NEW_URL = fbPageUrl;
    int versionCode;
    PackageManager packageManager = context.getPackageManager();
    try {
      versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      return FACEBOOK_OLD_URL;
    }
    if (versionCode >= 3002850) { // newer versions of fb app
      return FACEBOOK_NEW_URL;
    } else { //older versions of fb app
      return FACEBOOK_NEW_URL;
    }
  }

  /**
   * fbPageRealUrl is what opens when the app is absent and fbOfficialUrl, null turned into "",
   * when it is present; the chosen string is opened with a plain VIEW intent.
   */
  public static void openFacebookPages(String fbPageRealUrl, String fbOfficialUrl) {
    String fbManualUrl = fbOfficialUrl;
    fbManualUrl = (fbManualUrl == null || fbManualUrl.equals(""))
        ? "" : fbManualUrl;
    Context context = AppActivity.getContext();
    Intent intent = new Intent(Intent.ACTION_VIEW);
    String facebookUrl = getFacebookPageURL(context, fbPageRealUrl, fbManualUrl);
    Log.d(SIG, "facebookUrl =" + facebookUrl);
    intent.setData(Uri.parse(facebookUrl));
    context.startActivity(intent);
  }

  /**
   * On API 23 and later a missing permission triggers a request with READ_EXTERNAL_STORAGE_REQUEST
   * and returns false at once, so the caller must start again after the user answers. Older
   * releases grant at install time and always return true.
   */
  protected static boolean canReadExternalStorage() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 大于或等于6.0
      if (ContextCompat.checkSelfPermission(AppActivity.getContext(),
          Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        //没有权限，申请权限
        ActivityCompat.requestPermissions(AppActivity.getContext(),
            new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_REQUEST);
        return false;
      } else { //有权限了
        return true;
      }
    } else { //不用判断
      return true;
    }
  }

  /**
   * True only for the MEDIA_MOUNTED state; read-only or absent storage counts as not mounted.
   */
  protected static boolean isSdCardMounted() {
    String status = Environment.getExternalStorageState();
    return status.equals(Environment.MEDIA_MOUNTED);
  }

  /**
   * Maps a picked Uri to a file path. Document Uris are split by provider, other content Uris are
   * queried for their _data column, file Uris give their path directly, and anything else, or a
   * lookup that finds nothing, gives null.
   */
  private static String getFilePathFromUri(Uri uri) {
    boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    AppActivity appActivity = AppActivity.getContext();
    String filePath = null;
    if (isKitKat && DocumentsContract.isDocumentUri(appActivity, uri)) {
      // ExternalStorageProvider
      if (isExternalStorageDocument(uri)) {
        String docId = DocumentsContract.getDocumentId(uri);
        String[] split = docId.split(":");
        String type = split[0];

        // Document id "primary:DCIM/a.jpg" becomes the external storage root plus "/DCIM/a.jpg";
        // ids on other volumes leave the path null.
        if ("primary".equalsIgnoreCase(type)) {// 文件系统
          filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
        }
      }
      // DownloadsProvider
      else if (isDownloadsDocument(uri)) {
        String id = DocumentsContract.getDocumentId(uri);
        // Newer releases give ids such as "msf:12", which name no public download row.
        if (TextUtils.isDigitsOnly(id)) {
          // A numeric id such as "12" is appended to the public downloads table Uri and its row's
          // _data column is read.
          Uri contentUri = ContentUris.withAppendedId(
              Uri.parse("content://downloads/public_downloads"), Long.valueOf(id)
          );
          filePath = getDataColumn(appActivity, contentUri, null, null);
        }
      }
      // MediaProvider
      else if (isMediaDocument(uri)) {
        String docId = DocumentsContract.getDocumentId(uri);
        String[] split = docId.split(":");
        String type = split[0];

        Uri contentUri = null;
        // Document id "image:42" selects the images table and the query below looks for row _ID
        // 42.
        if ("image".equals(type)) {//图片,后面根据需求修改
          contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if ("video".equals(type)) {
          contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if ("audio".equals(type)) {
          contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }

        // The _ID column name is shared by the image, video and audio tables, so one selection
        // serves all three.
        String selection = MediaStore.Images.Media._ID + "=?";
        String[] selectionArgs = new String[]{
            split[1]
        };

        filePath = getDataColumn(appActivity, contentUri, selection, selectionArgs);
      }
    } // MediaStore (and general)
    else if ("content".equalsIgnoreCase(uri.getScheme())) {

      if (isGooglePhotosUri(uri)) {
        uri.getLastPathSegment();
      }
      // Non-document content Uris, including those from the photos provider checked above, are
      // queried directly for _data.
      filePath = getDataColumn(appActivity, uri, null, null);
    } //File
    else if ("file".equalsIgnoreCase(uri.getScheme())) {
      // A file: Uri already carries the path.
      filePath = uri.getPath();
    }
    return filePath;
  }


  public static boolean isExternalStorageDocument(Uri uri) {
    return "com.android.externalstorage.documents".equals(uri.getAuthority());
  }

  /**
   * 下载文件
   */
  public static boolean isDownloadsDocument(Uri uri) {
    return "com.android.providers.downloads.documents".equals(uri.getAuthority());
  }

  /**
   * 多媒体文件
   */
  public static boolean isMediaDocument(Uri uri) {
    return "com.android.providers.media.documents".equals(uri.getAuthority());
  }

  /**
   * Google photo
   */
  public static boolean isGooglePhotosUri(Uri uri) {
    return "com.google.android.apps.photos.content".equals(uri.getAuthority());
  }

  /**
   * Get the value of the data column for this Uri. This is useful for MediaStore Uris, and other
   * file-based ContentProviders.
   *
   * @param context The context.
   * @param uri The Uri to query.
   * @param selection (Optional) Filter used in the query.
   * @param selectionArgs (Optional) Selection arguments used in the query.
   * @return The value of the _data column, which is typically a file path.
   */
  public static String getDataColumn(Context context, Uri uri, String selection,
      String[] selectionArgs) {
    Cursor cursor = null;
    final String column = "_data";
//需要返回的列
    final String[] projection = {
        column
    };

    try {
//查询结果保存在了cursor中
      cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
      if (cursor != null && cursor.moveToFirst()) {

        // getColumnIndexOrThrow throws IllegalArgumentException when the provider has no _data
        // column; the finally block still closes the cursor.
        final int column_index = cursor.getColumnIndexOrThrow(column);
        return cursor.getString(column_index);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return null;
  }

  /**
   * Creates the crop output file name in the external storage root from the current time in
   * milliseconds and records it in headPicTempFile. Returns null when storage is not mounted or
   * building the file fails.
   */
  protected static Uri getHeadPicTempFileUri() {
    Uri imageUri = null;
    if (isSdCardMounted()) {
      try {
        headPicTempFile = new File(Environment.getExternalStorageDirectory(),
            "tmp_avatar_" + System.currentTimeMillis() + ".jpg");
        if (headPicTempFile.exists()) {
          headPicTempFile.delete();
        }
        imageUri = Uri.fromFile(headPicTempFile);
        Log.d(SIG, "Temp file is " + imageUri.getPath());
        return imageUri;
      } catch (Exception e) {
        Log.d(SIG, e.getMessage());
      }
    }

    return null;
  }

  /**
   * Result handler for the avatar flow. Only onActivityResult acts: the picker result starts a
   * crop, the crop result reports the cropped file to script, and both a crop result and a cancel
   * unregister the bean.
   */
  protected static final IBean getHeadPicBean = new IBean() {
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onRestoreInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void onRestart(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onActivityResult(final Activity activity, int requestCode, int resultCode,
        Intent data) {
      Log.d(SIG, "onActivityResultk, requestCode=" + requestCode);
      if (resultCode != Activity.RESULT_CANCELED && requestCode == HEAD_PIC_REQUEST) {
        Uri uri = data.getData();
        if (uri == null) {
          return;
        } else {
          Intent intent = null;
          // A path is needed to hand the cropper a Uri it can open; without one, the picked Uri
          // itself goes to the cropper.
          String path = getFilePathFromUri(uri);
          // Without a file path, the picked Uri itself is cropped.
          if (path != null) {
            File file = new File(path);
            // From API 24 file: Uris cannot be passed to other apps, so a FileProvider content Uri
            // is used; its authority is this package name and must match a provider declared for
            // the app, or getUriForFile throws.
            if (Build.VERSION.SDK_INT >= 24) {
              uri = FileProvider.getUriForFile(AppActivity.getContext(), getAppPackageName(), file);
            } else {
              uri = Uri.fromFile(file);
            }
          }
          // Crops to a 1:1 frame scaled to 150 by 150 pixels, written as JPEG to a fresh temp file
          // instead of being returned in the intent extras.
          intent = new Intent("com.android.camera.action.CROP");
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          intent.setDataAndType(uri, "image/jpeg");
          intent.putExtra("crop", "true");
          intent.putExtra("aspectX", 1); // 裁剪框比例
          intent.putExtra("aspectY", 1);
          intent.putExtra("outputX", 150); // 输出图片大小
          intent.putExtra("outputY", 150);
          intent.putExtra("scale", true);
          intent.putExtra("return-data", false);
          // Calling getHeadPicTempFileUri here sets headPicTempFile before the crop starts, which
          // the crop-result branch below relies on.
          intent.putExtra(MediaStore.EXTRA_OUTPUT, getHeadPicTempFileUri());
          intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
          intent.putExtra("noFaceDetection", true); // no face detection
          activity.startActivityForResult(intent, HEAD_PIC_CROP_REQUEST);
        }
      } else if (resultCode != Activity.RESULT_CANCELED && requestCode == HEAD_PIC_CROP_REQUEST) {
        // The cropper may report success without writing the file, so the file is checked before
        // its path is sent to script.
        if (headPicTempFile != null && headPicTempFile.exists() && headPicTempFile.isFile()) {
          Log.d(SIG, "headPicTempFile,path=" + headPicTempFile.getAbsolutePath());
          // The callback waits until the activity has resumed and then runs on the GL thread 256
          // ms later, so script code runs on its own thread after the activity is back.
          AppActivity.getContext().runOnResume(new Runnable() {
            @Override
            public void run() {
              AppActivity.getContext().runOnGLThreadDelay(new Runnable() {
                @Override
                public void run() {
                  Log.d(SIG, "Call getPicCallback " + ",path="
                      + headPicTempFile.getAbsolutePath() + ",exists=" + headPicTempFile.exists());
                  scriptCallback(getPicCallback, headPicTempFile.getAbsolutePath());
                }
              },256);
            }
          });
        } else {
          // When the file is missing only a log entry is made; no script function is called.
          Log.d(SIG, "headPicTempFile not found!");
          AppActivity.getContext().runOnResume(new Runnable() {
            @Override
            public void run() {
              AppActivity.getContext().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                  Log.d(SIG, "Call getPicCallback " + " onError");
                }
              });
            }
          });
        }
        // Unregistered after every crop result, success or not, so the bean stops receiving
        // activity results until getPic adds it again.
        AppActivity.getContext().getBeanManager().remove(getHeadPicBean);
      } else if (resultCode == Activity.RESULT_CANCELED && (requestCode == HEAD_PIC_CROP_REQUEST
          || requestCode == HEAD_PIC_REQUEST)) {
        // user canceled
        AppActivity.getContext().getBeanManager().remove(getHeadPicBean);
      }
    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void onDestroy(Activity activity) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {

    }
  };

  /**
   * Result handler for the feedback flow; it reacts only to a successful FEEDBACK_PIC_REQUEST
   * result and stays registered afterward.
   */
  protected static final IBean getFeedbackPicBean = new IBean() {
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onRestoreInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void onRestart(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {

    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(final Activity activity, int requestCode, int resultCode,
        Intent data) {
      if (resultCode != Activity.RESULT_CANCELED && requestCode == FEEDBACK_PIC_REQUEST) {
        Uri uri = data.getData();
        Log.d(SIG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>Uri: " + uri);
        // Resolved on the calling thread; the decode, compress and write steps run on the
        // background handler so they stay off the main thread.
        final String path = getFilePathFromUri(uri);
        Log.d(SIG, "uri:" + uri + ",path:" + path);
        AppActivity.getContext().getBackgroundHandler().post(new Runnable() {
          @Override
          public void run() {
            String picturePath;
            // decrease the size of photo if needed.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only the image dimensions into options, so the sample size
            // can be picked before any pixels are loaded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inJustDecodeBounds = false;
            // max size is 640 *640.

            int maxSize = 640;
            int width = options.outWidth;
            int height = options.outHeight;
            int inSampleSize = 1;

            // The longer side divided by 640, rounded down: a 2000 by 1500 picture gives 2000 /
            // 640 = 3.125, so sample size 3; a 1000-pixel long side gives 1, and sides of 640 or
            // less keep 1.
            if (width >= height && width > maxSize) {
              inSampleSize = (int) (width / (float) maxSize);
            } else if (width < height && height > maxSize) {
              inSampleSize = (int) (height / (float) maxSize);
            }

            if (inSampleSize <= 0) {
              inSampleSize = 1;
            }

            options.inSampleSize = inSampleSize;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);

            // One fixed file in the external storage root is reused, so each upload replaces the
            // previous compressed picture.
            File file = new File(Environment.getExternalStorageDirectory(),
                "/tmp_upload_img.jpg");
            if (file.exists()) {
              file.delete();
            }
            FileOutputStream out = null;
            // If decoding the picture or writing the JPEG fails, the callback gets the original
            // picture path.
            picturePath = path;
            try {
              if (bitmap != null) {
                out = new FileOutputStream(file);
                // JPEG quality 40; the path reported to script switches to the compressed file
                // only after compress and flush succeed.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 40, out);
                out.flush();
                picturePath = file.getAbsolutePath();
                file.deleteOnExit();
              }
            } catch (FileNotFoundException e) {
              Log.e(SIG, e.getMessage(), e);
            } catch (IOException e) {
              Log.e(SIG, e.getMessage(), e);
            } finally {
              try {
                if (out != null) {
                  out.close();
                }
              } catch (Exception e) {
              }
            }
            // Same hand-off as the avatar flow: after resume, then on the GL thread after 48 ms.
            final String finalPicturePath = picturePath;
            AppActivity.getContext().runOnResume(new Runnable() {
              @Override
              public void run() {
                AppActivity.getContext().runOnGLThreadDelay(new Runnable() {
                  @Override
                  public void run() {
                    scriptCallback(getFeedbackPicCallback, finalPicturePath);
                  }
                }, 48);

              }
            });
          }
        });
      }
    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void onDestroy(Activity activity) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {

    }
  };


  /**
   * Get Head Pic from picker with pic size and quality corp
   * @param callback run in gleFrameThread
   */
  public static void getHeadPic(String callback) {
    Log.d(SIG, "Util getHeadPic" );
    // Stored for the crop-result branch of getHeadPicBean, which reads this field rather than the
    // argument.
    getPicCallback = callback;
    getPic(callback,getHeadPicBean,true);
  }

  /**
   * Get Pics for feedback from picker
   * @param callback
   */
  public static void getFeedbackPic(String callback) {
    // Stored for getFeedbackPicBean, which reads it once the picture is processed.
    getFeedbackPicCallback = callback;
    getPic(callback,getFeedbackPicBean,true);
  }


  /**
   *
   * @param getPicCallbackStr 获取相册后回调的方法名
   * @param handleBeanOnResume 自定义返回方法
   * @param needCrop 未使用
   * @return whether the picker was started
   */
  public static boolean getPic(final String getPicCallbackStr, final IBean handleBeanOnResume, final boolean needCrop) {
    // Returns false with no script callback when the storage permission is missing (a request has
    // been issued), false with an "error" callback when storage is not mounted, and true once the
    // picker launch is scheduled.
    Log.d(SIG, "Util getPic" );
    if (canReadExternalStorage()) {
      if (isSdCardMounted()) {
        final Intent getPhotoIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
        getPhotoIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // Removing before adding keeps one registration of the bean even when a pick is started
        // twice.
        AppActivity.getContext().getBeanManager().remove(handleBeanOnResume);
        AppActivity.getContext().getBeanManager().add(handleBeanOnResume);
        // The picker starts 48 ms later on the main handler, after the bean is registered.
        AppActivity.getContext().getMainHandler().postDelayed(new Runnable() {
          @Override
          public void run() {
            AppActivity mainAppActivity = AppActivity.getContext();
            if (mainAppActivity != null) {
              // Identity comparison: only getHeadPicBean gets HEAD_PIC_REQUEST; any other bean
              // gets FEEDBACK_PIC_REQUEST.
              if (handleBeanOnResume == getHeadPicBean) {
                Log.d(SIG, "static getPic getHeadPicBean");
                mainAppActivity.startActivityForResult(getPhotoIntent, HEAD_PIC_REQUEST);
              }else{
                mainAppActivity.startActivityForResult(getPhotoIntent, FEEDBACK_PIC_REQUEST);
              }
            }
          }
        }, 48);
        return true;
      } else {
        Log.d(SIG, "SD Card not found.");
        scriptCallback(getPicCallbackStr, "error");
        return false;
      }
    }
    return false;
  }

  public static void uploadFile(final String callback, final String url, final String paramString, final String filePath){
    // Held in one static slot that onUploadCallback reads, so a newer upload's callback name
    // replaces an older one.
    uploadFileCallbackStr = callback;
    UploadFileUtil.apply(url,filePath,paramString);
  }

  /**
   * Runs the stored upload callback on the GL thread with result as its single argument.
   */
  public static void onUploadCallback(final String result){
    AppActivity.getContext().runOnGLThread(new Runnable() {
      @Override
      public void run() {
        scriptCallback(uploadFileCallbackStr, result);
      }
    });
  }

  public static void removeAppCover() {
    Log.d(SIG, "remove app cover view from js");
    // View changes must run on the UI thread, while this may be called from the script thread.
    AppActivity.getContext().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        AppActivity.getContext().removeCoverView();
      }
    });
  }

  /* Javascript callback */
  protected static void scriptCallback(final String func, final String paramStr) {
    // Builds and evaluates func('param') or func() in the JavaScript engine; a null or empty func
    // only logs an error.
    Log.d(SIG, "scriptCallback in iab interface with params, func =" + func  + ",paramStr = " + paramStr);
    if (func != null && func.length() > 0) {
      if(paramStr != null && paramStr.length() >0){
        Log.d(SIG, "scriptCallback in iab interface with params, func =" + func);
        // escape for a single-quoted JS string literal
        String escapedParam = paramStr.replace("\\", "\\\\").replace("'", "\\'")
            .replace("\n", "\\n").replace("\r", "\\r");
        // Backslashes are escaped before quotes and line breaks so the backslashes those steps add
        // are not doubled; "it's" becomes func('it\'s').
        Cocos2dxJavascriptJavaBridge.evalString( func + "('" + escapedParam + "');");
      }else{
        Log.d(SIG, "scriptCallback in iab interface no params, func =" + func);
        Cocos2dxJavascriptJavaBridge.evalString( func + "();");
      }
    } else {
      Log.e(SIG, "scriptCallback error funcName null");
    }
  }

  /**
   * 写文件到sd卡上
   * @param fileName
   * @param content
   */
  public static void writeToSD(String fileName,String content) {
    Log.d(SIG, "-----JAVATTT-------...writeToSD: filename = " + fileName + "  content: "+content);
    // Forwards to the activity's permissions bean, which does the writing.
    AppActivity.getContext().getPermissionsBean().writeToSD(fileName, content);
  }

  /**
   * 写文件到sd卡上
   * @param fileName
   * @param content
   * @param callback
   */
  public static void writeToSD(String fileName,String content, String callback) {
    Log.d(SIG, "-----JAVATTT-------...writeToSD: filename = " + fileName + "  content: "+content + " callback: " +callback);
    AppActivity.getContext().getPermissionsBean().writeToSD(fileName, content, callback);
  }

  /**
   * 从sd卡读取文件
   * @param fileName
   * @param callback
   */
  public static void readFromSD(String fileName, String callback) {
    // Forwards to the activity's permissions bean, which reads the file and reports through
    // callback.
    Log.d(SIG, "-----JAVATTT-------...readFromSD: filename = " + fileName);
    AppActivity.getContext().getPermissionsBean().readFromSD(fileName, callback);
  }

    /**
     * get file last modified timestamp.
     * @param fileName
     */
    public static String getFilelastModified(String fileName) {
      // File.lastModified returns 0 for a missing or unreadable file, so the result is then "0";
      // otherwise epoch milliseconds as text.
      Log.d(SIG, "getFilelastModified filename = " + fileName);
      File target = new File(fileName);
      return target.lastModified() + "";
    }


  /**
   * Starts killSelfService with this package name as the PackageName extra, then kills the current
   * process; the service must be started first, since nothing runs after killProcess.
   */
  public static void restartApplication() {
    Context context= AppActivity.getContext();
    Intent intent = new Intent(context, killSelfService.class);
    intent.putExtra("PackageName", context.getPackageName());
    context.startService(intent);
    android.os.Process.killProcess(android.os.Process.myPid());
  }
}
