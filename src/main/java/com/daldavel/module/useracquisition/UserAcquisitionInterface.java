/*
 * Declares the callback through which requestUAData reports a UAResult and, only when result_code
 * is 0, a UAData.
 */
package com.daldavel.module.useracquisition;

public class UserAcquisitionInterface {
	
	public interface OnRequestUADataListener {		
		void onRequestUADataListener(final UAResult result, UAData uaData);		
	} 
}
