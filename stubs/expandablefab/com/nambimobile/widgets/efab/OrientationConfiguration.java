// Stand-in for expandable-fab's layout configuration (a widget library not served here), written from the app's calls.
package com.nambimobile.widgets.efab;

import java.util.ArrayList;
import java.util.List;

/** The options an ExpandableFabLayout shows when expanded; one removed from the list is no longer shown. */
public class OrientationConfiguration {

    private final List<FabOption> fabOptions = new ArrayList<>();

    public List<FabOption> getFabOptions() {
        return fabOptions;
    }
}
