/*
 * Outcomes of a certificate check, which the scanner activity maps to isValid and isRecognized.
 */
package it.torrilia.evotracker_gps.greenpass.types;

public enum CertificateStatus {
    NOT_VALID,
    NOT_VALID_YET,
    VALID,
    PARTIALLY_VALID,
    NOT_GREEN_PASS
}
