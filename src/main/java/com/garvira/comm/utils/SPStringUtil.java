/*
 * String and byte helpers: lenient number parsing, wildcard matching, MD5 and hex encoding, escape
 * decoding, UTF-8 detection, byte-pattern removal and date formatting. md5 relies on byte2Hex, and
 * removeBOM relies on arrayEquals, with BOM_UTF8 as its default pattern. The parsing helpers
 * return 0 or a caller default instead of throwing. formatMills formats through the two shared
 * SimpleDateFormat fields, which use the default locale and time zone.
 */
package com.garvira.comm.utils;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * 字符串工具类
 */
public class SPStringUtil {
    /**
     * 格式化 日期时间
     */
    public static final SimpleDateFormat FMT_DATETIME = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    /**
     * 格式化 日期
     */
    public static final SimpleDateFormat FMT_DATE = new SimpleDateFormat(
            "yyyy-MM-dd");

    /**
     * Pattern that removeBOM removes when the caller passes null.
     */
    public static final byte[] BOM_UTF8 = new byte[] { (byte) 0xef, (byte) 0xbf,
            (byte) 0xbd };

    /**
     * Null and empty give ""; otherwise leading and trailing whitespace is trimmed, so "  " also
     * gives "".
     */
    public static String opt(String str) {
        return TextUtils.isEmpty(str) ? "" : str.trim();
    }

    /**
     * 替换字符
     *
     * @param source
     * @param s
     * @param d
     * @return
     */
    public static String replaceAll(String source, String s, String d) {
        // Loops until s no longer occurs, so replacements that create new matches are also
        // replaced. An empty s, or a d that contains s, would always match again, so it is
        // replaced in one pass.
        String ret = source;
        // Example: source "aaa", s "aa", d "a". The first pass gives "aa", the second gives "a",
        // then nothing matches and "a" is returned.
        while (true) {
            int i = source.indexOf(s);// 查找指定位置
            if (i != -1) {
                ret = source.replace(s, d);// 该函数每次每完成替换
                source = ret;
                if (d.contains(s)) {
                    break;
                }
            } else {
                break;
            }
        }
        return ret;
    }

    public static boolean equals(String str1, String str2) {
        // Two nulls are equal, and a null never equals a non-null string.
        return str1 == null ? str2 == null : str2 != null && str1.equals(str2);
    }

    /**
     * 通配符(?,*)匹配
     *
     * @param one
     * @param another
     * @return
     */
    public static boolean wildcardMatches(String one, String another) {
        // Greedy backtracking match of the whole of one against the pattern another, where '?'
        // matches any single character and '*' any run, including none. If either string is null
        // or empty the result is false, so "*" does not match "".
        if (TextUtils.isEmpty(one) || TextUtils.isEmpty(another))
            return false;

        int i = 0, j = 0, ss = -1, s = -1;
        while (i < one.length()) { // 以"aa","a*"和"*"为例
            if (j < another.length()
                    && (another.charAt(j) == '?' || another.charAt(j) == one
                    .charAt(i))) { // 普通字符或者"?"
                ++i;
                ++j;
                continue;
            }
            // Records the star position and where in one it started, then first tries letting the
            // star match nothing.
            if (j < another.length() && another.charAt(j) == '*') {
                s = j++; // s=0,j=1
                ss = i;
                continue;
            }
            if (s == -1)
                return false;
            // On a mismatch after a star, restart just after the star and let it absorb one more
            // character of one. Example: one "abc" with pattern "*c". The star takes "" and 'a'
            // fails, then it takes "a" and 'b' fails, then it takes "ab" and 'c' matches.
            j = s + 1;
            i = ++ss;
        }

        // Trailing stars can match nothing, so they are skipped before requiring the pattern to be
        // used up.
        while (j < another.length() && another.charAt(j) == '*')
            ++j;
        if (j == another.length())
            return true;

        return false;
    }

    /**
     * 解析出int
     *
     * @param str
     * @return
     */
    public static int parseInt(String str) {
        // Returns 0 for null, empty, non-numeric or out-of-range input, so 0 cannot be told apart
        // from a failed parse.
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 解析出long
     *
     * @param str
     * @return
     */
    public static long parseLong(String str) {
        try {
            return Long.parseLong(str);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Properties安全获取int
     *
     * @param properties
     * @param key
     * @param defValue
     * @return
     */
    public static int propOptInt(Properties properties, String key, int defValue) {
        try {
            // A missing key makes get return null and toString throw, so missing and non-numeric
            // values both give defValue.
            String str = properties.get(key).toString();
            return Integer.parseInt(str);
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * Reads 64 hex characters as 32 bytes, two characters per byte, e.g. "0aff..." gives 0x0A then
     * 0xFF. A pair that is missing or not hex leaves that byte 0 and the loop goes on.
     */
    public static byte[] ticketToBytes(String ticket) {
        byte[] tkb = new byte[32];
        for (int i = 0; i < 32; ++i) {
            try {
                String hex = ticket.substring(2 * i, 2 * i + 2);
                tkb[i] = Integer.valueOf(Integer.parseInt(hex, 16) & 0xff)
                        .byteValue();
            } catch (Exception e) {
            }
        }
        return tkb;
    }

    /**
     * 计算md5摘要
     *
     * @param k1
     * @return
     */
    public static String md5(String k1) {
        String ret = "";
        // Null or empty input gives "" rather than a digest. getBytes uses the platform default
        // charset, so the digest of non-ASCII text depends on it.
        if (!TextUtils.isEmpty(k1)) {
            try {
                MessageDigest ms = MessageDigest.getInstance("MD5");
                ms.update(k1.getBytes());
                byte[] dig = ms.digest();
                ret = byte2Hex(dig).toLowerCase(Locale.ENGLISH);
            } catch (Exception e) {
            }
        }
        return ret;
    }

    public static String md5(byte[] bytes) {
        String ret = "";
        if (bytes != null && bytes.length > 0) {
            try {
                MessageDigest ms = MessageDigest.getInstance("MD5");
                ms.update(bytes);
                ret = byte2Hex(ms.digest()).toLowerCase(Locale.ENGLISH);
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * 字节数组转16进制字符串
     *
     * @param b      字节数组
     * @param spliter 分隔符
     * @return 16进制字符串
     */
    public static String byte2Hex(byte[] b, String spliter) {
        StringBuilder hs = new StringBuilder();
        // A null or empty separator joins bytes with nothing. Each byte is written as two
        // lower-case hex digits, so {0x0A, 0xFF} with ":" gives "0a:ff".
        if (TextUtils.isEmpty(spliter)) {
            spliter = "";
        }
        for (int i = 0; i < b.length; ++i) {
            if (i > 0) { // 如果不是第一个字节就添加分隔符
                hs.append(spliter);
            }
            String stmp = Integer.toHexString(b[i] & 0xFF);
            // Pads single-digit values such as 0x0A ("a") to "0a", so every byte takes two
            // characters.
            if (stmp.length() == 1) {
                hs.append("0");
            }
            hs.append(stmp);
        }
        return hs.toString();
    }

    public static String byte2Hex(byte[] b) {
        return byte2Hex(b, "");
    }

    public static String urlEncode(String url) {
        try {
            // Encodes as application/x-www-form-urlencoded in UTF-8, so spaces become "+". On
            // failure the input is returned unchanged.
            return URLEncoder.encode(url, "UTF-8");
        } catch (Exception e) {
            return url;
        }
    }

    /**
     * Turns "\xHH" escapes into raw bytes and keeps other text. The string is split on
     * backslashes. A part after a backslash that starts with 'x' gives one byte from up to two hex
     * digits, followed by its remaining text. Any other part gets its backslash put back. E.g.
     * "a\x41b" splits into "a" and "x41b" and yields "aAb". Strings without "\x" are returned
     * unchanged.
     */
    public static String decodeHexMixed(String string) {
        if (string.indexOf("\\x") != -1) {
            byte[] sp = "\\".getBytes();
            byte sp1 = sp[0];

            // The backslash is doubled because split takes a regular expression.
            String[] parts = string.split("\\" + (char) sp1);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            for (int i = 0; i < parts.length; i++) {
                try {
                    if (i > 0 && parts[i].charAt(0) == 'x') {
                        String x = parts[i].substring(0, Math.min(3, parts[i].length()));
                        os.write((Integer.decode("0" + x)).byteValue());
                        if (parts[i].length() > 3)
                            os.write(parts[i].substring(3).getBytes());
                        continue;
                    }
                    if (i > 0)
                        os.write(sp1);
                    os.write(parts[i].getBytes());
                } catch (Exception e) {
                }
            }
            // The collected bytes are decoded with the platform default charset.
            string = new String(os.toByteArray());
        }
        return string;
    }

    /**
     *
     * @param message
     * @param maxLen
     * @return
     */
    public static String ellipsize(String message, int maxLen) {
        // Null or empty gives "". Longer messages are cut to maxLen-3 characters plus "...", so
        // "abcdefgh" with maxLen 6 gives "abc...".
        if (TextUtils.isEmpty(message))
            return "";
        if (message.length() <= maxLen)
            return message;
        else
            return message.substring(0, maxLen - 3) + "...";
    }

    /**
     * 判断字符串，是否为UTF-8编码
     * @param sourceBytes
     * @return
     */
    public static boolean isUTF8(byte[] sourceBytes) {
        // Null, empty or pure-ASCII input returns false. Otherwise every lead byte must start a
        // valid sequence and be followed by the right number of continuation bytes.
        if (sourceBytes == null || sourceBytes.length < 1)
            return false;

        boolean isUTF8 = true;
        boolean isUnicode = true;
        for (int i = 0; i != sourceBytes.length && isUnicode; ++i)
            //如果字符全是ASCII字符（0-127）, 那么不认为是UTF-8编码
            isUnicode = (sourceBytes[i] & 0x80) == 0 ? true : false;

        if (isUnicode)
            isUTF8 = false;
        else {
            in:
            for (int i = 0; i != sourceBytes.length; ++i) {
                int bTag = 0;
                // The lead byte's high bits give the sequence length, from 1 to 6 bytes. E.g. 0xE4
                // matches 1110xxxx, so two continuation bytes must follow.
                if ((sourceBytes[i] & 0x80) == 0)
                    bTag = 1;
                else if ((sourceBytes[i] & 0xe0) == 0xc0)
                    bTag = 2;
                else if ((sourceBytes[i] & 0xf0) == 0xe0)
                    bTag = 3;
                else if ((sourceBytes[i] & 0xf8) == 0xf0)
                    bTag = 4;
                else if ((sourceBytes[i] & 0xfc) == 0xf8)
                    bTag = 5;
                else if ((sourceBytes[i] & 0xfe) == 0xfc)
                    bTag = 6;
                else {
                    isUTF8 = false;
                    break; //不是utf-8字符
                }

                // The predecrement makes the loop run bTag-1 times, checking that each following
                // byte has the form 10xxxxxx. The outer loop's ++i then moves past the sequence.
                for (; --bTag > 0; ) {
                    //后续字节不足
                    if (++i >= sourceBytes.length) {
                        isUTF8 = false;
                        break in;
                    }
                    //如果第一bits不是1开头
                    if ((sourceBytes[i] & 0xc0) != 0x80) {
                        isUTF8 = false;
                        break in;
                    }
                }
            }
        }
        return isUTF8;
    }

    /**
     * Copies the bytes while dropping every occurrence of the pattern, not only a leading one.
     * Matches are looked for only at offsets below bytes.length - BOM.length, so a match that ends
     * on the final byte is copied as is: with 5 bytes and a 3-byte pattern, only offsets 0 and 1
     * are checked.
     */
    public static byte[] removeBOM(byte[] bytes, byte[] BOM){
        if (BOM==null)
            BOM = BOM_UTF8;
        ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
        for (int i=0; i<bytes.length; ++i){
            if (i < bytes.length-BOM.length && arrayEquals(bytes, i, BOM, 0, BOM.length))
                i += BOM.length - 1;
            else
                buffer.put(bytes[i]);
        }
        // position() is the number of bytes written, so the result is trimmed to the kept length,
        // and rewind goes back to index 0 to read them.
        byte[] ret = new byte[buffer.position()];
        buffer.rewind();
        buffer.get(ret);
        return ret;
    }

    /**
     * Compares len bytes from each offset without bounds checks, so a range past either array
     * throws ArrayIndexOutOfBoundsException.
     */
    public static boolean arrayEquals(byte[] a, int aoffset, byte[] b, int boffset, int len){
        for (int i=0; i<len; ++i){
            if (a[aoffset + i] != b[boffset + i])
                return false;
        }
        return true;
    }

    public static String formatMills(long mills, boolean formatDate){
        Date date = new Date(mills);
        // formatDate true gives "yyyy-MM-dd"; false gives the date plus 24-hour time, both in the
        // default time zone.
        return formatDate ? FMT_DATE.format(date) : FMT_DATETIME.format(date);
    }

    public static String rdpEncryptPassword(String password){

        return "";
    }

}
