package com.garvira.sportal.gateway.msg;

import com.garvira.sportal.entry.SPLiteBundle;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * A gateway reply: error code and message, the reply JSON (broker messages) or TLV fields
 * (binary agent messages), and the request's callbackData.
 */
public class GatewayRsp {
    public String msgid;
    /** When the request was sent, in milliseconds. */
    public long ctime;
    public int errcode;
    public String errmsg = "";
    public JSONObject json;
    public SPLiteBundle callbackData = new SPLiteBundle();
    public TLV tlv = new TLV(new byte[0]);
    private Object mData;

    public GatewayRsp(String msgid, long ctime) {
        this.msgid = msgid;
        this.ctime = ctime;
    }

    public void setData(Object data) {
        mData = data;
    }

    public Object getData() {
        return mData;
    }

    /**
     * Reads typed fields in order: type 1 a 4-byte int, type 2 a 4-byte length and UTF-8 text
     * (all big-endian). Past the end, or on a type mismatch, 0 and "" are returned.
     */
    public static class TLV {
        public static final byte TYPE_INT = 1;
        public static final byte TYPE_STR = 2;

        private final ByteBuffer mBuf;

        public TLV(byte[] payload) {
            mBuf = ByteBuffer.wrap(payload);
        }

        public int getInt() {
            if (mBuf.remaining() >= 5 && mBuf.get(mBuf.position()) == TYPE_INT) {
                mBuf.get();
                return mBuf.getInt();
            }
            return 0;
        }

        public String getStr() {
            if (mBuf.remaining() >= 5 && mBuf.get(mBuf.position()) == TYPE_STR) {
                mBuf.get();
                int len = mBuf.getInt();
                if (len >= 0 && len <= mBuf.remaining()) {
                    byte[] b = new byte[len];
                    mBuf.get(b);
                    return new String(b, StandardCharsets.UTF_8);
                }
            }
            return "";
        }
    }
}
