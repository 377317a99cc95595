/*
 * Fans each Activity lifecycle and result callback out to a list of IBean instances, so an
 * Activity can drive many beans through one IBean. Beans are called one at a time on the calling
 * thread, in the order they were added. The list is the manager's only state.
 */
package com.selratra.base.framework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class BeanManager implements IBean {
    /**
     * Duplicates are allowed, so a bean added twice receives every callback twice. remove takes
     * out only the first matching entry.
     */
    protected ArrayList<IBean> beanList = new ArrayList<IBean>();

    public void add(IBean bean) {
        this.beanList.add(bean);
    }

    public void remove(IBean bean) {
        this.beanList.remove(bean);
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        // size() is read again on every pass, so a bean added during another bean's onCreate is
        // also called in this same pass.
        for (int idx = 0; idx < this.beanList.size(); ++idx) {
            this.beanList.get(idx).onCreate(activity, savedInstanceState);
        }
    }

    @Override
    public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
        for (int idx = 0; idx < this.beanList.size(); ++idx) {
            this.beanList.get(idx).onRestoreInstanceState(activity, savedInstanceState);
        }
    }
    @Override
    public void onStart(Activity activity) {
        for (int idx = 0; idx < this.beanList.size(); ++idx) {
            this.beanList.get(idx).onStart(activity);
        }
    }
    @Override
    public void onRestart(Activity activity) {
        for (int idx = 0; idx < this.beanList.size(); ++idx) {
            this.beanList.get(idx).onRestart(activity);
        }
    }
    @Override
    public void onSaveInstanceState(Activity activity, Bundle outState) {
        for (int idx = 0; idx < this.beanList.size(); ++idx) {
            this.beanList.get(idx).onSaveInstanceState(activity, outState);
        }
    }
    @Override
    public void onPause(Activity activity) {
        for (int idx = 0; idx < this.beanList.size(); ++idx) {
            this.beanList.get(idx).onPause(activity);
        }
    }
    @Override
    public void onResume(Activity activity) {
        for (int idx = 0; idx < this.beanList.size(); ++idx) {
            this.beanList.get(idx).onResume(activity);
        }
    }
    @Override
    public void onStop(Activity activity) {
        for (int idx = 0; idx < this.beanList.size(); ++idx) {
            this.beanList.get(idx).onStop(activity);
        }
    }
    @Override
    public void onDestroy(Activity activity) {
        for (int idx = 0; idx < this.beanList.size(); ++idx) {
            this.beanList.get(idx).onDestroy(activity);
        }
    }
    /**
     * Every bean sees every result, because nothing here filters by requestCode; each bean has to
     * check the code itself.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (int idx = 0; idx < this.beanList.size(); ++idx) {
            this.beanList.get(idx).onActivityResult(activity, requestCode, resultCode, data);
        }
    }
    /**
     * Unlike the other hooks, this one passes no Activity along.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        for (int idx = 0; idx < this.beanList.size(); ++idx) {
            this.beanList.get(idx).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
