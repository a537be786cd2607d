/*
 * Marker interface for certificate entries; its only field is a constant null.
 */
package it.torrilia.evotracker_gps.greenpass.types;

public interface CertificateData {
    String disease = null;
}
