/*
 * Debug logger that forwards to Log.d only after setLogged(true); until then, messages are
 * dropped.
 */
package com.daldavel.module.otacertification;

import android.util.Log;

public class OTALogger {	
	private boolean m_bShow = false;
	
	public void d(final String tag, final String msg) {
		if(m_bShow == true) {
			Log.d(tag, msg);
		}
	}
	
	public void setLogged(boolean m_bLog) {
		this.m_bShow = m_bLog;
	}
}
