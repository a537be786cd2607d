/*
 * Converts the decoder library's vaccination, test and recovery lists into the app's model
 * classes, and trims the time part off date-time strings. Each converter returns null for a null
 * list. Otherwise it returns a new list in the same order, with one model built from each
 * element's constructor.
 */
package it.torrilia.evotracker_gps.greenpass;

import dgca.verifier.app.decoder.model.RecoveryStatement;
import dgca.verifier.app.decoder.model.Test;
import dgca.verifier.app.decoder.model.Vaccination;

import it.torrilia.evotracker_gps.greenpass.types.RecoveryModel;
import it.torrilia.evotracker_gps.greenpass.types.TestModel;
import it.torrilia.evotracker_gps.greenpass.types.VaccinationModel;

import java.util.ArrayList;
import java.util.List;

public class Utils {

    public static List<VaccinationModel> getListOfVaccinations(List<Vaccination> list){
        if(list ==null)
            return null;
        List<VaccinationModel> vaccinations = new ArrayList<>();
        for(Vaccination v : list){
            vaccinations.add(new VaccinationModel(v));
        }

        return vaccinations;
    }

    public static List<TestModel> getListOfTests(List<Test> list){
        if(list ==null)
            return null;
        List<TestModel> tests = new ArrayList<>();
        for(Test t : list){
            tests.add(new TestModel(t));
        }

        return tests;
    }

    public static List<RecoveryModel> getListOfRecoveries(List<RecoveryStatement> list){
        if(list ==null)
            return null;
        List<RecoveryModel> recoveries = new ArrayList<>();
        for(RecoveryStatement r : list){
            recoveries.add(new RecoveryModel(r));
        }

        return recoveries;
    }

    /**
     * Keeps the text before the first "T", so "abcTdef" becomes "abc". Text with no "T" is
     * returned unchanged. A null input makes contains throw; the exception is swallowed and null
     * is returned.
     */
    public static String clearExtraTime(String dateTime){
        try{
            if(dateTime.contains("T"))
                dateTime = dateTime.substring(0, dateTime.indexOf("T"));
        } catch (Exception ignored){
        }
        return dateTime;
    }
}
