/*
 * Converts IPv4 addresses between dotted strings, bytes and unsigned 32-bit values held in a long,
 * and turns masks, prefix lengths and address ranges into CIDR blocks, route items and address
 * pools. It also reads fields from raw IPv4 packets, rewrites the MSS option of outgoing TCP SYN
 * packets, and reads DNS servers from system properties. The conversions feed each other:
 * ipRulesToPool parses rule text with ipToLong, ipRangeToCIDR produces SPIPCIDR blocks that
 * cidrToRoute formats through longToIP and lenToMask, and fixIPPacketMSS relies on the private
 * checksum helper to rebuild the TCP checksum.
 */
package com.garvira.comm.utils;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.garvira.comm.net.SPIPCIDR;
import com.garvira.comm.net.SPIPPool;
import com.garvira.comm.net.SPIPRouteItem;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public class SPIPUtil {
    /**
     * Resolves a host name through InetAddress; if resolution throws, the input string is returned
     * unchanged, so callers cannot tell a failed lookup from an address literal.
     */
    public static String nameToIP(String hostName) {
        String address = hostName;
        try {
            address = InetAddress.getByName(hostName).getHostAddress();
        } catch (Exception ignored) {
        }
        return address;
    }

    public static boolean isIPv4(String address) {
        try {
            // The -1 limit keeps trailing empty parts, so "1.2.3.4." gives five parts and is
            // rejected; non-numeric or empty parts throw inside the try and also yield false.
            String[] ips = address.split("\\.", -1);
            if (ips.length == 4) {
                for (String ip : ips) {
                    int value = Integer.parseInt(ip);
                    if (value < 0 || value > 255) {
                        return false;
                    }
                }
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Packs exactly four bytes big-endian into an unsigned value; null or any other length gives
     * 0.
     */
    public static long bytesToLong(byte[] bytes) {
        if (bytes == null || bytes.length != 4) {
            return 0;
        }

        long value = 0;
        // The int mask 0xFF000000 is sign-extended to a long, so high bits can survive here; the
        // final 0xffffffffL mask clears them.
        value += ((long) bytes[0] << 24) & 0xFF000000;
        value += ((long) bytes[1] << 16) & 0x00FF0000;
        value += ((long) bytes[2] << 8) & 0x0000FF00;
        value += ((long) bytes[3]) & 0x000000FF;
        return value & 0xffffffffL;
    }

    /**
     * Parses dotted text into an unsigned value. Any parse failure leaves -1, which the final mask
     * turns into 4294967295, the same value as 255.255.255.255. Parts after the fourth are
     * ignored.
     */
    public static long ipToLong(String ipAddress) {

        long result = -1;
        try {
            String[] atoms = ipAddress.split("\\.");

            // The first part is parsed as a long so that shifting it by 24 cannot overflow an int.
            result = (Long.parseLong(atoms[0]) << 24) + (Integer.parseInt(atoms[1]) << 16)
                    + (Integer.parseInt(atoms[2]) << 8) + Integer.parseInt(atoms[3]);
        } catch (Exception e) {
        }

        return result & 0xffffffffL;
    }

    public static int maskToLen(String mask) {
        long m = ipToLong(mask) + 0x100000000L; //2的32次方
        int i = 0;
        for (; (m & 0x01) == 0; m >>= 1) {
            i++;
        }
        if (m != (0x1FFFFFFFFL >> i)) {
            i = 32;
        } else {
            i = 32 - i;
        }
        return i;
    }

    public static String lenToMask(int len) {
        long m = 0xFFFFFFFFL >> len;
        m = ~m;
        return longToIP(m & 0xffffffffL);
    }

    public static byte[] ipToBytes(String ipString) {
        // Produces one byte per dotted part without checking the part count; a non-numeric part
        // throws NumberFormatException to the caller.
        String[] ipArray = ipString.split("\\.");
        byte[] ret = new byte[ipArray.length];
        for (int i = 0; i < ipArray.length; i++) {
            ret[i] = (byte) Integer.parseInt(ipArray[i]);
        }
        return ret;
    }

    public static String longToIP(long longIP) {
        StringBuilder sb = new StringBuilder("");
        sb.append((longIP >> 24) & 0xff);
        sb.append(".");
        sb.append((longIP >> 16) & 0xff);
        sb.append(".");
        sb.append((longIP >> 8) & 0xff);
        sb.append(".");
        sb.append((longIP) & 0xff);
        return (sb.toString());
    }

    public static void ipRangeToCIDR(List<SPIPCIDR> mCIDR, long currtIP, long endIP) {
        long ipCount = endIP - currtIP + 1;
        int prefix = 32;
        long mask = currtIP;
        long size = 1;
        while ((mask & 1) == 0 && size * 2 <= ipCount) {
            size *= 2;
            prefix--;
            mask >>= 1;
        }
        mCIDR.add(new SPIPCIDR(currtIP, prefix));
        if (currtIP + size <= endIP) {
            ipRangeToCIDR(mCIDR, currtIP + size, endIP);
        }
    }

    public static long getEndAddress(long ip, long mask) {
        return ((ip & mask) | (~mask)) & 0xffffffffL;
    }

    public static long getStartAddress(long ip, long mask) {
        return ip & mask;
    }

    public static boolean isLoopback(long ip) {
        return ip >= 2130706432L && ip <= 2147483647L;
    }

    public static boolean isMulticast(long ip) {
        return ip >= 3758096384L && ip <= 4026531839L;
    }

    public static SPIPRouteItem cidrToRoute(SPIPCIDR cidr) {
        SPIPRouteItem item = new SPIPRouteItem();
        item.network = SPIPUtil.longToIP(cidr.address);
        item.mask = SPIPUtil.lenToMask(cidr.prefix);
        return item;
    }

    /**
     * Splits rules on the literal separator, which Pattern.quote shields from regex meaning. Each
     * item is treated as "ip/mask" if it contains '/', checked first; otherwise as "start-end" if
     * it contains '-'; otherwise as a single address. Blank items are skipped.
     */
    public static SPIPPool ipRulesToPool(String ipRules, String separator) {
        SPIPPool pool = new SPIPPool();
        String[] items = ipRules.split(Pattern.quote(separator));
        for (String item : items) {
            item = item.trim();
            if (TextUtils.isEmpty(item)) {
                continue;
            }
            int pos = item.indexOf("/");
            if (pos != -1) {
                String ip = item.substring(0, pos);
                String mask = item.substring(pos + 1);
                pool.pushIPMask(ip, mask);
            } else {
                int rangePos = item.indexOf("-");
                if (rangePos != -1) {
                    pool.pushIPRange(item.substring(0, rangePos), item.substring(rangePos + 1));
                } else {
                    long ip = SPIPUtil.ipToLong(item);
                    if (ip > 0 && ip < 4294967295L) {
                        pool.pushIP(ip);
                    }
                }
            }
        }
        return pool;
    }

    public static class IPHeader {
        public int version;                //4bit 版本，对于 IPv4 协议来说，该值是 4
        public int headerLength;            // 4bit 首部长度 ,以 32 比特为单位，最小为 5（即 20 字节），最大为 15（即 60字节），为了保证得到一个 32 比特整数倍的首部，可能需要填充字节
        public int serviceType;            // 8bit 服务类型，现在已经发展成了 IPV4 数据包的服务质量，比如字节数量、时间、优先级等。
        public int packetLength;           // 16bit 总长度，本 IPv4 数据包的总字节数,最大为 65535 字节
        public int id;                    // 16bit 标识，发送者标识不同的数据包，以便接收者在该数据包被分片后重新组装
        public int flag;                    // 3bit 标志位，包含3 个字段用于控制分片。
        public int offset;                 // 13bit 段偏移量，这个字段用于将分片数据段重新组装到一个 IP 数据包中[32位对齐
        public int ttl;                   // 8bit 生存时间，指定了这个数据包能在互联网中最多能存活多久，达到 0 就被销毁
        public int protocol;                // 8bit 协议类型，指定了要使用哪一个高层协议来处理这个报文。
        public String protocolName;      //协议名称
        public int checksum;               // 16bit 数据校验和，IP 首部中数据校验和必须被重新生成（每转发一次算一次，所以TTL 字段也是在变的）
        public String src_ip;           // 32bit 源 IP 地址。
        public String dst_ip;           //32bit 目的 IP 地址。
        public int src_port;            //源端口号
        public int dst_port;            //目的端口号

        /**
         * Copies at most 24 bytes into a zero-filled buffer, so missing bytes read as 0: the
         * 20-byte fixed IPv4 header plus four bytes taken as the source and destination ports. The
         * ports are read at bytes 20 to 23 whatever headerLength says.
         */
        public static IPHeader parse(byte[] buffer, int packetOffset) {
            ByteBuffer buf = ByteBuffer.allocate(0x18);
            buf.put(buffer, packetOffset, Math.min(buffer.length - packetOffset, 24));
            buf.rewind();
            IPHeader header = new IPHeader();
            byte _4_5 = buf.get();
            header.version = (_4_5 >> 4) & 0xf;
            header.headerLength = _4_5 & 0xf;
            header.serviceType = buf.get() & 0xff;
            header.packetLength = buf.getShort() & 0xffff;
            header.id = buf.getShort() & 0xffff;
            // The top bits of this 16-bit word are the fragment flags and the low 13 bits are the
            // fragment offset.
            short _4_13 = buf.getShort();
            header.flag = (_4_13 >> 13) & 0xf;
            header.offset = _4_13 & 0x1fff;
            header.ttl = buf.get() & 0xff;
            header.protocol = buf.get() & 0xff;
            if (header.protocol == 6) {
                header.protocolName = "TCP";
            } else if (header.protocol == 17) {
                header.protocolName = "UDP";
            } else {
                header.protocolName = String.valueOf(header.protocol);
            }
            header.checksum = buf.getShort() & 0xffff;
            // Each ip2Str call consumes four bytes, so the source address must be read before the
            // destination.
            header.src_ip = header.ip2Str(buf);
            header.dst_ip = header.ip2Str(buf);
            if (header.protocol == 6 || header.protocol == 17) {
                header.src_port = buf.getShort() & 0xffff;
                header.dst_port = buf.getShort() & 0xffff;
            }
            return header;
        }

        /**
         * Writes the four dotted parts as bytes at the buffer's position, the inverse of ip2Str.
         */
        public void str2IP(ByteBuffer buffer, String ip) {
            String[] ips = ip.split("\\.");
            for (int i = 0; i < 4; i++) {
                buffer.put((byte) Integer.parseInt(ips[i]));
            }
        }

        public String ip2Str(ByteBuffer buffer) {
            return String.format(Locale.ENGLISH, "%d.%d.%d.%d", buffer.get() & 0xff, buffer.get() & 0xff, buffer.get() & 0xff, buffer.get() & 0xff);
        }

        @Override
        public String toString() {
            return "IPHeader[" + protocolName + " " + src_ip + "->" + dst_ip + "]";
        }
    }

    public static String logIPHead(byte[] buffer, int packetOffset) {
        return IPHeader.parse(buffer, packetOffset).toString();
    }

    /**
     * Reads the hidden android.os.SystemProperties.get by reflection for a fixed list of DNS
     * property keys. A failure on one key skips only that key, while failing to find the class or
     * method returns an empty set.
     */
    public static Set<String> getSystemDnsList() {
        Set<String> dnsSet = new HashSet<String>();
        try {
            @SuppressLint("PrivateApi")
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method method = SystemProperties.getMethod("get", String.class);
            String[] keys = new String[]{"net.dns1", "net.dns2", "net.eth0.dns1", "net.eth0.dns2",
                    "net.rmnet0.dns1", "net.rmnet0.dns2", "dhcp.tiwlan0.dns1", "dhcp.tiwlan0.dns2"};
            for (String key : keys) {
                try {
                    String value = SPStringUtil.opt((String) method.invoke(null, key));
                    if (value.length() > 0 && !dnsSet.contains(value)) {
                        dnsSet.add(value);
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        return dnsSet;
    }


    /**
     * Bytes 16 to 19 of an IPv4 header hold the destination address; masking each byte with 0xff
     * stops sign extension before the shifts.
     */
    public static long getDstIP(byte[] buffer, int offset) {
        long _dst_address_1 = buffer[offset + 16] & 0xff;
        long _dst_address_2 = buffer[offset + 17] & 0xff;
        long _dst_address_3 = buffer[offset + 18] & 0xff;
        long _dst_address_4 = buffer[offset + 19] & 0xff;
        return ((_dst_address_1 << 24) + (_dst_address_2 << 16) + (_dst_address_3 << 8) + _dst_address_4);
    }

    // TCP SYN 包的 MSS 大于 1400 时改为 1360，并重新计算 TCP 校验和
    public static void fixIPPacketMSS(byte[] buffer, int packetOffset, int packetLength) {
        // Shorter packets are left untouched; the option read below is 24 bytes past the start of
        // the IP header.
        if (packetLength > 48) {
            ByteBuffer buf = ByteBuffer.wrap(buffer, packetOffset, packetLength);
            int version = (buffer[packetOffset] >> 4) & 0xf;
            int headerLength = (buffer[packetOffset] & 0xf) * 4;
            int protocol = buffer[packetOffset + 9] & 0xff;

            // Byte 13 of the TCP header holds the flags, and the low four bits include SYN, which
            // has value 2.
            short _4_13 = (short) (buffer[packetOffset + headerLength + 13] & 0xf);
            if (version == 4 && protocol == 6 && (_4_13 & SYN) > 0) {
                // The MSS value is read 22 bytes into the TCP header, past the 20-byte fixed
                // header and the two bytes of option kind and length.
                int max_seg_pos = packetOffset + headerLength + 22;
                buf.position(max_seg_pos);
                short max_seg = buf.getShort();
                if (max_seg > 1400) {
                    buf.position(max_seg_pos);
                    buf.putShort((short) 1360);

                    // The TCP checksum field, 16 bytes into the TCP header, must be zero while the
                    // new sum is computed.
                    int temp = packetOffset + headerLength + 16;
                    buf.position(temp);
                    buf.putShort((short) 0);
                    // Summing starts at byte 12 of the IP header, so the source and destination
                    // addresses of the pseudo-header are included, followed by the rest of the
                    // packet up to the wrapped limit.
                    buf.position(packetOffset + 12);
                    short sum = checksum(buf, packetLength, headerLength);
                    buf.position(temp);
                    buf.putShort(sum);
                }
            }
        }
    }

    /**
     * Computes the ones' complement Internet checksum over the buffer from its position to its
     * limit. An odd last byte is padded as the high byte of a word.
     */
    private static short checksum(ByteBuffer buffer, int packetLength, int headerLength) {
        int sum = 0;

        // 字校验值
        while (buffer.remaining() > 1) {
            int s = ((buffer.get() << 8) & 0xFF00) + (buffer.get() & 0xFF);
            sum += s;
        }

        // 字节校验值
        if (buffer.remaining() > 0) {
            short first = (short) (buffer.get() & 0xFF);
            int s = first << 8;
            sum += s;
        }

        // 计算报头校验值
        sum += packetLength - headerLength + 6;

        // 累加进位
        while (sum >> 16 > 0) {
            // Folds carries back into the low 16 bits; for example 0x1A003 becomes 0xA003 + 1 =
            // 0xA004.
            sum = (sum >> 16) + (sum & 0xFFFF);
        }

        sum = ~sum;         // 取反码
        return (short) (sum & 0xFFFF);
    }

    /**
     * TCP flag bit for SYN in the low bits of the flags byte.
     */
    private static final int SYN = 2;
}
