package com.garvira.comm.net;

import com.garvira.comm.utils.SPIPUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A set of IPv4 ranges with an exclusion set. combine() merges the ranges and takes the
 * exclusions out; makeRouteTable() turns the result into CIDR routes.
 */
public class SPIPPool {
    private static final long MAX_IP = 0xFFFFFFFFL;

    private List<SPIPRange> mRanges = new ArrayList<>();
    /**
     * Stays empty until setExclusions, and then it is always sorted and merged, which combine()
     * relies on.
     */
    private List<SPIPRange> mExclusions = new ArrayList<>();

    /**
     * The addresses that never go into a tunnel: "this network" 0/8, loopback 127/8, multicast
     * 224/4 and the reserved block 240/4 with the broadcast address.
     */
    public static SPIPPool exclusionPool() {
        SPIPPool pool = new SPIPPool();
        pool.pushIPRange(0L, 0x00FFFFFFL);
        pool.pushIPRange(0x7F000000L, 0x7FFFFFFFL);
        pool.pushIPRange(0xE0000000L, MAX_IP);
        return pool;
    }

    public void pushIP(long ip) {
        pushIPRange(ip, ip);
    }

    /**
     * Anything but a dotted IPv4 address (a host name that did not resolve) is skipped.
     */
    public void pushIP(String ip) {
        if (ip != null && SPIPUtil.isIPv4(ip)) {
            pushIP(SPIPUtil.ipToLong(ip));
        }
    }

    public void pushIPRange(long start, long end) {
        // The ends may come in either order. For example, (20, 10) is stored as 10..20.
        mRanges.add(new SPIPRange(Math.min(start, end) & MAX_IP, Math.max(start, end) & MAX_IP));
    }

    public void pushIPRange(String start, String end) {
        if (SPIPUtil.isIPv4(start.trim()) && SPIPUtil.isIPv4(end.trim())) {
            pushIPRange(SPIPUtil.ipToLong(start.trim()), SPIPUtil.ipToLong(end.trim()));
        }
    }

    /**
     * The mask is dotted ("255.255.255.0") or a prefix length ("24").
     */
    public void pushIPMask(String ip, String mask) {
        mask = mask.trim();
        // Only one or two digits count as a prefix length. "24" becomes a mask here, and anything
        // longer must be a dotted mask.
        if (mask.matches("\\d{1,2}")) {
            mask = SPIPUtil.lenToMask(Integer.parseInt(mask));
        }
        if (SPIPUtil.isIPv4(ip.trim()) && SPIPUtil.isIPv4(mask)) {
            long address = SPIPUtil.ipToLong(ip.trim());
            long netmask = SPIPUtil.ipToLong(mask);
            pushIPRange(SPIPUtil.getStartAddress(address, netmask), SPIPUtil.getEndAddress(address, netmask));
        }
    }

    public void setExclusions(List<SPIPRange> exclusions) {
        // The list is merged into a sorted copy, so changes to the caller's list or its ranges
        // later do not reach this pool.
        mExclusions = merge(exclusions);
    }

    public List<SPIPRange> getIPRanges() {
        // A new list, but it holds the same SPIPRange objects as the pool.
        return new ArrayList<>(mRanges);
    }

    /**
     * Merges overlapping and adjacent ranges, then removes the excluded addresses. Works in place
     * and returns this pool.
     */
    public SPIPPool combine() {
        List<SPIPRange> result = new ArrayList<>();
        for (SPIPRange r : merge(mRanges)) {
            long start = r.start;
            // Exclusions are walked in ascending order, so start only moves forward within r.
            for (SPIPRange x : mExclusions) {
                // This exclusion does not touch what is left of r.
                if (x.end < start || x.start > r.end) {
                    continue;
                }
                // No piece is added when the exclusion starts at or before start, so no empty
                // range is produced.
                if (x.start > start) {
                    result.add(new SPIPRange(start, x.start - 1));
                }
                // Addresses are longs, so an exclusion that ends at 0xFFFFFFFF gives 0x100000000
                // here without overflow. The check below then ends the range.
                start = x.end + 1;
                if (start > r.end) {
                    break;
                }
            }
            // Adds whatever lies past the last exclusion, or all of r when no exclusion touches
            // it.
            if (start <= r.end) {
                result.add(new SPIPRange(start, r.end));
            }
        }
        mRanges = result;
        return this;
    }

    /**
     * The routes follow mRanges exactly as they are. Without combine() first, overlapping or
     * excluded addresses get routes too.
     */
    public List<SPIPCIDR> makeRouteTable() {
        List<SPIPCIDR> routes = new ArrayList<>();
        for (SPIPRange r : mRanges) {
            SPIPUtil.ipRangeToCIDR(routes, r.start, r.end);
        }
        return routes;
    }

    /**
     * Only the ranges are cleared, and the exclusions stay for the next combine().
     */
    public void clear() {
        mRanges.clear();
    }

    @Override
    public String toString() {
        return mRanges.toString();
    }

    /**
     * Copies each range, so raising last.end below never changes the caller's objects.
     */
    private static List<SPIPRange> merge(List<SPIPRange> ranges) {
        List<SPIPRange> sorted = new ArrayList<>();
        for (SPIPRange r : ranges) {
            sorted.add(new SPIPRange(r.start, r.end));
        }
        Collections.sort(sorted, new Comparator<SPIPRange>() {
            @Override
            public int compare(SPIPRange a, SPIPRange b) {
                return Long.compare(a.start, b.start);
            }
        });
        List<SPIPRange> merged = new ArrayList<>();
        for (SPIPRange r : sorted) {
            SPIPRange last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            if (last != null && r.start <= last.end + 1) {
                // Math.max keeps the end when r lies wholly inside last.
                last.end = Math.max(last.end, r.end);
            } else {
                merged.add(r);
            }
        }
        return merged;
    }
}
