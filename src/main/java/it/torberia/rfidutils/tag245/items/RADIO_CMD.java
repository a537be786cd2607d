/*
 * Two constants, START and STOP, with no attached code values; their ordinals are 0 and 1.
 */
package it.torberia.rfidutils.tag245.items;

public enum RADIO_CMD {
    START,
    STOP
}
