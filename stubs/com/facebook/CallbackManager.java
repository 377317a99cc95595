/*
 * Stand-in for the Facebook SDK's CallbackManager: hands the result of the sign-in or share screen
 * to the callback registered for that screen's request code.
 */
package com.facebook;

import android.content.Intent;
import android.util.SparseArray;

public class CallbackManager {
    public interface ResultHandler {
        void onResult(int resultCode, Intent data);
    }

    private final SparseArray<ResultHandler> handlers = new SparseArray<ResultHandler>();

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void register(int requestCode, ResultHandler handler) {
        handlers.put(requestCode, handler);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultHandler handler = handlers.get(requestCode);
        if (handler == null) {
            return false;
        }
        handler.onResult(resultCode, data);
        return true;
    }
}
