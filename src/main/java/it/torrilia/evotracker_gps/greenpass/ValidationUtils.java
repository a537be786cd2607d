/*
 * Decodes a scanned EU digital COVID certificate string into a CertificateModel, then classifies
 * it as valid, partially valid, not yet valid, not valid or not a green pass. decode runs the DGCA
 * decoder chain (prefix, Base45, decompression, COSE, schema, CBOR), looks up the signing
 * certificate by key id and checks the signature, with every stage writing into one shared
 * VerificationResult. getCertificateStatus picks the vaccination, recovery or test branch, and
 * each checker builds a validity window from the last entry's date plus day or hour offsets. The
 * offsets come from a JSON rule list stored in the "validation_rules" preference, which must be
 * saved before any status check runs and is re-read and re-parsed on every lookup.
 */
package it.torrilia.evotracker_gps.greenpass;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dgca.verifier.app.decoder.ExtensionsKt;
import dgca.verifier.app.decoder.base45.Base45Service;
import dgca.verifier.app.decoder.base45.DefaultBase45Service;
import dgca.verifier.app.decoder.cbor.CborService;
import dgca.verifier.app.decoder.cbor.DefaultCborService;
import dgca.verifier.app.decoder.compression.CompressorService;
import dgca.verifier.app.decoder.compression.DefaultCompressorService;
import dgca.verifier.app.decoder.cose.CoseService;
import dgca.verifier.app.decoder.cose.CryptoService;
import dgca.verifier.app.decoder.cose.DefaultCoseService;
import dgca.verifier.app.decoder.cose.VerificationCryptoService;
import dgca.verifier.app.decoder.model.CoseData;
import dgca.verifier.app.decoder.model.GreenCertificate;
import dgca.verifier.app.decoder.model.VerificationResult;
import dgca.verifier.app.decoder.prefixvalidation.DefaultPrefixValidationService;
import dgca.verifier.app.decoder.prefixvalidation.PrefixValidationService;
import dgca.verifier.app.decoder.schema.DefaultSchemaValidator;
import dgca.verifier.app.decoder.schema.SchemaValidator;
import dgca.verifier.app.decoder.services.X509;

import it.torrilia.evotracker_gps.greenpass.types.CertificateModel;
import it.torrilia.evotracker_gps.greenpass.types.CertificateStatus;
import it.torrilia.evotracker_gps.greenpass.types.RecoveryModel;
import it.torrilia.evotracker_gps.greenpass.types.Rule;
import it.torrilia.evotracker_gps.greenpass.types.TestModel;
import it.torrilia.evotracker_gps.greenpass.types.TestResult;
import it.torrilia.evotracker_gps.greenpass.types.TestType;
import it.torrilia.evotracker_gps.greenpass.types.VaccinationModel;
import it.torrilia.evotracker_gps.greenpass.types.ValidationRulesEnum;

import java.lang.reflect.Type;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stateless static helpers; nothing is cached, so rule changes in preferences take effect on the
 * next call.
 */
public class ValidationUtils {

    /**
     * Log tag for the decode failure messages written with Log.d.
     */
    private static final String TAG_DEBUG = "green-pass-validation";

    /**
     * Returns null when a stage yields null, the signing certificate can't be loaded, or any
     * exception is thrown. Schema validation and the signature check don't stop the method: their
     * outcome is only recorded in result, which goes into the returned CertificateModel.
     */
    public static CertificateModel decode(Context context, String dataToDecode) {
        try {
            // One result object is passed to every service so that each stage can record its own
            // outcome in it.
            VerificationResult result = new VerificationResult();

            PrefixValidationService prefixValidationService = new DefaultPrefixValidationService();
            Base45Service base45Service = new DefaultBase45Service();
            CompressorService compressorService = new DefaultCompressorService();
            CoseService coseService = new DefaultCoseService();
            SchemaValidator schemaValidator = new DefaultSchemaValidator();
            CborService cborService = new DefaultCborService();
            CryptoService cryptoService = new VerificationCryptoService(new X509());


            // The prefix service strips the payload prefix first; only then can the remaining text
            // be Base45-decoded into compressed bytes.
            byte[] compressed = base45Service.decode(
                    prefixValidationService.decode(dataToDecode, result)
                    , result);

            byte[] cose = compressorService.decode(compressed, result);

            // A null from the decompressor ends decoding here, before any COSE parsing.
            if (cose == null) {
                Log.d(TAG_DEBUG, "Verification failed: Too many bytes read");
                return null;
            }

            CoseData coseData = coseService.decode(cose, result);
            if (coseData == null) {
                Log.d(TAG_DEBUG, "Verification failed: COSE not decoded");
                return null;
            }

            // The key id in the COSE header selects which signing certificate verifies the
            // signature.
            byte[] kid = coseData.getKid();
            if (kid == null) {
                Log.d(TAG_DEBUG, "Verification failed: cannot extract kid from COSE");
                return null;
            }

            // The schema check only records its verdict in result; the CBOR decode runs whatever
            // that verdict is.
            schemaValidator.validate(coseData.getCbor(), result);
            GreenCertificate greenCertificate = cborService.decode(coseData.getCbor(), result);
            if (greenCertificate == null) {
                Log.d(TAG_DEBUG, "Verification failed: cannot extract green certificate");
                return null;
            }

            // The key id is Base64-encoded to form the lookup key passed to
            // NetworkUtils.getCertificate.
            Certificate publicKey = NetworkUtils.getCertificate(context, ExtensionsKt.toBase64(kid));
            if (publicKey == null) {
                Log.d(TAG_DEBUG, "Verification failed: failed to load certificate");
                return null;
            }

            // The signature is checked over the whole COSE bytes, not the extracted CBOR payload.
            cryptoService.validate(cose, publicKey, result);
            return new CertificateModel(greenCertificate, result);

        }  catch (Exception e) {
            // Every exception from the decoder chain is handed to the app's handler, and null is
            // returned like any other failure.
            it.torrilia.evotracker_gps.Utils.gestioneEccezioni(context, e);
            return null;
        }
    }


    /**
     * Parses the stored JSON array into Rule objects with Gson; the TypeToken keeps the List<Rule>
     * element type for deserialisation.
     */
    private static ArrayList<Rule> getValidationRules(Context context){
        String validationRules = it.torrilia.evotracker_gps.Utils.getStringPreference(context, "validation_rules");
        Gson gson = new Gson();
        Type type = new TypeToken<List<Rule>>() {}.getType();
        return gson.fromJson(validationRules, type);
    }

    /**
     * Each getter of this kind returns the value of the first rule whose name matches, and "" when
     * no rule matches or its value is null. Callers that parse "" with Integer.parseInt get a
     * NumberFormatException.
     */
    public static String getRecoveryCertStartDay(Context context){
        for (Rule rule: getValidationRules(context)) {
            if (rule.name != null && rule.name.equals(ValidationRulesEnum.RECOVERY_CERT_START_DAY.getValue())){
                return rule.value != null ? rule.value : "";
            }
        }
        return "";
    }

    public static String getRecoveryCertEndDay(Context context){
        for (Rule rule: getValidationRules(context)) {
            if (rule.name != null && rule.name.equals(ValidationRulesEnum.RECOVERY_CERT_END_DAY.getValue())){
                return rule.value != null ? rule.value : "";
            }
        }
        return "";
    }

    public static String getMolecularTestStartHour(Context context){
        for (Rule rule: getValidationRules(context)) {
            if (rule.name != null && rule.name.equals(ValidationRulesEnum.MOLECULAR_TEST_START_HOUR.getValue())){
                return rule.value != null ? rule.value : "";
            }
        }
        return "";
    }

    public static String getMolecularTestEndHour(Context context){
        for (Rule rule: getValidationRules(context)) {
            if (rule.name != null && rule.name.equals(ValidationRulesEnum.MOLECULAR_TEST_END_HOUR.getValue())){
                return rule.value != null ? rule.value : "";
            }
        }
        return "";
    }

    public static String getRapidTestStartHour(Context context){
        for (Rule rule: getValidationRules(context)) {
            if (rule.name != null && rule.name.equals(ValidationRulesEnum.RAPID_TEST_START_HOUR.getValue())){
                return rule.value != null ? rule.value : "";
            }
        }
        return "";
    }

    public static String getRapidTestEndHour(Context context){
        for (Rule rule: getValidationRules(context)) {
            if (rule.name != null && rule.name.equals(ValidationRulesEnum.RAPID_TEST_END_HOUR.getValue())){
                return rule.value != null ? rule.value : "";
            }
        }
        return "";
    }

    /**
     * The vaccine getters match on both the rule name and rule.type equal to the vaccine code, so
     * one rule name can carry a different value per product.
     */
    public static String getVaccineStartDayNotComplete(Context context, String vaccineCode){
        for (Rule rule: getValidationRules(context)) {
            if (rule.name != null && rule.name.equals(ValidationRulesEnum.VACCINE_START_DAY_NOT_COMPLETE.getValue()) &&
                    rule.type.equals(vaccineCode)){
                return rule.value != null ? rule.value : "";
            }
        }
        return "";
    }

    public static String getVaccineEndDayNotComplete(Context context, String vaccineCode){
        for (Rule rule: getValidationRules(context)) {
            if (rule.name != null && rule.name.equals(ValidationRulesEnum.VACCINE_END_DAY_NOT_COMPLETE.getValue()) &&
                    rule.type.equals(vaccineCode)){
                return rule.value != null ? rule.value : "";
            }
        }
        return "";
    }

    public static String getVaccineStartDayComplete(Context context, String vaccineCode){
        for (Rule rule: getValidationRules(context)) {
            if (rule.name != null && rule.name.equals(ValidationRulesEnum.VACCINE_START_DAY_COMPLETE.getValue()) &&
                    rule.type.equals(vaccineCode)){
                return rule.value != null ? rule.value : "";
            }
        }
        return "";
    }

    public static String getVaccineEndDayComplete(Context context, String vaccineCode){
        for (Rule rule: getValidationRules(context)) {
            if (rule.name != null && rule.name.equals(ValidationRulesEnum.VACCINE_END_DAY_COMPLETE.getValue()) &&
                    rule.type.equals(vaccineCode)){
                return rule.value != null ? rule.value : "";
            }
        }
        return "";
    }



    /**
     * Vaccinations take precedence over recovery statements, which take precedence over tests;
     * only the first non-null list is checked. A model that fails validation is NOT_VALID if its
     * CBOR decoded, otherwise NOT_GREEN_PASS. No lists, or any exception, gives NOT_VALID.
     */
    public static CertificateStatus getCertificateStatus(Context context, CertificateModel certificateModel){
        try {
            if (!certificateModel.isValid()){
                return certificateModel.isCborDecoded() ? CertificateStatus.NOT_VALID : CertificateStatus.NOT_GREEN_PASS;
            }

            if (certificateModel.getVaccinations() != null){
                return checkVaccinations(context, certificateModel.getVaccinations());
            }else if(certificateModel.getRecoveryStatements() != null){
                return checkRecoveryStatements(context, certificateModel.getRecoveryStatements());
            }else if(certificateModel.getTests() != null){
                return checkTests(context, certificateModel.getTests());
            }

        } catch (Exception e){
            it.torrilia.evotracker_gps.Utils.gestioneEccezioni(context, e);
        }
        return CertificateStatus.NOT_VALID;
    }

    /**
     * Only the last recovery statement counts. The window opens on its valid-from date, with any
     * time part removed, and closes a fixed number of days later; no start offset is added.
     */
    private static CertificateStatus checkRecoveryStatements(Context context, List<RecoveryModel> recoveryStatements){
        try {
            RecoveryModel lastRecoveryStatement = recoveryStatements.get(recoveryStatements.size()-1);

            // Only the date part is parsed, so the window starts at local midnight of that day.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            Date validFrom = null;
            Calendar calValidFrom = Calendar.getInstance();
            try {
                validFrom = simpleDateFormat.parse(Utils.clearExtraTime(lastRecoveryStatement.getCertificateValidFrom()));
                if(validFrom == null) return CertificateStatus.NOT_VALID;
                calValidFrom.setTime(validFrom);
            } catch (Exception e) {
                it.torrilia.evotracker_gps.Utils.gestioneEccezioni(context, e);
                return CertificateStatus.NOT_VALID;
            }


            Date validTo = null;
            Calendar calValidTo = Calendar.getInstance();
            try {
                // The end comes from the RECOVERY_CERT_END_DAY_IT rule, not from
                // getRecoveryCertEndDay. With a value of 180, validTo is validFrom plus 180 days.
                int endDay = getRecoveryCertEndDayUnified(context);
                calValidTo.setTime(validFrom);
                calValidTo.add(Calendar.DATE, endDay);
                validTo = calValidTo.getTime();
            } catch (Exception e) {
                it.torrilia.evotracker_gps.Utils.gestioneEccezioni(context, e);
                return CertificateStatus.NOT_VALID;
            }

            Date now = Calendar.getInstance().getTime();

            // Both comparisons are strict, so a moment equal to validFrom or validTo still counts
            // as VALID.
            if (validFrom.after(now)){
                return CertificateStatus.NOT_VALID_YET;
            }

            if (now.after(validTo)){
                return CertificateStatus.NOT_VALID;
            }

            return CertificateStatus.VALID;
        } catch (Exception e){
            it.torrilia.evotracker_gps.Utils.gestioneEccezioni(context, e);
            return CertificateStatus.NOT_VALID;
        }
    }

    /**
     * A missing rule or null value gives 0 days, so validTo equals validFrom. A non-numeric value
     * throws NumberFormatException, which the recovery check turns into NOT_VALID.
     */
    private static int getRecoveryCertEndDayUnified(Context context){
        for (Rule rule: getValidationRules(context)) {
            if (rule.name != null && rule.name.equals(ValidationRulesEnum.RECOVERY_CERT_END_DAY_IT.getValue())){
                return rule.value != null ? Integer.parseInt(rule.value) : 0;
            }
        }
        return 0;
    }

    /**
     * Only the last test counts, and a DETECTED result is NOT_VALID at once. Both window ends are
     * offsets in hours from the collection time, chosen by test type; an unknown type is
     * NOT_VALID. Here an exception in the outer block gives NOT_GREEN_PASS, not NOT_VALID.
     */
    private static CertificateStatus checkTests(Context context, List<TestModel> tests){
        // An empty list throws here, outside the try, and getCertificateStatus then returns
        // NOT_VALID.
        TestModel lastTest = tests.get(tests.size()-1);

        if (lastTest.getResultType() == TestResult.DETECTED){
            return CertificateStatus.NOT_VALID;
        }
        try {
            Calendar calValidFrom = Calendar.getInstance();
            Date validFrom = null;
            try {
                // A collection time that fails to parse makes the test NOT_VALID.
                validFrom = ISO8601.toDate(lastTest.getDateTimeOfCollection());
                calValidFrom.setTime(validFrom);
            } catch (Exception e) {
                it.torrilia.evotracker_gps.Utils.gestioneEccezioni(context, e);
                return CertificateStatus.NOT_VALID;
            }

            Calendar calValidTo = Calendar.getInstance();
            Date validTo = null;
            try {
                // The same timestamp is parsed again so that the end has its own Calendar,
                // independent of the start. That parse already succeeded once, just above.
                validTo = ISO8601.toDate(lastTest.getDateTimeOfCollection());
                calValidTo.setTime(validTo);
            } catch (Exception e) {
                it.torrilia.evotracker_gps.Utils.gestioneEccezioni(context, e);
            }

            if (lastTest.getTypeOfTest().equals(TestType.MOLECULAR.getValue())) {
                // With a start of 0 and an end of 72 hours, the test is valid from collection
                // until 72 hours after it. A missing rule yields "", whose parseInt failure ends
                // up as NOT_GREEN_PASS.
                calValidFrom.add(Calendar.HOUR, Integer.parseInt(getMolecularTestStartHour(context)));
                validFrom = calValidFrom.getTime();

                calValidTo.add(Calendar.HOUR, Integer.parseInt(getMolecularTestEndHour(context)));
                validTo = calValidTo.getTime();
            } else if (lastTest.getTypeOfTest().equals(TestType.RAPID.getValue())) {
                calValidFrom.add(Calendar.HOUR, Integer.parseInt(getRapidTestStartHour(context)));
                validFrom = calValidFrom.getTime();

                calValidTo.add(Calendar.HOUR, Integer.parseInt(getRapidTestEndHour(context)));
                validTo = calValidTo.getTime();
            } else {
                return CertificateStatus.NOT_VALID;
            }

            Date now = Calendar.getInstance().getTime();

            if (validFrom.after(now)) {
                return CertificateStatus.NOT_VALID_YET;
            }

            if (now.after(validTo)) {
                return CertificateStatus.NOT_VALID;
            }

            return CertificateStatus.VALID;
        } catch (Exception e){
            it.torrilia.evotracker_gps.Utils.gestioneEccezioni(context, e);
        }
        return CertificateStatus.NOT_GREEN_PASS;
    }

    /**
     * Only the last vaccination counts. A dose number below the series total gives PARTIALLY_VALID
     * within the not-complete window; otherwise VALID within the complete window. Both windows are
     * day offsets from the vaccination date.
     */
    public static CertificateStatus checkVaccinations(Context context, List<VaccinationModel> vaccinations){
        // An empty list throws here, outside the try, and getCertificateStatus then returns
        // NOT_VALID.
        VaccinationModel lastVaccination = vaccinations.get(vaccinations.size()-1);
        // A product with no VACCINE_END_DAY_COMPLETE rule is rejected, even for an incomplete
        // series; this acts as the list of recognised products.
        if (getVaccineEndDayComplete(context, lastVaccination.getMedicinalProduct()).isEmpty()) return CertificateStatus.NOT_VALID;
        try {
            // With dose 1 of 2, a start of 15 and an end of 42, the result is PARTIALLY_VALID from
            // day 15 to day 42 after vaccination, and NOT_VALID_YET before that.
            if (lastVaccination.getDoseNumber() < lastVaccination.getTotalSeriesOfDoses()) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                Date validFrom = null;
                Calendar calValidFrom = Calendar.getInstance();

                try {
                    validFrom = simpleDateFormat.parse(Utils.clearExtraTime(lastVaccination.getDateOfVaccination()));
                    if(validFrom == null) return CertificateStatus.NOT_VALID;
                    calValidFrom.setTime(validFrom);
                    calValidFrom.add(Calendar.DATE, Integer.parseInt(getVaccineStartDayNotComplete(context, lastVaccination.getMedicinalProduct())));
                    validFrom = calValidFrom.getTime();
                } catch (Exception e){
                    it.torrilia.evotracker_gps.Utils.gestioneEccezioni(context, e);
                    // Clearing validFrom on failure makes the null check below return NOT_VALID
                    // instead of using a date without its offset.
                    validFrom = null;
                }

                Date validTo = null;
                Calendar calValidTo = Calendar.getInstance();
                try {
                    validTo = simpleDateFormat.parse(Utils.clearExtraTime(lastVaccination.getDateOfVaccination()));
                    if(validTo == null) return CertificateStatus.NOT_VALID;
                    calValidTo.setTime(validTo);
                    calValidTo.add(Calendar.DATE, Integer.parseInt(getVaccineEndDayNotComplete(context, lastVaccination.getMedicinalProduct())));
                    validTo = calValidTo.getTime();
                } catch (Exception e){
                    it.torrilia.evotracker_gps.Utils.gestioneEccezioni(context, e);
                }

                // If either end of the window is missing, the dates can't be compared, so the dose
                // counts as not valid.
                if(validFrom == null || validTo == null) return CertificateStatus.NOT_VALID;

                Date now = Calendar.getInstance().getTime();

                if (validFrom.after(now)){
                    return CertificateStatus.NOT_VALID_YET;
                }

                if (now.after(validTo)){
                    return CertificateStatus.NOT_VALID;
                }

                return CertificateStatus.PARTIALLY_VALID;

            } else if (lastVaccination.getDoseNumber() >= lastVaccination.getTotalSeriesOfDoses()) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                Date validFrom = null;
                Calendar calValidFrom = Calendar.getInstance();
                try {
                    validFrom = simpleDateFormat.parse(Utils.clearExtraTime(lastVaccination.getDateOfVaccination()));
                    if(validFrom == null) return CertificateStatus.NOT_VALID;
                    calValidFrom.setTime(validFrom);
                    // The start offset for a completed series is looked up per product, while the
                    // end below is not.
                    calValidFrom.add(Calendar.DATE, Integer.parseInt(getVaccineStartDayComplete(context, lastVaccination.getMedicinalProduct())));
                    validFrom = calValidFrom.getTime();
                } catch (Exception e){
                    it.torrilia.evotracker_gps.Utils.gestioneEccezioni(context, e);
                    validFrom = null;
                }


                Date validTo = null;
                Calendar calValidTo = Calendar.getInstance();
                try {
                    validTo = simpleDateFormat.parse(Utils.clearExtraTime(lastVaccination.getDateOfVaccination()));
                    if(validTo == null) return CertificateStatus.NOT_VALID;
                    calValidTo.setTime(validTo);
                    // The booster flag selects the VACCINE_END_DAY_BOOSTER_IT or
                    // VACCINE_END_DAY_COMPLETE_IT day count. These rules are not matched per
                    // product, so every vaccine shares the same end.
                    calValidTo.add(Calendar.DATE, lastVaccination.isBooster() ? getVaccineEndDayBoosterUnified(context) : getVaccineEndDayCompleteUnified(context));
                    validTo = calValidTo.getTime();
                } catch (Exception e){
                    it.torrilia.evotracker_gps.Utils.gestioneEccezioni(context, e);
                }

                if(validFrom == null || validTo == null) return CertificateStatus.NOT_VALID;

                Date now = Calendar.getInstance().getTime();

                if (validFrom.after(now)){
                    return CertificateStatus.NOT_VALID_YET;
                }

                if (now.after(validTo)){
                    return CertificateStatus.NOT_VALID;
                }

                return CertificateStatus.VALID;
            } else {
                return CertificateStatus.NOT_VALID;
            }
        } catch (Exception e){
            it.torrilia.evotracker_gps.Utils.gestioneEccezioni(context, e);
            // Unexpected exceptions here give NOT_GREEN_PASS, unlike the NOT_VALID that
            // getCertificateStatus returns for its own errors.
            return CertificateStatus.NOT_GREEN_PASS;
        }
    }

    /**
     * Returns the booster end day count; a missing rule or null value gives 0. A non-numeric value
     * throws NumberFormatException, which the inner catch in checkVaccinations only reports.
     */
    public static int getVaccineEndDayBoosterUnified(Context context){
        for (Rule rule: getValidationRules(context)) {
            if (rule.name != null && rule.name.equals(ValidationRulesEnum.VACCINE_END_DAY_BOOSTER_IT.getValue())){
                return rule.value != null ? Integer.parseInt(rule.value) : 0;
            }
        }
        return 0;
    }

    /**
     * Same lookup for the completed-series end day count, also with 0 when the rule is missing.
     */
    public static int getVaccineEndDayCompleteUnified(Context context){
        for (Rule rule: getValidationRules(context)) {
            if (rule.name != null && rule.name.equals(ValidationRulesEnum.VACCINE_END_DAY_COMPLETE_IT.getValue())){
                return rule.value != null ? Integer.parseInt(rule.value) : 0;
            }
        }
        return 0;
    }

}
