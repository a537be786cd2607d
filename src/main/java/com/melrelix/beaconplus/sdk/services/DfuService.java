package com.melrelix.beaconplus.sdk.services;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic DFU service that uploads the firmware for MTOTAManager. The app declares it in its
 * manifest; MTOTAManager turns the DFU notification off, so it opens no activity.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return null;
    }
}
