package com.garvira.comm.entry;

/**
 * A certificate read from a key store or a hardware key; times are in milliseconds.
 */
public class SPX509Info {
    /**
     * Strings start empty rather than null, so a record that is only partly filled can still be
     * read field by field.
     */
    public String key_serial = "";
    public String pem = "";
    public String subject = "";
    public String issuer = "";
    public String sn = "";
    public String signature = "";
    public String subject_cn = "";
    public int version;
    /**
     * notBefore and notAfter are milliseconds since the epoch, the unit of
     * java.util.Date.getTime().
     */
    public long notBefore;
    public long notAfter;
}
