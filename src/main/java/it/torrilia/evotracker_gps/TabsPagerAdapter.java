/*
 * Supplies the tab fragments for a device detail pager, choosing the tabs from the device type id
 * given at construction. getCount and getItem switch on the same id and have to agree. Each count
 * equals the number of positions at which getItem returns a fragment, because the pager only asks
 * for positions below the count.
 */
package it.torrilia.evotracker_gps;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class TabsPagerAdapter extends FragmentPagerAdapter {
    /**
     * Device type id read by both switches; it decides how many tabs exist and which fragment each
     * one shows.
     */
    int ID_Dispositivo;

    public TabsPagerAdapter(FragmentManager fm, int ID_Dispositivo) {
        super(fm);
        this.ID_Dispositivo = ID_Dispositivo;
    }

    /**
     * Every known id shows Tab1 at position 0, and the layouts differ in the later positions.
     * Example: id 13 at index 2 gives Tab4, while id 17 at index 2 gives Tab5. Unknown ids and
     * indices past the layout return null.
     */
    @Override
    public Fragment getItem(int index) {
        switch (this.ID_Dispositivo) {
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
                if (index == 0) {
                    return new DispositiviDettagliTab1();
                }
                if (index != 1) {
                    return null;
                }
                return new DispositiviDettagliTab2();
            case 8:
                if (index != 0) {
                    return null;
                }
                return new DispositiviDettagliTab1();
            case 9:
            case 10:
            case 12:
                if (index == 0) {
                    return new DispositiviDettagliTab1();
                }
                if (index == 1) {
                    return new DispositiviDettagliTab2();
                }
                if (index != 2) {
                    return null;
                }
                return new DispositiviDettagliTab3();
            case 13:
                if (index == 0) {
                    return new DispositiviDettagliTab1();
                }
                if (index == 1) {
                    return new DispositiviDettagliTab2();
                }
                if (index != 2) {
                    return null;
                }
                return new DispositiviDettagliTab4();
            case 15:
                if (index != 0) {
                    return null;
                }
                return new DispositiviDettagliTab1();
            case 16:
                if (index == 0) {
                    return new DispositiviDettagliTab1();
                }
                if (index != 1) {
                    return null;
                }
                return new DispositiviDettagliTab5();
            case 17:
            case 18:
                if (index == 0) {
                    return new DispositiviDettagliTab1();
                }
                if (index == 1) {
                    return new DispositiviDettagliTab2();
                }
                if (index != 2) {
                    return null;
                }
                return new DispositiviDettagliTab5();
            default:
                return null;
        }
    }

    /**
     * Ids 8 and 15 show only the first tab. Unknown ids return 0, so the pager shows no tabs and
     * never calls getItem for them.
     */
    @Override
    public int getCount() {
        switch (this.ID_Dispositivo) {
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
                return 2;
            case 8:
                return 1;
            case 9:
            case 10:
            case 12:
            case 13:
                return 3;
            case 15:
                return 1;
            case 16:
                return 2;
            case 17:
            case 18:
                return 3;
            default:
                return 0;
        }
    }
}
