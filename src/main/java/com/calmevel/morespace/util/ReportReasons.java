package com.calmevel.morespace.util;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.hub.R;

/**
 * Maps the report reasons shown to the user to the reason codes sent to the server.
 */
public class ReportReasons {

    public static final String PORNO = "porno";
    public static final String AD = "ad";
    public static final String FRAUD = "fraud";
    public static final String OTHER = "other";

    /**
     * The code of a localized reason label; any label not in the list counts as "other".
     */
    public static String getReasonCode(String label) {
        if (label != null) {
            if (label.equals(MainApplication.getInstance().getString(R.string.porno))) {
                return PORNO;
            }
            if (label.equals(MainApplication.getInstance().getString(R.string.ad))) {
                return AD;
            }
            if (label.equals(MainApplication.getInstance().getString(R.string.fraud))) {
                return FRAUD;
            }
        }
        return OTHER;
    }
}
