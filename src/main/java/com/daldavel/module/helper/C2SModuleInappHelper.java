/*
 * Keeps the store target read from the module argument, lets a caller override it, and turns an
 * unset target into a written error instead of a number.
 */
package com.daldavel.module.helper;

import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleError;

/**
 * Reads the in-app purchase settings of the "Inapp" argument: "inappTarget", the store's number
 * (2 T store, 4 LG U+, 5 third-party billing, 10 Amazon, 99 store selection, ...).
 */
public class C2SModuleInappHelper {
    /**
     * Read once at construction; zero or a negative value counts as no store chosen.
     */
    private int target;

    public C2SModuleInappHelper(C2SModuleArgument arg) {
        target = arg.getInteger("inappTarget");
    }

    /** The target, or -1 with the reason written into error when the argument names none. */
    public int getTarget(C2SModuleError error) {
        // Negative values are refused as well, so a target set to -1 through setInappTarget also
        // reports the error.
        if (target <= 0) {
            error.setError("inapp target is empty", C2SModuleError.Code.InvalidArg);
            return -1;
        }
        return target;
    }

    public void setInappTarget(int target) {
        this.target = target;
    }

    /**
     * The store libraries keep their unfinished purchases and restores themselves and hand them
     * on at StoreStart, so no restore data waits here.
     */
    public boolean isExistRestoreData() {
        return false;
    }
}
