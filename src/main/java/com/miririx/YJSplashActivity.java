/*
 * Shows a white splash screen and, when the base class calls onSplashStop, loads
 * config.properties, starts the activity class named by its AfterSplashActivity key, and closes
 * itself.
 */
package com.miririx;

import android.content.Intent;

import com.snowfish.cn.ganga.helper.SFOnlineSplashActivity;

/**
 * 闪屏界面	- 当前类继承com.snowfish.cn.ganga.helper.SFOnlineSplashActivity，
 * 				-SDK用getBackgroundColor传入闪屏的背景颜色
 * 				-SDK会在onSplashStop中通知闪屏已经结束，可以跳转到游戏界面。
 */
public class YJSplashActivity  extends SFOnlineSplashActivity {
	
	@Override
    public int getBackgroundColor() {
        return 0xffffffff; //白色
    }
 
    @Override
    public void onSplashStop() {
    	NKLog.MiriRix.d("闪屏SplashActivity");
        // 闪屏结束后跳转到配置项 AfterSplashActivity 指定的界面
    	NKConfig config=NKConfig.getInstatnce();
    	
		// The properties must be loaded before getConfigValue can return the AfterSplashActivity
		// entry used below.
		config.init(this, "config.properties");
		
		Class<?> cls = null;
		try {
			cls = Class.forName(config.getConfigValue("AfterSplashActivity"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		// finish runs after startActivity so the next screen is already requested before the
		// splash is destroyed, and Back will not return to the splash.
		startActivity(new Intent(this, cls));

		finish();
		
    }
}
