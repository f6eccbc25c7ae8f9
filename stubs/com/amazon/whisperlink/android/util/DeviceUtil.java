package com.amazon.whisperlink.android.util;

import android.util.Log;

import com.amazon.whisperlink.util.ThreadUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Stand-in for the platform library's device helpers. The ARP table is read from /proc/net/arp,
 * or from the file that the system property whisperlink.arp.file names.
 */
public class DeviceUtil {
    private static final String TAG = "DeviceUtil";
    private static final long RETRY_PAUSE_MS = 250;

    /**
     * The IP address of the Wi-Fi P2P client with this MAC address, read from the ARP table and
     * tried up to tries times; null when it doesn't show up.
     */
    public static String getWFDClientIpAddrFromMacAddr(String mac, int tries) {
        String arpFile = System.getProperty("whisperlink.arp.file", "/proc/net/arp");
        for (int i = 0; i < tries; i++) {
            if (i > 0) {
                ThreadUtils.sleepQuitely(RETRY_PAUSE_MS);
            }
            try (BufferedReader reader = new BufferedReader(new FileReader(arpFile))) {
                String line;
                // Columns: IP address, HW type, Flags, HW address, Mask, Device
                while ((line = reader.readLine()) != null) {
                    String[] cols = line.trim().split("\\s+");
                    if (cols.length >= 4 && cols[3].equalsIgnoreCase(mac)) {
                        return cols[0];
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "Cannot read " + arpFile, e);
            }
        }
        return null;
    }
}
