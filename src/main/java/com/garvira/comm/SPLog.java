/*
 * Writes every log call to the native log through LibSecurePortal, whatever the level, and also to
 * Android logcat when the shared static level allows it. Each instance holds a logcat tag and a
 * bracketed prefix, while the level is one static value for all instances. Every public method
 * goes through writeLog, which builds the text once and returns the part without timestamp or
 * exception text for logcat.
 */
package com.garvira.comm;

import android.text.TextUtils;
import android.util.Log;

import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.jni.LibSecurePortal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.regex.Pattern;

public class SPLog {

    public static final int LEVEL_ALL = 0;
    public static final int LEVEL_VERBOSE = 2;
    public static final int LEVEL_DEBUG = 3;
    public static final int LEVEL_INFO = 4;
    public static final int LEVEL_WARN = 5;
    public static final int LEVEL_ERROR = 6;
    public static final int LEVEL_OFF = 8;

    /**
     * Shared by all instances and starts at LEVEL_ALL (0), so every severity reaches logcat until
     * it is raised; a call reaches logcat only when level is at or below its constant, e.g. at
     * LEVEL_WARN (5) only w and e get through.
     */
    public static int level;

    private static final SimpleDateFormat LOG_TIME_FMT = new SimpleDateFormat("[HH:mm:ss]", Locale.getDefault());
    protected static final String TAG = "vpnclient";
    protected String _tag;
    protected String _prefix;

    public static SPLog getLog(String tag) {
        return new SPLog(tag);
    }

    /**
     * Keeps the shared TAG for logcat, so components differ only by the bracketed prefix.
     */
    public static SPLog getLogp(String tagPrefix) {
        return new SPLog(TAG).prefix(tagPrefix);
    }

    /**
     * Matching ignores case and surrounding spaces; all, trace and verbose all give LEVEL_VERBOSE,
     * and any other name leaves level unchanged.
     */
    public static void setLevelByName(String level_name) {
        String name = SPStringUtil.opt(level_name).trim().toLowerCase(Locale.ENGLISH);
        if ("all".equals(name)) {
            SPLog.level = LEVEL_VERBOSE;
        } else if ("trace".equals(name)) {
            SPLog.level = LEVEL_VERBOSE;
        } else if ("verbose".equals(name)) {
            SPLog.level = LEVEL_VERBOSE;
        } else if ("debug".equals(name)) {
            SPLog.level = LEVEL_DEBUG;
        } else if ("info".equals(name)) {
            SPLog.level = LEVEL_INFO;
        } else if ("warn".equals(name)) {
            SPLog.level = LEVEL_WARN;
        } else if ("error".equals(name)) {
            SPLog.level = LEVEL_ERROR;
        }
    }

    protected SPLog(String tagPrefix) {
        _tag = TextUtils.isEmpty(tagPrefix) ? TAG : tagPrefix;
        _prefix = "";
    }

    /**
     * Wraps the trimmed text in brackets and collapses doubled brackets, so abc and [abc] both
     * become "[abc] ". Null or empty gives no prefix, but a single space is not empty here and
     * becomes "[] ".
     */
    public SPLog prefix(String prefix) {
        _prefix = prefix;
        if (!TextUtils.isEmpty(prefix)) {
            _prefix = "[" + _prefix.trim() + "]";
            _prefix = _prefix.replaceAll(Pattern.quote("[["), "[");
            _prefix = _prefix.replaceAll(Pattern.quote("]]"), "]");
            _prefix = _prefix.trim() + " ";
        } else {
            _prefix = "";
        }
        return this;
    }

    /**
     * Locale.ENGLISH keeps number formatting the same on every device locale. With no params fmt
     * is returned as is, so literal percent signs survive.
     */
    private static String format(String fmt, Object[] params) {
        if (fmt == null) return "";
        if (params == null || params.length == 0) return fmt;
        StringBuilder sbuf = new StringBuilder(fmt.length() +
                ((params == null) ? 0 : params.length * 10));
        Formatter ft = new Formatter(sbuf, Locale.ENGLISH);
        String msg = ft.format(fmt, params).toString();
        ft.close();
        return msg;
    }

    /**
     * The text is tag, [vpncli], prefix and message; e.g. d("x=%d", 5) with prefix "[net] "
     * returns [debug][vpncli][net] x=5, and the native copy gets a time in front such as
     * [12:00:01]. The native write runs before the caller's level check, so it is never filtered.
     */
    private String writeLog(String tag, String format, Object[] params, Throwable throwable) {
        StringBuilder logbuf = new StringBuilder();
        logbuf.append(tag);
        logbuf.append("[vpncli]");
        logbuf.append(_prefix);
        String msg = "";
        if (!TextUtils.isEmpty(format)) {
            if (params != null && params.length > 0) {
                msg = format(format, params);
            } else {
                msg = format;
            }
            logbuf.append(msg);
        }
        // Taken before the exception text and timestamp are added, because logcat gets the
        // throwable separately and stamps its own time.
        msg = logbuf.toString();
        if (throwable != null) {
            logbuf.append(": ");
            logbuf.append(throwable.toString());
        }
        logbuf.insert(0, LOG_TIME_FMT.format(new Date()));

        // The length passed is the byte count, which can exceed the character count for non-ASCII
        // text.
        byte[] buf = logbuf.toString().getBytes();
        LibSecurePortal.nativeLogWrite(buf, buf.length);
        return msg;
    }

    /**
     * Trace and debug calls go to logcat at info priority, so only the level check decides whether
     * they appear.
     */
    public void v(String format, Object... params) {
        String msg = writeLog("[trace]", format, params, null);
        if (level <= LEVEL_VERBOSE) {
            Log.i(_tag, msg);
        }
    }

    public void v(Throwable ex) {
        String msg = writeLog("[trace]", null, null, ex);
        if (level <= LEVEL_VERBOSE) {
            Log.i(_tag, msg, ex);
        }
    }

    public void v(String format, Throwable ex) {
        String msg = writeLog("[trace]", format, null, ex);
        if (level <= LEVEL_VERBOSE) {
            Log.i(_tag, msg, ex);
        }
    }

    public void d(String format, Object... params) {
        String msg = writeLog("[debug]", format, params, null);
        if (level <= LEVEL_DEBUG) {
            Log.i(_tag, msg);
        }
    }

    public void d(Throwable ex) {
        String msg = writeLog("[debug]", null, null, ex);
        if (level <= LEVEL_DEBUG) {
            Log.i(_tag, msg, ex);
        }
    }

    public void d(String format, Throwable ex) {
        String msg = writeLog("[debug]", format, null, ex);
        if (level <= LEVEL_DEBUG) {
            Log.i(_tag, msg, ex);
        }
    }

    public void i(String format, Object... params) {
        String msg = writeLog("[info ]", format, params, null);
        if (level <= LEVEL_INFO) {
            Log.i(_tag, msg);
        }
    }

    public void i(Throwable ex) {
        String msg = writeLog("[info ]", null, null, ex);
        if (level <= LEVEL_INFO) {
            Log.i(_tag, msg, ex);
        }
    }

    public void i(String format, Throwable ex) {
        String msg = writeLog("[info ]", format, null, ex);
        if (level <= LEVEL_INFO) {
            Log.i(_tag, msg, ex);
        }
    }

    public void w(String format, Object... params) {
        String msg = writeLog("[warn ]", format, params, null);
        if (level <= LEVEL_WARN) {
            Log.w(_tag, msg);
        }
    }

    public void w(Throwable ex) {
        String msg = writeLog("[warn ]", null, null, ex);
        if (level <= LEVEL_WARN) {
            Log.w(_tag, msg, ex);
        }
    }

    public void w(String format, Throwable ex) {
        String msg = writeLog("[warn ]", format, null, ex);
        if (level <= LEVEL_WARN) {
            Log.w(_tag, msg, ex);
        }
    }

    /**
     * Error calls reach logcat at every level up to LEVEL_ERROR; only a higher level such as
     * LEVEL_OFF hides them, and the native copy is still written.
     */
    public void e(String format, Object... params) {
        String msg = writeLog("[error]", format, params, null);
        if (level <= LEVEL_ERROR) {
            Log.e(_tag, msg);
        }
    }

    public void e(Throwable ex) {
        String msg = writeLog("[error]", null, null, ex);
        if (level <= LEVEL_ERROR) {
            Log.e(_tag, msg, ex);
        }
    }

    public void e(String format, Throwable ex) {
        String msg = writeLog("[error]", format, null, ex);
        if (level <= LEVEL_ERROR) {
            Log.e(_tag, msg, ex);
        }
    }

}
