/*
 * Gives lazy access to a private, per-user SharedPreferences file named "localprefs_" plus a name
 * taken from AppSession. Every getter and writer first calls ensurePrefs, which opens the file on
 * first use and reports whether one is open. When no file is open, reads return the caller's
 * default or an empty set, and writes are dropped. openPrefs switches files and can also be called
 * directly to point the object at another name. All methods lock the instance, and the nested
 * ensurePrefs calls re-enter that same lock.
 */
package user.data;

import android.content.Context;
import android.content.SharedPreferences;

import session.AppSession;

import java.util.HashSet;
import java.util.Set;

/**
 * Wraps access to a per-user {@link SharedPreferences} file.
 */
public class LocalPrefs {
    /**
     * Null until a file is opened. Once it is set, ensurePrefs no longer asks AppSession for the
     * name, so a change of user needs an explicit openPrefs call.
     */
    private SharedPreferences prefs;
    private String currentName = "";

    /**
     * Opens a file only when it is not already using the session's current name. The result is
     * false while prefs stays null, and the data methods use it as their guard.
     */
    public synchronized boolean ensurePrefs(Context context) {
        if (prefs == null) {
            String name = AppSession.getInstance().getLocalPrefsName();
            if (!currentName.equals(name)) {
                openPrefs(name, context);
            }
            if (prefs == null) {
                return false;
            }
        }
        return true;
    }

    public synchronized boolean contains(String key) {
        if (ensurePrefs(null)) {
            return prefs.contains(key);
        }
        return false;
    }

    public synchronized int getInt(String key, int defaultValue) {
        if (ensurePrefs(null)) {
            // Checking contains first means a missing key returns defaultValue straight away.
            if (prefs.contains(key)) {
                return prefs.getInt(key, defaultValue );
            }
        }
        return defaultValue;
    }

    public synchronized long getLong(String key, long defaultValue) {
        if (ensurePrefs(null)) {
            if (prefs.contains(key)) {
                return prefs.getLong( key, defaultValue );
            }
        }
        return defaultValue;
    }

    public synchronized Set<String> getStringSet(String key) {
        if (ensurePrefs(null)) {
            if (prefs.contains(key)) {
                // The HashSet default is never returned, because the key was just found. A missing
                // key is answered by the fresh set below, so callers never receive null.
                return prefs.getStringSet(key, new HashSet<String>());
            }
        }
        return new HashSet<String>();
    }

    public synchronized void openPrefs(String name, Context context) {
        if (name == null) {
            name = "";
        }
        // Every internal caller passes null, so the file is opened through the session's own
        // context.
        if (context == null) {
            context = AppSession.getInstance().getContext();
        }
        // Reopens when the name changes or when nothing is open yet. The same name with a file
        // already open changes nothing.
        if (!name.equals(currentName) || prefs == null) {
            currentName = name;
            prefs = context.getSharedPreferences("localprefs_" + name, Context.MODE_PRIVATE );
        }
    }

    public synchronized void putInt(String key, int value) {
        if (ensurePrefs(null)) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(key, value );
            // apply updates the in-memory map at once and writes to disk in the background.
            edit.apply();
        }
    }

    public synchronized void putLong(String key, long value) {
        if (ensurePrefs(null)) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong(key, value );
            edit.apply();
        }
    }

    public synchronized void putStringSet( String key, Set<String> value) {
        if (ensurePrefs(null)) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putStringSet( key, value );
            edit.apply();
            edit.commit();
        }
    }

    public synchronized void removeKey(String key) {
        if (ensurePrefs(null)) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.remove(key);
            // commit writes synchronously, unlike the apply used by putInt and putLong.
            edit.commit();
        }
    }
}
