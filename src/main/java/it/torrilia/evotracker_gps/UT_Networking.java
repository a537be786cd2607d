/*
 * Reports whether Wi-Fi or mobile data is currently connected, checking Wi-Fi first.
 */
package it.torrilia.evotracker_gps;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class UT_Networking
{
    public boolean CheckInternet(Context m_context)
    {
        ConnectivityManager cm = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only these two network types are looked up, so any other connected type yields false.
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // a network type the device does not support is reported as null
        if (wifiNetwork != null && wifiNetwork.isConnected())
        {
            return true;
        }
        else if (mobileNetwork != null && mobileNetwork.isConnected())
        {
            // Always true here, because the condition above already checked isConnected().
            return mobileNetwork.isConnected();
        }
        else
        {
            return false;
        }
    }
}
