/*
 * Holds one bus message whose fields are fixed when it is built. The obtain overloads fill a
 * missing int argument with 0 and a missing object with null, and the create overloads only
 * forward to obtain.
 */
package com.valvirex.bus;

/**
 * A message on the SDK's bus: a type, two int arguments and an object. getValue and getExtra
 * are the names some readers use for arg1 and arg2.
 */
public class Message2 {
    private final int type;
    private final int arg1;
    private final int arg2;
    private final Object object;

    /**
     * Private, so the static factories are the only way to build a message.
     */
    private Message2(int type, int arg1, int arg2, Object object) {
        this.type = type;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.object = object;
    }

    /**
     * obtain(5) gives type 5, arg1 0, arg2 0 and a null object.
     */
    public static Message2 obtain(int type) {
        return obtain(type, 0, 0, null);
    }

    public static Message2 obtain(int type, Object object) {
        return obtain(type, 0, 0, object);
    }

    public static Message2 obtain(int type, int arg1, Object object) {
        return obtain(type, arg1, 0, object);
    }

    /**
     * Each call returns a new instance; nothing is pooled, so a message stays valid after posting.
     */
    public static Message2 obtain(int type, int arg1, int arg2, Object object) {
        return new Message2(type, arg1, arg2, object);
    }

    public static Message2 create(int type, Object object) {
        return obtain(type, object);
    }

    public static Message2 create(int type, int arg1, Object object) {
        return obtain(type, arg1, object);
    }

    public int getType() {
        return type;
    }

    public int getArg1() {
        return arg1;
    }

    public int getArg2() {
        return arg2;
    }

    public int getValue() {
        return arg1;
    }

    public int getExtra() {
        return arg2;
    }

    public Object getObject() {
        return object;
    }

    @Override
    public String toString() {
        return "Message2{type=" + type + ", arg1=" + arg1 + ", arg2=" + arg2 + ", object=" + object + "}";
    }
}
