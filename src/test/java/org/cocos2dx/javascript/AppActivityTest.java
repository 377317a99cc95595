/*
 * Tests the main game activity. It checks that lifecycle, result and permission events reach
 * registered beans, that a call removes the launch cover view, and that a restart kills the
 * process and relaunches through killSelfService. Beans are recorded through a dynamic proxy that
 * logs the name of each method it receives.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;

import com.selratra.base.Util;
import com.selratra.base.framework.IBean;
import com.selratra.base.killSelfService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /**
     * Builds an IBean that logs each method name it receives, except equals, and always returns
     * null. Its equals is answered by identity rather than logged.
     */
    private static IBean recorder(final List<String> events) {
        return (IBean) Proxy.newProxyInstance(IBean.class.getClassLoader(), new Class<?>[] {IBean.class},
                (proxy, method, args) -> method.getName().equals("equals") ? proxy == args[0]
                        : events.add(method.getName()) ? null : null);
    }

    @Test
    public void startForwardsEventsToRegisteredBeansOnly() {
        ActivityController<AppActivity> app = TestApp.start();
        AppActivity activity = app.get();
        // getContext returns the running activity once it has started.
        assertSame(activity, AppActivity.getContext());
        List<String> events = new ArrayList<>();
        IBean bean = recorder(events);
        activity.getBeanManager().add(bean);

        app.pause();
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, null);
        // Permission results are forwarded to the bean too.
        activity.onRequestPermissionsResult(2, new String[] {"p"}, new int[] {0});
        // The bean is removed before resume, so onResume is never logged and the list holds just
        // the three events seen while it was registered.
        activity.getBeanManager().remove(bean);
        app.resume();

        assertEquals(Arrays.asList("onPause", "onActivityResult", "onRequestPermissionsResult"), events);
    }

    @Test
    public void removeAppCoverRemovesTheCoverView() {
        AppActivity activity = TestApp.start().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // At start, the cover is the content view's only child.
        assertEquals(1, content.getChildCount());

        Util.removeAppCover();
        // The short looper run lets the removal finish before counting.
        TestApp.run(50);

        assertEquals(0, content.getChildCount());
    }

    @Test
    public void restartApplicationRelaunchesThroughKillSelfService() {
        AppActivity activity = TestApp.start().get();

        Util.restartApplication();

        // Restarting kills this process and starts killSelfService, giving it the package name.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(killSelfService.class.getName(), started.getComponent().getClassName());
        assertEquals(activity.getPackageName(), started.getStringExtra("PackageName"));

        ServiceController<killSelfService> service = Robolectric.buildService(killSelfService.class, started).create();
        // Starting the service relaunches the activity after a short run, and the service then
        // stops itself.
        service.startCommand(0, 1);
        TestApp.run(500);
        Intent relaunch = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(new ComponentName(activity, AppActivity.class), relaunch.getComponent());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Called directly with a null intent, the service still relaunches the activity.
        Robolectric.buildService(killSelfService.class).create().get().onStartCommand(null, 0, 2);
        TestApp.run(500);
        relaunch = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(new ComponentName(activity, AppActivity.class), relaunch.getComponent());
    }
}
