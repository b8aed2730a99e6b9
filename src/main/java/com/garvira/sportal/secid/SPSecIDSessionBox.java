package com.garvira.sportal.secid;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.garvira.PLog;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.sportal.jni.SPLibBridge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * The SecID users of this device by "user@host:port", and which one is active. The logged-in
 * ones are kept in a private file, encrypted with a key made from the device id.
 */
public class SPSecIDSessionBox {
    private static final String CACHE_FILE = "sp_cache_secid";

    /** Set when the app serves a single SecID user: requests without a user name mean that one. */
    public static String mSingleUsername = "";

    private static SPSecIDSessionBox mInstance;

    private HashMap<String, SPSecIDSession> mSessions = new HashMap<String, SPSecIDSession>();
    private String mActive = "";
    private boolean mLoaded = false;

    public static synchronized SPSecIDSessionBox instance() {
        if (mInstance == null) {
            mInstance = new SPSecIDSessionBox();
        }
        return mInstance;
    }

    /**
     * An empty user name means mSingleUsername when that is set.
     */
    private String key(SPSecIDUID uid) {
        if (uid != null && TextUtils.isEmpty(uid.username) && !TextUtils.isEmpty(mSingleUsername)) {
            uid = new SPSecIDUID(mSingleUsername, uid.svr_host, uid.svr_port);
        }
        String key = uid == null ? "" : uid.key();
        // A null uid, or one giving an empty key, means the active user.
        return key.isEmpty() ? mActive : key;
    }

    /**
     * The session of uid (the active one when uid names no user). onlineOnly gives null for a
     * user that is not logged in; otherwise a missing session is created.
     */
    public synchronized SPSecIDSession get(SPSecIDUID uid, boolean onlineOnly) {
        String key = key(uid);
        SPSecIDSession session = mSessions.get(key);
        // With onlineOnly a lookup never adds an entry.
        if (session == null && !onlineOnly) {
            session = new SPSecIDSession();
            mSessions.put(key, session);
        }
        return (session == null || (onlineOnly && !session.isOnline())) ? null : session;
    }

    public synchronized void setActive(SPSecIDUID uid) {
        mActive = key(uid);
    }

    public synchronized void remove(Context context, String devid, SPSecIDUID uid) {
        String key = key(uid);
        mSessions.remove(key);
        // Removing the active user leaves no user active.
        if (key.equals(mActive)) {
            mActive = "";
        }
        // Written at once, so the removal also holds after a restart.
        store(context, devid);
    }

    /** Reads the file once; later calls keep what is in memory. */
    @SuppressWarnings("unchecked")
    public synchronized void load(Context context, String devid) {
        if (mLoaded) {
            return;
        }
        // Set before reading. A missing, unreadable or wrongly keyed file is not tried again, and
        // memory starts empty.
        mLoaded = true;
        String text = SPFileUtil.readObject(context, CACHE_FILE);
        if (TextUtils.isEmpty(text)) {
            return;
        }
        try {
            // Decrypts with a key made from devid. A file written under another devid fails here
            // and is ignored.
            text = SPLibBridge.encryptString(false, text, "SPSecID_" + devid, "sm4");
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
            // Read in the order store writes: the active key, then the map.
            mActive = (String) in.readObject();
            // File entries replace in-memory sessions with the same key.
            mSessions.putAll((HashMap<String, SPSecIDSession>) in.readObject());
        } catch (Exception e) {
            PLog.v(e);
        }
    }

    /** Writes the logged-in users. */
    public synchronized void store(Context context, String devid) {
        // Only logged-in sessions are kept. mActive is written even when its session is not among
        // them.
        HashMap<String, SPSecIDSession> online = new HashMap<String, SPSecIDSession>();
        for (String key : mSessions.keySet()) {
            if (mSessions.get(key).isOnline()) {
                online.put(key, mSessions.get(key));
            }
        }
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(buf);
            out.writeObject(mActive);
            out.writeObject(online);
            out.close();
            String text = Base64.encodeToString(buf.toByteArray(), Base64.NO_WRAP);
            // Encrypted after Base64, so the file holds text.
            SPFileUtil.writeObject(context, CACHE_FILE, SPLibBridge.encryptString(true, text, "SPSecID_" + devid, "sm4"));
        } catch (Exception e) {
            PLog.v(e);
        }
    }
}
