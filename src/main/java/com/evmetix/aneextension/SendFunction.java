/*
 * Stores the first ActionScript argument in a static field and in the shared preferences the
 * notification worker polls. A missing or unreadable argument falls back to "none".
 */
package com.evmetix.aneextension;

import android.app.Activity;
import android.content.SharedPreferences;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class SendFunction implements FREFunction
{
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		String Msg = "none";
		try
		{
			Msg = args[0].getAsString();
		} catch (Exception e1)
		{
		}
		ServiceExtension.Msg = Msg;
		SharedPreferences data = context.getActivity().getApplicationContext()
				.getSharedPreferences("HUAXUE_CARD_ANE_DATA", Activity.MODE_PRIVATE);
		SharedPreferences.Editor ed = data.edit();
		ed.putString("HUAXUE_CARD_ANE_DATA_VALUE", Msg);
		// commit writes synchronously, so the worker's next poll reads the new value.
		ed.commit();
		return null;
	}
}
