// Stand-in for the video service that logs accounts in and assigns call numbers (in-process).
package com.valvirex.sdk.module.rest;

import com.valvirex.sdk.otf.LoginResponseData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the video service the SDK logs in to (in-process, no network). An external
 * account gets an 8-digit call number derived from its id, the same on every login and unique
 * among the accounts seen; a new meeting gets a fresh 8-digit number starting with 9.
 */
public final class VideoService {
    private static final Map<String, String> accounts = new HashMap<>();
    private static final Set<String> numbers = new HashSet<>();

    private VideoService() {
    }

    public static synchronized LoginResponseData loginExternalAccount(String displayName, String externalUserId) {
        if (externalUserId == null || externalUserId.isEmpty()) {
            throw new IllegalArgumentException("no external id");
        }
        String number = accounts.get(externalUserId);
        if (number == null) {
            number = freeNumber("1", externalUserId);
            accounts.put(externalUserId, number);
        }
        return new LoginResponseData(number);
    }

    public static synchronized String createMeeting(String subject, String ownerNumber) {
        return freeNumber("9", ownerNumber + "/" + subject + "/" + numbers.size());
    }

    private static String freeNumber(String prefix, String seed) {
        int hash = seed.hashCode();
        String number;
        do {
            number = prefix + String.format("%07d", Math.floorMod(hash++, 10_000_000));
        } while (!numbers.add(number));
        return number;
    }
}
