/*
 * Application subclass whose only startup work is creating the MyLog instance from this
 * application context.
 */
package com.spark.tian.golfwatch.application;

import android.app.Application;

import com.spark.tian.golfwatch.log.MyLog;

/**
 * 设置application，初始化日志输出
 */
public class MyApplication extends Application{

	@Override
	public void onCreate() {
		super.onCreate();
		//日志输出类的初始化
		MyLog.getInstance(this);
	}
	
	
	
}
