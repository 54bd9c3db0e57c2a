/*
 * Decides from Build.MODEL whether the phone counts as unsupported. It runs two passes of
 * substring checks: first against a list of model strings, then against shorter family prefixes.
 */
package com.cyvirel.bluetooth.device;

import android.os.Build;

public class ModelChecker {
    private static String[] unsupportedModels = new String[]{"SM-G9208", "SM-G9209", "SM-G9200", "SM-G9250", "SM-G9280",
            "SM-G920X", "SM-G925X", "SM-G928X", "SM-N9006", "SM-N9008V", "SM-N9008S", "SM-N7506V", "SM-N900X",
            "SM-N750X", "SM-N9100", "SM-N9150", "SM-N9200", "SM-N910X", "SM-N915X", "SM-N920X", "SM-G9300",
            "SM-G9308", "SM-G9350", "SM-A8000", "SM-A7000", "SM-A5000", "SM-A800X", "SM-A700X", "SM-A500X",
            "HUAWEI P8max", "QUANTUM_500_LTE"};

    /**
     * Returns true as soon as the first pass finds a match; otherwise the prefix pass decides.
     */
    public static boolean isUnsupportedDevice() {
        String model = Build.MODEL;
        boolean flag = false;
        for(int i = 0; i < unsupportedModels.length; i ++) {
            // Uses a substring test rather than equality, so any model string that contains a
            // listed entry matches. The loop does not stop early, but a later miss never resets
            // flag.
            if(model.indexOf(unsupportedModels[i]) != -1) {
                flag = true;
            }
        }

        if(flag) {
            return flag;
        }

        // A model containing any of these prefixes counts as unsupported. For example, "SM-G9250"
        // contains "SM-G92" and returns true, while a model with none of them returns false.
        if (model.indexOf("SM-G94") == -1 && model.indexOf("SM-G93") == -1 && model.indexOf("SM-G92") == -1
                && model.indexOf("SM-N90") == -1 && model.indexOf("SM-G89") == -1 && model.indexOf("SM-N75") == -1
                && model.indexOf("SM-N91") == -1 && model.indexOf("SM-N92") == -1 && model.indexOf("SM-A91") == -1
                && model.indexOf("SM-A90") == -1 && model.indexOf("SM-A80") == -1 && model.indexOf("SM-A70") == -1
                && model.indexOf("SM-A50") == -1){
            flag= false;
        }else {
            flag = true;
        }
        return flag;
    }
}
