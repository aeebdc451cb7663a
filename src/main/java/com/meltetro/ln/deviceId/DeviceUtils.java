/*
 * Builds a device identifier from a network hardware address. It reads the address of the
 * interface named eth1, or wlan0 when eth1 is absent, and formats it as colon-separated uppercase
 * hex. It falls back to the MAC reported by the Wi-Fi system service when no interface is found,
 * the address is null or empty, or a SocketException occurs.
 */
package com.meltetro.ln.deviceId;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.NetworkInterface;
import java.net.SocketException;

public class DeviceUtils {
    public static String getUniqueId(Activity activity) {
        return getLocalMac(activity);
    }

    private static String getLocalMac(Activity activity) {
        StringBuffer sb = new StringBuffer();
        try {
            NetworkInterface network = NetworkInterface.getByName("eth1");
            if (network == null) {
                network = NetworkInterface.getByName("wlan0");
            }
            if (network == null) {
                return getMacFromWifiInfo(activity);
            }
            byte[] address = network.getHardwareAddress();
            // the hardware address may be unavailable, fall back to the Wi-Fi info
            if (address == null) {
                return getMacFromWifiInfo(activity);
            }
            for (byte b : address) {
                // Each byte becomes two uppercase hex digits and a colon; a negative byte such as
                // -1 prints as FF, because the formatter widens a negative Byte by 2^8.
                sb.append(String.format("%02X:", b));
            }
            // Drops the trailing colon, so six bytes give a 17-character string such as
            // 0A:1B:2C:3D:4E:5F; a zero-length address skips this and reaches the Wi-Fi fallback
            // below.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }

            String text = sb.toString();
            if (text == null || text.length() == 0) {
                return getMacFromWifiInfo(activity);
            }
            return text;
        } catch (SocketException e) {
            e.printStackTrace();
            return getMacFromWifiInfo(activity);
        }
    }

    private static String getMacFromWifiInfo(Activity activity) {
        WifiManager myWifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo myWInfo = myWifi.getConnectionInfo();
        return myWInfo.getMacAddress();
    }
}
