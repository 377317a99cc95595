/*
 * Hosts the game and passes each lifecycle callback, saved state, activity result and permission
 * result to the beans held by its BeanManager. onCreate registers FacebookBean and
 * PermissionsBean, starts a background HandlerThread, and lays a black full-screen cover view over
 * the content until removeCoverView detaches it; the IAB bean is added later through initIabBean.
 * The resumed flag and the list of pending runOnResume tasks share one lock, and onResume drains
 * that list.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.selratra.base.PermissionsBean;
import com.selratra.base.facebook.FacebookBean;
import com.selratra.base.framework.BeanManager;
import com.selratra.base.payment.iab.IabBean;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity. It owns the beans and forwards every lifecycle call, activity result and
 * permission result to them through the BeanManager.
 */
public class AppActivity extends Cocos2dxActivity {
    private static final String SIG = "AppActivity";
    /**
     * Set in onCreate and returned by getContext().
     */
    private static AppActivity instance;

    private BeanManager beanManager;
    private FacebookBean facebookBean;
    private PermissionsBean permissionsBean;
    private IabBean iabBean;

    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Started in onCreate and quit in onDestroy; backgroundHandler posts work onto it, off the
     * main thread.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

    private View coverView;
    /**
     * True between onResume and onPause; guarded by the onResumeTasks lock together with the task
     * list.
     */
    private boolean resumed = false;
    private final ArrayList<Runnable> onResumeTasks = new ArrayList<Runnable>();

    public static AppActivity getContext() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        backgroundThread = new HandlerThread("background");
        backgroundThread.start();
        // The handler is built on the thread's looper, so the thread has to be started first.
        backgroundHandler = new Handler(backgroundThread.getLooper());

        beanManager = new BeanManager();
        facebookBean = new FacebookBean();
        permissionsBean = new PermissionsBean();
        beanManager.add(facebookBean);
        beanManager.add(permissionsBean);
        Log.i(SIG, "beans registered: FacebookBean, PermissionsBean");

        coverView = new View(this);
        coverView.setBackgroundColor(Color.BLACK);
        // Added over the content view at full size, so it covers the game until removeCoverView
        // detaches it.
        addContentView(coverView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Log.i(SIG, "cover view shown");

        beanManager.onCreate(this, savedInstanceState);
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public Handler getBackgroundHandler() {
        return backgroundHandler;
    }

    public BeanManager getBeanManager() {
        return beanManager;
    }

    public FacebookBean getFacebookBean() {
        return facebookBean;
    }

    public PermissionsBean getPermissionsBean() {
        return permissionsBean;
    }

    public IabBean getIabBean() {
        return iabBean;
    }

    public void initIabBean(String base64EncodePublicKey) {
        // Removes any earlier IabBean first, so calling this again replaces the bean with one
        // using the new key instead of adding a second.
        beanManager.remove(iabBean);
        iabBean = new IabBean(base64EncodePublicKey, false);
        beanManager.add(iabBean);
        Log.i(SIG, "IabBean registered");
    }

    /** Runs the task now when the activity is resumed, else when onResume comes. */
    public void runOnResume(Runnable runnable) {
        // The check and the enqueue happen under the lock that onResume and onPause use, so a task
        // is either queued for the next drain or runs now.
        synchronized (onResumeTasks) {
            if (!resumed) {
                onResumeTasks.add(runnable);
                return;
            }
        }
        // Runs on the caller's thread, outside the lock.
        runnable.run();
    }

    public void runOnGLThreadDelay(final Runnable runnable, long delayMillis) {
        // Waits on the main-thread handler, then hands the task to the GL thread; the delay counts
        // from this call.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnGLThread(runnable);
            }
        }, delayMillis);
    }

    public void removeCoverView() {
        // Does nothing once the cover is detached, so repeated calls change nothing.
        if (coverView != null && coverView.getParent() != null) {
            ((ViewGroup) coverView.getParent()).removeView(coverView);
            Log.i(SIG, "cover view removed");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        beanManager.onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        beanManager.onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Beans get onResume before any queued tasks run.
        beanManager.onResume(this);
        ArrayList<Runnable> tasks;
        synchronized (onResumeTasks) {
            resumed = true;
            // The list is copied and cleared under the lock and run outside it, so other threads
            // aren't blocked while tasks run; a task that calls runOnResume runs at once, because
            // resumed is already true.
            tasks = new ArrayList<Runnable>(onResumeTasks);
            onResumeTasks.clear();
        }
        for (Runnable task : tasks) {
            task.run();
        }
    }

    @Override
    protected void onPause() {
        // Cleared first, so tasks queued from now on wait for the next onResume.
        synchronized (onResumeTasks) {
            resumed = false;
        }
        beanManager.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        beanManager.onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        beanManager.onDestroy(this);
        // quitSafely lets messages already due finish, then ends the thread; later posts to
        // backgroundHandler are not run.
        backgroundThread.quitSafely();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        beanManager.onSaveInstanceState(this, outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        beanManager.onRestoreInstanceState(this, savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded after the superclass, so the beans can handle the results of the activities
        // they started.
        beanManager.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        beanManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
