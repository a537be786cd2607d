package com.melrelix.beaconplus.sdk.enums;

/**
 * Steps of a firmware update reported by MTOTAManager.
 */
public enum OTAState {
    OTAStateEnablingDfuMode,
    OTAStateStarting,
    OTAStateUploading,
    OTAStateValidating,
    OTAStateDisconnecting,
    OTAStateCompleted,
    OTAStateAborted
}
