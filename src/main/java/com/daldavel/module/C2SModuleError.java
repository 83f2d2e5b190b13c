package com.daldavel.module;

/**
 * Module error interface which have error type and message.
 */
public class C2SModuleError {
	
	
	 /**
     * Error status code.
     */
	public enum Code {
        /**
         * The numeric values cross the JNI boundary through getValue, so native code depends on
         * them and they must not be renumbered.
         */
        Success(0),

        Fail(-1),

        InvalidArg(-2),

        FailOperation(-3),

        CancelOperation(-4),

        FailInitialization(-5),

        NotSupported(-6),

        OperationPending(-29),

        PermissionDenied(-99),

        NeedLogin(-200),

        NeedGeustLogin(-202),

        NeedRestore(-300),

        NetworkError(-301),

        ServerResponseFail(-302),

        PurchaseStateUnavilable(-303),

        PurchaseTransactionError(-304),

        NeedInitialize(-305),

        RestoreNotOwnedItem(-306),

        InvalidJsonFormat(-4000),

        FailConvertToJsonFormat(-4001),

        FailCanMakePayments(-5000),

        Broken(-8001),

        MemoryExceed(-8002),

        Unknown(-1444445);

        private int value;

		
        private Code(int inValue) {
            value = inValue;
        }

		
        public int getValue() {
            return this.value;
        }
    }

	 private String _message;

	 private Code _code;

	 private String _msgDescription;

	 
	 /**
     * Constructor method of C2SModuleError class.
     */
    public C2SModuleError() {
        this.setError("", Code.Success);
    }

    
    /**
     * Constructor method of C2SModuleError class which having message and code.
     *
     * @param msg
     *            The message for error.
     * @param code
     *            The code for error.
     */
    public C2SModuleError(String msg, Code code) {
        this.setError(msg, code);
    }

    
    /**
     * Get the code of this error.
     *
     * @return int value of C2SModuleError.Code about current error.
     */
    public int getCodeToInteger() {
    	return this._code.getValue();
    }

    
    /**
     * Get the code of this error.
     *
     * @return C2SModuleError.Code about current error.
     */
    public Code getCode() {
        return this._code;
    }

    
    /**
     * get the message of this error.
     *
     * @return message string about current error.
     */
    public String getMessage() {
        return this._message;
    }


    /**
     * Set the error with message and code.
     *
     * @param msg
     *            The message for error.
     * @param code
     *            The code for error.
     */
    public void setError(String msg, Code code) {
        this._message = msg;
        this._code = code;
    }

    
    /**
     * Attaches the library's longer description of this error.
     *
     * @param msgDescription
     *            The description.
     */
    public void setMsgDescription(String msgDescription) {
        this._msgDescription = msgDescription;
    }


    @Override
    public String toString() {
    	// Prints as "message : Code", for example " : Success" for the default error.
    	return this._message + " : " + this._code;
    }
}
