/*
 * Lets script code read and write text files in a folder under external storage, after asking for
 * storage permissions. readFromSD and writeToSD store the operation, file name, content and script
 * callback name in fields, then request permission on the UI thread. The answer reaches
 * onPermissionsGranted or onPermissionsDenied of the bean returned by
 * AppActivity.getPermissionsBean(), which read those fields back. Each outcome is passed to script
 * by scriptCallback as the file text, "success" or "fail". A request made before the previous one
 * is answered replaces its file name and operation.
 */
package com.selratra.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.selratra.base.framework.IBean;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.util.EncodingUtils;
import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class PermissionsBean implements IBean {

    private static String SIG = "PermissionsBean";
    private static final int READ = 1;
    private static final int WRITE = 2;
    /**
     * Chooses the branch that onPermissionsGranted and onPermissionsDenied take; readFromSD or
     * writeToSD sets it before the permission request.
     */
    private int curOperation = READ; // 1-read; 2-write
    private String writeContent = "";
    private String filename = "";
    /**
     * Has slashes on both sides so a file name can be appended directly, e.g. storage path +
     * "/selratra/" + "save.json".
     */
    private static String rootpath = "/selratra/";
    /**
     * Every IBean lifecycle hook in this class is empty; the bean acts only through its own public
     * methods.
     */
    @Override
    public void onCreate(Activity act, Bundle bundle) {

    }

    @Override
    public void onStart(Activity act) {

    }

    @Override
    public void onRestart(Activity act) {

    }

    @Override
    public void onResume(Activity act) {

    }

    @Override
    public void onPause(Activity act) {

    }

    @Override
    public void onStop(Activity act) {

    }

    @Override
    public void onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onDestroy(Activity act) {

    }

    @Override
    public void onSaveInstanceState(Activity act, Bundle outState) {

    }

    @Override
    public void onRestoreInstanceState(Activity act, Bundle savedInstanceState) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * Both permissions are requested together, and RxPermissions emits true only when all of them
     * are granted. The answer goes to the bean held by AppActivity, not necessarily to this
     * object.
     */
    public void reqSDCardPermission() {
        RxPermissions rxPermissions = new RxPermissions(AppActivity.getContext());
        rxPermissions.request("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")
                .subscribe(new Consumer<Boolean>() {
                               @Override
                               public void accept(Boolean granted) throws Exception {
                                   if (granted) {
                                       Log.i(SIG, "get permission success!");
                                       AppActivity.getContext().getPermissionsBean().onPermissionsGranted();
                                   } else { // Oups permission denied
                                       Log.i(SIG, "get permission failed!");
                                       AppActivity.getContext().getPermissionsBean().onPermissionsDenied();
                                   }
                               }
                           }
                );
    }

    public void onPermissionsGranted() {
        Log.i(SIG, "get permission success: ");

        // Any value of curOperation other than READ or WRITE does nothing.
        if(curOperation == READ) {
            // The file is read synchronously within this call. The result then passes through
            // runOnResume and runOnGLThreadDelay with a delay argument of 48 (3 * 16) before the
            // script function is called.
            reallyReadFromSD(filename, new ReadSDCardCallback() {
                @Override
                public void call(final String SDFileContent) {
                    Log.d(SIG, "ReadSDCardCallback,"+ Thread.currentThread().getId());
                    if (AppActivity.getContext() != null) {
                        AppActivity.getContext().runOnResume(new Runnable() {
                            @Override
                            public void run() {
                                AppActivity.getContext().runOnGLThreadDelay(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(SIG,"Call JS function readSDCardCallback "+readSDCardCallback+", SDFileContent="+SDFileContent);
                                        scriptCallback(readSDCardCallback, SDFileContent);

                                    }
                                }, 3 * 16);
                            }
                        });
                    }
                }
            });

        }
        else if(curOperation == WRITE)
        {

            // Follows the same delivery path as the read branch, with "success" or "fail" as the
            // result string.
            reallyWriteToSD(filename, writeContent, new WriteSDCardCallback() {
                @Override
                public void call(final String retString) {
                    Log.d(SIG, "WriteSDCardCallback,"+ Thread.currentThread().getId());
                    if (AppActivity.getContext() != null) {
                        AppActivity.getContext().runOnResume(new Runnable() {
                            @Override
                            public void run() {
                                AppActivity.getContext().runOnGLThreadDelay(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(SIG,"Call js function WriteSDCardCallback "+writeSDCardCallback);
                                        scriptCallback(writeSDCardCallback, retString);
                                    }
                                }, 3 * 16);
                            }
                        });
                    }
                }
            });

            // Logged after reallyWriteToSD returns, whichever result it reported.
            Log.i(SIG, "write file to SD Card complete.");
        }
    }

    /**
     * Reports "fail" to the callback of the stored operation. It first posts to the main handler
     * with a 48 ms delay (3 * 16), then takes the same runOnResume and runOnGLThreadDelay route as
     * the granted path.
     */
    public void onPermissionsDenied() {
       if(curOperation == READ) {
           AppActivity.getContext().getMainHandler().postDelayed(new Runnable() {
               @Override
               public void run() {
                   AppActivity.getContext().runOnResume(new Runnable() {
                       @Override
                       public void run() {
                           AppActivity.getContext().runOnGLThreadDelay(new Runnable() {
                               @Override
                               public void run() {
                                   Log.d(SIG, "Call JS function readSDCardCallback " + readSDCardCallback+", permission Read SD denied");
                                   scriptCallback(readSDCardCallback, "fail");

                               }
                           }, 3 * 16);
                       }
                   });
               }
           },3 * 16);
       }
       else if(curOperation == WRITE)
       {
           AppActivity.getContext().getMainHandler().postDelayed(new Runnable() {
               @Override
               public void run() {
                   AppActivity.getContext().runOnResume(new Runnable() {
                       @Override
                       public void run() {
                           AppActivity.getContext().runOnGLThreadDelay(new Runnable() {
                               @Override
                               public void run() {
                                   Log.d(SIG, "Call JS function writeSDCardCallback " + writeSDCardCallback +", permission Read SD denied");
                                   scriptCallback(writeSDCardCallback, "fail");
                               }
                           }, 3 * 16);
                       }
                   });
               }
           },3 * 16);
       }

    }

    /**
     * Only records the request and starts the permission flow. The content reaches script later
     * through func, so nothing is returned here.
     */
    public void readFromSD(final String filename, String func) {
        curOperation = READ;
        this.filename = filename;
        setReadSDCardCallback(func);
        AppActivity.getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppActivity.getContext().getPermissionsBean().reqSDCardPermission();
            }
        });
    }

    /**
     * Calls cb with the file text, or with "fail" when storage is not mounted, the name leaves the
     * folder, the file is missing or an exception is thrown.
     */
    static public void reallyReadFromSD(String filename, ReadSDCardCallback cb) {
        FileInputStream inStream = null;
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File sdCardDir = Environment.getExternalStorageDirectory();
                String selratraDir = rootpath;
                File selratraFile = new File(selratraDir);
                // This existence check only logs; reading goes on and the checks below decide the
                // result.
                if(!selratraFile.exists())
                {
                    Log.i(SIG, "read file failed, cannot find directory: "+selratraFile);
                }

                File fileName = new File(sdCardDir.getCanonicalPath() + selratraDir + filename);
                // For example, "../x.txt" becomes <storage>/selratra/../x.txt, which canonicalizes
                // to <storage>/x.txt. That path lacks the <storage>/selratra/ prefix, so cb gets
                // "fail". An empty name resolves to the folder itself and also fails the test.
                if (!isInsideDir(new File(sdCardDir.getCanonicalPath() + selratraDir), fileName)) {
                    Log.i(SIG, "read file failed, invalid file name: " + filename);
                    cb.call("fail");
                    return;
                }
                if(!fileName.exists()) {
                    Log.i(SIG, "read file failed, cannot find file: "+fileName);
                    cb.call("fail");
                    return;
                }
                inStream = new FileInputStream(fileName);

                // The buffer is sized from available() and filled by a single read call.
                int iAvail = inStream.available();
                byte[] buffer = new byte[iAvail];
                inStream.read(buffer);

                // closeQuietly closes the stream again in finally; by the Closeable contract a
                // second close has no effect.
                inStream.close();
                // An empty file yields "", which scriptCallback turns into a call with no
                // argument.
                String str = EncodingUtils.getString(buffer, "UTF-8");

                Log.i(SIG, "read file ok  content is: " + str);
                cb.call(str);
            }
            else {
                Log.i(SIG, "no SD card");
                cb.call("fail");
            }
        } catch (Exception e) {
            e.printStackTrace();
            cb.call("fail");
        } finally {
            closeQuietly(inStream);
        }
    }

    /**
     * Leaves the write callback unchanged, so the result goes to the name writeSDCardCallback last
     * held. If no name was ever set, scriptCallback logs an error and evaluates nothing.
     */
    public void writeToSD(String filename, String content) {
        Log.i(SIG, "writeToSD in PermissionBean executed");
        curOperation = WRITE;
        this.filename = filename;
        writeContent = content;

        AppActivity.getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppActivity.getContext().getPermissionsBean().reqSDCardPermission();
            }
        });
    }

    /**
     * Also stores func as the function that will receive "success" or "fail".
     */
    public void writeToSD(String filename, String content, String func) {
        Log.i(SIG, "writeToSD in PermissionBean executed");
        curOperation = WRITE;
        this.filename = filename;
        writeContent = content;
        setWriteSDCardCallback(func);

        AppActivity.getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppActivity.getContext().getPermissionsBean().reqSDCardPermission();
            }
        });
    }

    /**
     * Unlike the read path, this creates the folder and its parents when missing. The name check
     * comes before the stream is opened, so a rejected name never creates or truncates a file.
     */
    static public void reallyWriteToSD(String filename, String content,  WriteSDCardCallback cb) {
        OutputStream outStream = null;
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File sdCardDir = Environment.getExternalStorageDirectory();
                String selratraDir = rootpath;
                File selratraFile = new File(sdCardDir.getCanonicalPath() + selratraDir);
                if(!selratraFile.exists())
                {
                    selratraFile.mkdirs();
                }
                File fileName = new File(sdCardDir.getCanonicalPath() + selratraDir + filename);
                if (!isInsideDir(selratraFile, fileName)) {
                    Log.i(SIG, "write file failed, invalid file name: " + filename);
                    cb.call("fail");
                    return;
                }

                // FileOutputStream truncates an existing file, so the file ends up holding only
                // content.
                outStream = new FileOutputStream(fileName);
                // getBytes() uses the platform default charset; a null content throws here and is
                // reported as "fail".
                outStream.write(content.getBytes());
                outStream.flush();
                outStream.close();

                Log.i(SIG, "reallyWriteToSD, write file ok, and content is : "+ content);
                cb.call("success");
            }
            else {
                Log.i(SIG, "no SD card");
                cb.call("fail");
            }
        } catch (Exception e) {
            e.printStackTrace();
            cb.call("fail");
        } finally {
            closeQuietly(outStream);
        }
    }

    /**
     * An IOException on close is only printed, so it never changes the result already passed to
     * cb.
     */
    private static void closeQuietly(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws IOException when a path cannot be canonicalized; both callers catch it and report
     * "fail".
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        // Adding the separator stops a sibling such as "/selratra2/" from matching the "/selratra"
        // prefix.
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * The name is static, so every instance shares it, and it stays set until the next
     * setReadSDCardCallback.
     */
    protected static String readSDCardCallback;
    public void setReadSDCardCallback(String func) {
        readSDCardCallback = func;
    }
    public static interface ReadSDCardCallback {
        void call(String str);
    }

    /**
     * Static like readSDCardCallback; the two-argument writeToSD reads this name without changing
     * it.
     */
    protected static String writeSDCardCallback;
    public void setWriteSDCardCallback(String func) {
        writeSDCardCallback = func;
    }
    public static interface WriteSDCardCallback {
        void call(String str);
    }

    /**
     * Builds one line of JavaScript for Cocos2dxJavascriptJavaBridge.evalString. A null or empty
     * function name is logged and nothing is evaluated.
     */
    protected static void scriptCallback(final String funcName, final String params) {
        if (funcName == null || funcName.length() <= 0) {
            Log.e(SIG, "scriptCallback error funcName null");
            return;
        }

        // Null and empty params both produce a call with no argument, e.g. "cb();".
        if (params != null && params.length() > 0) {
            Log.d(SIG, "scriptCallback in fb interface with params, func =" + funcName);
            // Escape the argument so it stays inside the single-quoted JS string literal
            String escaped = params.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r");
            // Backslashes are doubled first, so the ones added for quotes and line breaks are not
            // doubled again. For example, func cb with params it's yields cb('it\'s');.
            Cocos2dxJavascriptJavaBridge.evalString(funcName + "('" + escaped + "');");
        } else {
            Log.d(SIG, "scriptCallback in fb interface no params, func =" + funcName);
            Cocos2dxJavascriptJavaBridge.evalString(funcName + "();");
        }
    }
}
