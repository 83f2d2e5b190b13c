package com.daldavel.module.hiveiap;

/**
 * HiveIAPException is thrown when something goes wrong with HiveIAP.
 * It will be packaged the HiveIAPResult as well, so that you can get
 * additional information as to what went wrong. All the methods include in
 * the HiveIAPException class. HiveIAPException should have Not-Null HiveIAPResult
 */
public class HiveIAPException extends Exception {
    HiveIAPResult mResult;

    /**
     * e.toString() becomes the result message, so e must not be null here.
     */
    public HiveIAPException(int response, Exception e) {
        this(new HiveIAPResult(response, e.toString()), e);
    }

    public HiveIAPException(int response, String message) {
        this(new HiveIAPResult(response, message));
    }

    public HiveIAPException(int response, String message, Exception e) {
        this(new HiveIAPResult(response, message), e);
    }

    public HiveIAPException(HiveIAPResult r) {
        this(r, null);
    }

    /**
     * Every constructor ends here. The result's message becomes the exception message, so r must
     * not be null.
     */
    public HiveIAPException(HiveIAPResult r, Exception cause) {
        super(r.getResultMsg(), cause);
        mResult = r;
    }

    public HiveIAPResult getHiveIAPResult() {
        return mResult;
    }
}
