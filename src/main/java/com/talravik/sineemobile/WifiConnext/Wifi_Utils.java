/*
 * Builds /24 broadcast addresses without the netmask, from the phone's Wi-Fi address or from the
 * DHCP gateway, by setting the last octet to 255.
 */
package com.talravik.sineemobile.WifiConnext;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

/**
 * 子网掩码未知时使用的两个备用广播地址（按/24网段计算）
 */
public class Wifi_Utils {

    /**
     * @return 本机WiFi地址所在/24网段的广播地址，没有地址时为null
     */
    public String getBroadcastIp1(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        if (ip == 0) return null;
        return GetBroadAddress.intToIp(ip | 0xFF000000);
    }

    /**
     * @return 网关所在/24网段的广播地址（连接模块热点时网关就是模块），没有网关时为null
     */
    public String getBroadcastIp2(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo == null || dhcpInfo.gateway == 0) return null;
        return GetBroadAddress.intToIp(dhcpInfo.gateway | 0xFF000000);
    }
}
