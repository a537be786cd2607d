/*
 * Two states: the beacon needs no password, or requires one.
 */
package com.melrelix.beaconplus.sdk.enums;

public enum PasswordState {
    PASSWORD_NO,
    PASSWORD_REQUIRE
}
