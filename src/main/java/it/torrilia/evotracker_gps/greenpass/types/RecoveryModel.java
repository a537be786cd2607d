/*
 * Copies the fields of a decoder-library RecoveryStatement when constructed. Only the validity
 * window dates have getters, and they return the stored strings unchanged.
 */
package it.torrilia.evotracker_gps.greenpass.types;

import dgca.verifier.app.decoder.model.RecoveryStatement;

public class RecoveryModel {
    String dateOfFirstPositiveTest;
    String countryOfVaccination;
    String certificateIssuer;
    String certificateValidFrom;
    String certificateValidUntil;
    String certificateIdentifier;

    /**
     * All six fields are copied. Apart from the two validity dates, they are package-private with
     * no getter, so only code in this package can read them.
     */
    public RecoveryModel(RecoveryStatement recoveryStatement)
    {
        this.dateOfFirstPositiveTest = recoveryStatement.getDateOfFirstPositiveTest();
        this.countryOfVaccination = recoveryStatement.getCountryOfVaccination();
        this.certificateIssuer = recoveryStatement.getCertificateIssuer();
        this.certificateValidFrom = recoveryStatement.getCertificateValidFrom();
        this.certificateValidUntil = recoveryStatement.getCertificateValidUntil();
        this.certificateIdentifier = recoveryStatement.getCertificateIdentifier();
    }

    public String getCertificateValidFrom() {
        return certificateValidFrom;
    }

    public String getCertificateValidUntil() {
        return certificateValidUntil;
    }
}
