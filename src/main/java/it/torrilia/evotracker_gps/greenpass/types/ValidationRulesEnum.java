package it.torrilia.evotracker_gps.greenpass.types;

/**
 * Names of the rules in the verification settings downloaded by NetworkUtils; getValue() is the
 * name as it appears in the settings list.
 */
public enum ValidationRulesEnum {

    RECOVERY_CERT_START_DAY("recovery_cert_start_day"),
    RECOVERY_CERT_END_DAY("recovery_cert_end_day"),
    RECOVERY_CERT_END_DAY_IT("recovery_cert_end_day_IT"),
    MOLECULAR_TEST_START_HOUR("molecular_test_start_hours"),
    MOLECULAR_TEST_END_HOUR("molecular_test_end_hours"),
    RAPID_TEST_START_HOUR("rapid_test_start_hours"),
    RAPID_TEST_END_HOUR("rapid_test_end_hours"),
    VACCINE_START_DAY_NOT_COMPLETE("vaccine_start_day_not_complete"),
    VACCINE_END_DAY_NOT_COMPLETE("vaccine_end_day_not_complete"),
    VACCINE_START_DAY_COMPLETE("vaccine_start_day_complete"),
    VACCINE_END_DAY_COMPLETE("vaccine_end_day_complete"),
    VACCINE_END_DAY_COMPLETE_IT("vaccine_end_day_complete_IT"),
    VACCINE_END_DAY_BOOSTER_IT("vaccine_end_day_booster_IT");

    private final String value;

    private ValidationRulesEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
