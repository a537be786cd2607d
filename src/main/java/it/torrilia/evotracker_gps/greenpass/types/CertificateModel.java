/*
 * Holds the parts of a decoded green certificate that the app uses, copied from the decoder
 * library's GreenCertificate and VerificationResult when constructed. Utils helpers convert the
 * vaccinations, tests and recoveries into lists of app models. The getters return these stored
 * values without further work.
 */
package it.torrilia.evotracker_gps.greenpass.types;

import dgca.verifier.app.decoder.model.GreenCertificate;
import dgca.verifier.app.decoder.model.VerificationResult;

import it.torrilia.evotracker_gps.greenpass.Utils;

import java.util.List;

public class CertificateModel {

    PersonModel person;

    String dateOfBirth;

    List<VaccinationModel> vaccinations;

    List<TestModel> tests;

    List<RecoveryModel> recoveryStatements;

    /**
     * The boxed flags are copied from VerificationResult in the constructor and unboxed by
     * isValid() and isCborDecoded().
     */
    Boolean isValid;

    Boolean isCborDecoded;

    public CertificateModel(GreenCertificate decodedCertificate, VerificationResult verificationResult)
    {
        // The person is wrapped in a PersonModel, so callers read names through getPerson().
        person = new PersonModel(decodedCertificate.getPerson());
        dateOfBirth = decodedCertificate.getDateOfBirth();
        vaccinations = Utils.getListOfVaccinations(decodedCertificate.getVaccinations());
        tests = Utils.getListOfTests(decodedCertificate.getTests());
        recoveryStatements = Utils.getListOfRecoveries(decodedCertificate.getRecoveryStatements());
        isValid = verificationResult.isValid();
        isCborDecoded = verificationResult.getCborDecoded();
    }

    public boolean isValid()
    {
        return isValid;
    }

    public boolean isCborDecoded()
    {
        return isCborDecoded;
    }

    public List<VaccinationModel> getVaccinations() {
        return vaccinations;
    }

    public List<TestModel> getTests() {
        return tests;
    }

    public List<RecoveryModel> getRecoveryStatements() {
        return recoveryStatements;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public PersonModel getPerson() {
        return person;
    }
}
