/*
 * Copies a decoder-library Test record into a CertificateData entry and reduces its result to the
 * app's own TestResult. The constructor copies each string field as given, then sets resultType by
 * comparing result values. The getters return the stored values.
 */
package it.torrilia.evotracker_gps.greenpass.types;

import dgca.verifier.app.decoder.model.Test;

public class TestModel implements CertificateData {

    String typeOfTest;
    String testName;
    String testNameAndManufacturer;
    String dateTimeOfCollection;
    String dateTimeOfTestResult;
    String testResult;
    String testingCentre;
    String countryOfVaccination;
    String certificateIssuer;
    String certificateIdentifier;
    TestResult resultType;

    public TestModel(Test test)
    {
        this.typeOfTest = test.getTypeOfTest();
        this.testName = test.getTestName();
        this.testNameAndManufacturer = test.getTestNameAndManufacturer();
        this.dateTimeOfCollection = test.getDateTimeOfCollection();
        this.dateTimeOfTestResult = test.getDateTimeOfTestResult();
        this.testResult = test.getTestResult();
        this.testingCentre = test.getTestingCentre();
        this.countryOfVaccination = test.getCountryOfVaccination();
        this.certificateIssuer = test.getCertificateIssuer();
        this.certificateIdentifier = test.getCertificateIdentifier();

        // Only a value equal to the library's DETECTED value yields DETECTED, and any other result
        // value, including an unknown one, becomes NOT_DETECTED. For example, a record carrying
        // the library's NOT_DETECTED value maps to NOT_DETECTED.
        this.resultType = test.getTestResultType().getValue().equals(Test.TestResult.DETECTED.getValue()) ? TestResult.DETECTED : TestResult.NOT_DETECTED;
    }

    public TestResult getResultType() { return resultType; }

    public String getDateTimeOfCollection() {
        return dateTimeOfCollection;
    }

    public String getTypeOfTest() {
        return typeOfTest;
    }
}
