/*
 * Bridges script calls from the Cocos2d-x JavaScript layer to the FacebookBean held by
 * AppActivity, and returns results as JavaScript function calls. Script code first registers a
 * global function name through a set...Callback method, then calls an action such as login or
 * shareFeed. Each action is posted to the main handler. Actions that produce a result pass a
 * callback whose result goes through runOnResume, then runOnGLThreadDelay, and finally
 * scriptCallback, which builds and evaluates a call to the registered function. The registered
 * names are static fields, so there is one shared name per kind of call.
 */
package com.selratra.base.facebook;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/*
**
** Classes and Interfaces use by the Cocos2d-x scripting framework to call methods in native android framework code
**
*/

public class FacebookInterface {
    public interface LoginCallback {
        void call(String token);
    }

    /**
     * Each of these single-method callbacks carries a result string from FacebookBean back into
     * this class, where it is handed to the matching script function through scriptCallback.
     */
    public interface GetUnauthorizedFriendsCallback {
        void call(String result);
    }

    public interface SendInvitesCallback {
        void call(String result);
    }

    public interface ShareFeedCallback {
        void call(String result);
    }

    public interface GetRequestIdCallback {
        void call(String result);
    }

    /**
     * Log tag used by every Log call in this class.
     */
    public static String SIG = "FacebookInterface";

    /**
     * These hold the names of script functions to invoke, set by the setters below; if a name is
     * null or empty, scriptCallback logs an error instead of calling anything. Each field is read
     * when a result arrives, not when the request is made, so changing it in between redirects the
     * pending result.
     */
    protected static String loginCallback;
    protected static String getUnauthorizedFriendsCallback;
    protected static String sendInvitesCallback;
    protected static String shareFeedCallback;
    protected static String getRequestIdCallback;

    /**
     * Replaces any earlier name. There is one slot per callback kind, so a second registration of
     * the same kind overwrites the first.
     */
    public static void setLoginCallback(String callback) {
        loginCallback = callback;
    }

    public static void setGetUnauthorizedFriendsCallback(String callback) {
        getUnauthorizedFriendsCallback = callback;
    }

    public static void setSendInvitesCallback(String callback) {
        sendInvitesCallback = callback;
    }

    public static void setShareFeedCallback(String callback) {
        shareFeedCallback = callback;
    }

    public static void setGetRequestIdCallback(String callback) {
        getRequestIdCallback = callback;
    }

    /**
     * The token reaches script only after three hand-offs: the main handler, runOnResume, and then
     * runOnGLThreadDelay. If getFacebookBean returns null, no request is made and loginCallback
     * never fires.
     */
    public static void login() {
        Log.d(SIG, "FacebookInterface login");
        final FacebookBean facebookBean = AppActivity.getContext().getFacebookBean();

        if (facebookBean != null) {
            // postDelayed runs the request on the handler's thread after 48 ms rather than on the
            // caller's thread.
            AppActivity.getContext().getMainHandler().postDelayed(new Runnable()
            {
                @Override
                public void run() {
                    facebookBean.login(new LoginCallback() {
                        @Override
                        public void call(final String accessToken) {
                            Log.d(SIG, "LoginCallback," + Thread.currentThread().getId());
                            // Note: If the callback is called on another thread, can't touch cocos2dx's function from it.
                            if (AppActivity.getContext() == null) {
                                return;
                            }

                            AppActivity.getContext().runOnResume(new Runnable(){
                                @Override
                                public void run() {
                                    AppActivity.getContext().runOnGLThreadDelay(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Post to Cocos2dx thread as the callback may be called on another thread and it may touch cocos2dx's function
                                            Log.d(SIG, "Call lua function loginCallback " + loginCallback + ", accessToken=" + accessToken);
											// An empty or null token turns into a call with no
											// argument; see scriptCallback.
											scriptCallback(loginCallback, accessToken);
                                        }
                                    }, 48L);
                                }
                            });
                        }
                    });
                }
            }, 48L);
        }
    }

    /**
     * Logout takes no callback, so nothing here reports its outcome back to script.
     */
    public static void logout() {
        final FacebookBean facebookBean = AppActivity.getContext().getFacebookBean();

        if (facebookBean != null) {
            AppActivity.getContext().getMainHandler().postDelayed(new Runnable()
            {
                @Override
                public void run() {
                    Log.d(SIG, "Facebook logout begin.");
                    facebookBean.logout();
                    Log.d(SIG, "Facebook logout end.");
                }
            }, 48L);
        }
    }

    /**
     * The limit string is passed to FacebookBean as given, with no parsing or range check here.
     * The friend list comes back as one string and is sent to getUnauthorizedFriendsCallback.
     */
    public static void getUnauthorizedFriends(String limit) {
        final FacebookBean facebookBean = AppActivity.getContext().getFacebookBean();
        if (facebookBean != null) {
            AppActivity.getContext().getMainHandler().postDelayed(new Runnable()
            {
                @Override
                public void run() {
                    facebookBean.getUnauthorizedFriends(limit, new GetUnauthorizedFriendsCallback() {
                        @Override
                        public void call(final String result) {
                            // Note: If the callback is called on another thread, can't touch cocos2dx's function from it.
                            if (AppActivity.getContext() == null) {
                                return;
                            }

                            AppActivity.getContext().runOnResume(new Runnable(){
                                @Override
                                public void run() {
                                    AppActivity.getContext().runOnGLThreadDelay(new Runnable() {
                                        @Override
                                        public void run() {
                                        	Log.d(SIG, "Call lua function getUnauthorizedFriendsCallback " + getUnauthorizedFriendsCallback + ",result=" + result);
				        					scriptCallback(getUnauthorizedFriendsCallback, result);
                                        }
                                    }, 48L);
                                }
                            });
                        }
                    });
                }
            }, 48L);
        }
    }

    /**
     * All four strings are passed to FacebookBean unchanged. The outcome string reaches
     * sendInvitesCallback through the same resume-then-GL-thread path that login uses.
     */
    public static void sendInvites(String data, String toIds, String title, String message) {
        final FacebookBean facebookBean = AppActivity.getContext().getFacebookBean();
        if (facebookBean != null) {
            AppActivity.getContext().getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                	facebookBean.sendInvites(data, toIds, title, message, new SendInvitesCallback() {
                        @Override
                        public void call(final String result) {
                            Log.d(SIG, "SendInvitesCallback " + Thread.currentThread().getId());
                            // Note: If the callback is called on another thread, can't touch cocos2dx's function from it.
                            if (AppActivity.getContext() == null) {
                                return;
                            }

                            AppActivity.getContext().runOnResume(new Runnable(){
                                @Override
                                public void run() {
                                    AppActivity.getContext().runOnGLThreadDelay(new Runnable() {
                                        @Override
                                        public void run() {
                                    		Log.d(SIG, "Call lua function sendInvitesCallback " + sendInvitesCallback + ",result=" + result);
                                		scriptCallback(sendInvitesCallback, result);
                                        }
                                    }, 48L);
                                }
                            });
                        }
                    });
                }
            }, 48L);
        }
    }

    /**
     * feedParams is forwarded as one string, and its format is left to FacebookBean.
     */
    public static void shareFeed(String feedParams) {
        final FacebookBean facebookBean = AppActivity.getContext().getFacebookBean();
        if (facebookBean != null) {
            AppActivity.getContext().getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                	facebookBean.shareFeed(feedParams, new ShareFeedCallback() {
                        @Override
                        public void call(final String result) {
                            Log.d(SIG, "ShareFeedCallback " + Thread.currentThread().getId());
                            // Note: If the callback is called on another thread, can't touch cocos2dx's function from it.
                            if (AppActivity.getContext() == null) {
                                return;
                            }

                            AppActivity.getContext().runOnResume(new Runnable(){
                                @Override
                                public void run() {
                                    AppActivity.getContext().runOnGLThreadDelay(new Runnable() {
                                        @Override
                                        public void run() {
				        					Log.d(SIG, "Call lua function shareFeedResultCallback " + shareFeedCallback + ",result=" + result);
				        					scriptCallback(shareFeedCallback, result);
                                        }
                                    }, 48L);
                                }
                            });
                        }
                    });
                }
            }, 48L);
        }
    }

    /**
     * This uses the same delivery path as the other actions, except that the GL-thread hop is
     * given 50 instead of 48.
     */
    public static void getRequestId() {
        final FacebookBean facebookBean = AppActivity.getContext().getFacebookBean();
        if (facebookBean != null) {
            AppActivity.getContext().getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                	facebookBean.getRequestId(new GetRequestIdCallback() {
                        @Override
                        public void call(final String result) {
                            Log.d(SIG, "GetRequestIdCallback " + Thread.currentThread().getId());
                            // Note: If the callback is called on another thread, can't touch cocos2dx's function from it.
                            if (AppActivity.getContext() == null) {
                                return;
                            }

                            AppActivity.getContext().runOnResume(new Runnable(){
                                @Override
                                public void run() {
                                    AppActivity.getContext().runOnGLThreadDelay(new Runnable() {
                                        @Override
                                        public void run() {
				        					Log.d(SIG, "Call lua function getRequestIdCallback " + getRequestIdCallback + ",result=" + result);
				        					scriptCallback(getRequestIdCallback, result);
                                        }
                                    }, 50L);
                                }
                            });
                        }
                    });
                }
            }, 48L);
        }
    }

    /**
     * This is posted after 50 ms rather than 48 and takes no callback, so script is not told
     * whether the deletion happened.
     */
    public static void deleteRequestId(final String requestId) {
        final FacebookBean facebookBean = AppActivity.getContext().getFacebookBean();
        if (facebookBean != null) {
            AppActivity.getContext().getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(SIG, "facebookBean deleteRequestId begin, requestId =" + requestId);
                    facebookBean.deleteRequestId(requestId);
                }
            }, 50L);
        }
    }

    /**
     * Scans every installed application in order, comparing package names with equals. It returns
     * true at the first match and false if nothing matches or the list is empty.
     */
    private static boolean checkMsgInstalled() {
        PackageManager pm = AppActivity.getContext().getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        boolean haveMessenger = false;
		for(ApplicationInfo packageInfo : packages) {
			if (packageInfo.packageName.equals("com.facebook.orca")) {
				haveMessenger = true;
				break;
			}
		}
        return haveMessenger;
    }

    public static void sendMessengerMsg(final String msg) {
        final FacebookBean facebookBean = AppActivity.getContext().getFacebookBean();
        // The install check comes before the FacebookBean null check. If the package is missing,
        // the store page opens even when the bean is null, and msg is not sent at all.
        if (checkMsgInstalled()) {
            if (facebookBean != null) {
                AppActivity.getContext().getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(SIG, "Facebook sendMessengerMsg begin.");
                        facebookBean.sendMessengerMsg(msg);
                        Log.d(SIG, "Facebook sendMessengerMsg end.");
                    }
                }, 48L);
            }
        }
        else {
            // The ACTION_VIEW intent with a market: URI opens the store listing for the package.
            // It runs on the caller's thread, unlike the posted branch.
            AppActivity.getContext().startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse("market://details?id=com.facebook.orca")));
        }
    }

    /**
     * amount is forwarded as a Number without conversion to any specific numeric type, and
     * currency is forwarded as given. No result is reported back.
     */
    public static void logPurchase(final Number amount, final String currency){
        final FacebookBean facebookBean = AppActivity.getContext().getFacebookBean();
        if (facebookBean != null) {
            AppActivity.getContext().getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(SIG, "Facebook logPurchase begin.");
                    facebookBean.logPurchase(amount, currency);
                    Log.d(SIG, "Facebook logPurchase end.");
                }
            }, 48L);
        }
    }

	/**
	 * Builds a JavaScript statement and evaluates it with Cocos2dxJavascriptJavaBridge.evalString.
	 * funcName is inserted as written, while params is escaped and wrapped in single quotes. For
	 * example, funcName onShare with params it's plus a newline plus ok produces
	 * onShare('it\'s\nok');, with the newline written as backslash-n. Null or empty params produce
	 * onShare();.
	 */
	protected static void scriptCallback(String funcName, String params) {

        if (funcName != null && funcName.length() > 0) {
            if (params != null && params.length() > 0) {
                Log.d(SIG, "scriptCallback in fb interface with params, func =" + funcName);
                // Escape the argument so it stays a single JS string literal
                String escaped = params.replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r");
                // Backslashes must be doubled first. Doing that after the other replacements would
                // double the backslashes they just inserted, and the quote would end the literal.
                Cocos2dxJavascriptJavaBridge.evalString(funcName + "('" + escaped + "');");
            }
            else {
                Log.d(SIG, "scriptCallback in fb interface no params, func =" + funcName);
                Cocos2dxJavascriptJavaBridge.evalString(funcName + "();");
            }
        }
        else {
            Log.e(SIG, "scriptCallback error funcName null");
        }
	}

}
