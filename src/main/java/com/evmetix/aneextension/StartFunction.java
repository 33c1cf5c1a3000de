/*
 * Starts or stops the background notification service according to a boolean ActionScript
 * argument, and starts it when the argument cannot be read. A start request is skipped if the
 * service already appears among the running services. In both cases it fires a start status event
 * with code 2 and returns started or stoped as a string.
 */
package com.evmetix.aneextension;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.List;

public class StartFunction implements FREFunction
{
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		Context ctx = context.getActivity().getApplicationContext();
		boolean res = true;
		try
		{
			res = args[0].getAsBool();
		} catch (Exception e1)
		{
		}

		if(res)
		{
			if (!isServiceRunning(ctx, "com.evmetix.aneextension.NotificationService"))
				context.getActivity().startService(new Intent(ctx, NotificationService.class));
		}else
		{
			context.getActivity().stopService(new Intent(ctx, NotificationService.class));
		}
		
		context.dispatchStatusEventAsync("start", "2");

		FREObject ret = null;
		try {
			if (res)
				ret = FREObject.newObject("started");
			else
				ret = FREObject.newObject("stoped");
		} catch (Exception e) {
		}
		return ret;
	}
	
	public boolean isServiceRunning(Context mContext,String className) { 
		boolean isRunning = false; 
		ActivityManager activityManager = (ActivityManager) mContext.getSystemService( 
				Context.ACTIVITY_SERVICE); 
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager 
				.getRunningServices(30); 
		
		// An empty list means nothing is running, so it returns false.
		if (!(serviceList.size() > 0)) { 
			return false; 
		} 
		
		for (int i = 0; i < serviceList.size(); i++) { 
			if (serviceList.get(i).service.getClassName().equals(className) == true) { 
				isRunning = true; 
				break; 
			} 
		} 
		return isRunning; 
	} 

}
