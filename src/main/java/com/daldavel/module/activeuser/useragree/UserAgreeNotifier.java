/*
 * Callback contract through which the terms screen reports its single integer result.
 */
package com.daldavel.module.activeuser.useragree;

/**
 * Receives the result of the terms screen: 0 once the user has agreed to, or closed, the terms.
 */
public interface UserAgreeNotifier {
	void onUserAgreeResult(int result);
}
