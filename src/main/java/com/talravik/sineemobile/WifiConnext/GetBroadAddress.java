/*
 * Reads the phone's Wi-Fi address and the DHCP netmask once, in the constructor, and keeps each as
 * a dotted string; a field stays null when its source value is 0.
 */
package com.talravik.sineemobile.WifiConnext;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

/**
 * 本机WiFi的IP地址、子网掩码和广播地址，均取自WifiManager；没有WiFi时为null
 */
public class GetBroadAddress {
    private String netaddr;
    private String netmask;
    private String netbroadcastaddr;

    public GetBroadAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        int mask = dhcpInfo == null ? 0 : dhcpInfo.netmask;
        if (ip != 0) netaddr = intToIp(ip);
        if (mask != 0) netmask = intToIp(mask);
        if (ip != 0 && mask != 0) netbroadcastaddr = intToIp((ip & mask) | ~mask);
    }

    /**
     * WifiManager gives addresses as ints with the first byte lowest.
     */
    static String intToIp(int ip) {
        // Masking each shifted byte with 0xFF drops the sign bits that the arithmetic shift
        // carries in.
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }

    public String getNetaddr() {
        return netaddr;
    }

    public String getNetmask() {
        return netmask;
    }

    public String getNetbroadcastaddr() {
        return netbroadcastaddr;
    }
}
