/*
 * Maps request codes of activities started for a result to one-shot handlers. register adds a
 * handler only when its code is free, and processResult removes the handler for an incoming result
 * before calling it, so each registered handler runs at most once.
 */
package com.beltavio.android.backend.utils;

import android.content.Intent;

import java.util.Hashtable;

public class StartedActivitiesRegistry {

    // Handlers that should receive callbacks when an activity started for result returns.
    private final Hashtable<Integer, ActivityReturnHandler> onResultHandlers =
            new Hashtable<Integer, ActivityReturnHandler>();

    public StartedActivitiesRegistry() {
    }

    public boolean processResult(int requestCode, int resultCode, Intent data) {
        // Removing before calling means a second result with the same code finds nothing and
        // returns false.
        ActivityReturnHandler handler = onResultHandlers.remove(requestCode);
        boolean resultWasHandled = handler != null;

        if (resultWasHandled) {
            handler.onActivityResult(requestCode, resultCode, data);
        }

        return resultWasHandled;
    }

    public boolean register(int requestCode, ActivityReturnHandler handler) {
        // Holding the Hashtable's own monitor makes the check and the put one atomic step. A
        // duplicate code keeps the first handler and returns false.
        synchronized (onResultHandlers) {
            boolean handlerWasAdded = false;
            if (!containsHandler(requestCode)) {
                onResultHandlers.put(requestCode, handler);
                handlerWasAdded = true;
            }
            return handlerWasAdded;
        }

    }

    public boolean containsHandler(int requestCode) {
        return onResultHandlers.containsKey(requestCode);
    }

    public ActivityReturnHandler removeHandler(int requestCode) {
        return onResultHandlers.remove(requestCode);
    }

    /**
     * Returns how many handlers were dropped; those pending results will then report as unhandled.
     */
    public int clear() {
        int deletedActivityHandlers = onResultHandlers.size();
        onResultHandlers.clear();

        return deletedActivityHandlers;
    }
}
