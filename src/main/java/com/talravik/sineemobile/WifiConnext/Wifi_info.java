/*
 * Holds the SSID and IP address text of one found module.
 */
package com.talravik.sineemobile.WifiConnext;

/**
 * 扫描到的一个WiFi模块
 */
public class Wifi_info {
    public String wifi_SSID;
    public String wifi_ip;
}
