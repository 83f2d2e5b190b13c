/*
 * Stand-in for LG U+'s in-app billing library (com.feelingk.lguiab), which no registry serves: an
 * item's use, which the app's listener only receives.
 */
package com.feelingk.lguiab.vo;

public class UseItemInfo {
}
