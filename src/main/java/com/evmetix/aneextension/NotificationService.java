/*
 * Android service that polls a web endpoint every five seconds for a stored phone number and posts
 * a notification when the reply reports rows. onCreate starts a ServiceWorker thread, which reads
 * the number from the shared preferences that SendFunction writes. It signs each request with an
 * MD5 of the key and the current Unix time, parses the JSON reply and calls
 * displayNotificationMessage. The volatile mSend flag is shared between the service lifecycle and
 * the worker, and onDestroy clears it to end the loop.
 */
package com.evmetix.aneextension;

import air.com.bolan.assistant.R;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class NotificationService extends Service
{
	/** 通知管理器 */
	private NotificationManager notificationMgr;

	/** 消息条数 */
	private int mCount = 0;

	/**
	 * Worker thread running ServiceWorker; a new one is created only when none exists or the
	 * previous loop was told to stop.
	 */
	private Thread mthr;
	/**
	 * Loop flag read by the worker on every pass; it is volatile so the write in onDestroy is seen
	 * by the other thread.
	 */
	private volatile boolean mSend = true;

	// 启动后台轮询线程
	@Override
	public void onCreate()
	{
		super.onCreate();
		notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if (mthr == null || !mSend)
		{
			mSend = true;
			mthr = new Thread(null, new ServiceWorker(), "BackgroundSercie");
			mthr.start();
		}

		// Notifies the AIR side with status code 1, but only once an extension context has been
		// stored in ServiceExtension.
		if (ServiceExtension.extensionContext != null)
			ServiceExtension.extensionContext.dispatchStatusEventAsync("start", "1");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// The worker notices this only after its current sleep and request finish.
		mSend = false;
	}

	// 本Service不支持绑定，始终返回null
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * 点击通知跳转到air首页
	 */
	private Intent makeIntentStack(Context ctx)
	{
		Intent intentHomePage = ctx.getPackageManager()
				.getLaunchIntentForPackage("air.com.bolan.assistant");
		return intentHomePage;
	}

	/** 显示一个普通Notification */
	private void displayNotificationMessage(String message)
	{
		// 消息个数自增1
		mCount++;
		// 指定消息图标为应用程序的图标
		Notification notification = new Notification(R.drawable.icon, message,
				System.currentTimeMillis());

		// 可以是alert、sound、vibrate、lights的任意组合，需要取|的并集，也可以指定为Notification.DEFAULT_ALL
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		// 自定义震动效果
		notification.vibrate = new long[] { 0, 100, 200, 300 };
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		// 绿色 ledARGB，亮300ms，灭1000ms
		notification.ledARGB = Color.GREEN;
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		Intent intent = makeIntentStack(this);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
				0);

		// 发带标签的通知
		notification = Notification.Builder.recoverBuilder(this, notification).setContentTitle("星光学园")
				.setContentText(message).setContentIntent(contentIntent).build();
		// Uses a fixed id, so each new message replaces the previous notification rather than
		// stacking.
		notificationMgr.notify(1000, notification);
	}

	/**
	 * 业务线程类
	 */
	class ServiceWorker implements Runnable
	{
		private String API_KEY = "YOUR_API_KEY";

		@Override
		public void run()
		{
			while (mSend)
			{
				try
				{
					// Sleeps before each poll, so the first request comes five seconds after
					// start; an interrupt is printed and the loop goes on while mSend stays true.
					Thread.sleep(5000);
					SharedPreferences data = getSharedPreferences("HUAXUE_CARD_ANE_DATA",
							Context.MODE_PRIVATE);
					String phone = data.getString("HUAXUE_CARD_ANE_DATA_VALUE", "");
					doReload(phone);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}

		private void doReload(String  Phone)
		{
			// An empty string is the default when SendFunction has stored nothing, so no request
			// is made then.
			if (Phone == null || Phone.length() == 0)
				return;

			HttpURLConnection conn = null;
			InputStreamReader ir = null;
			try
			{
				String s_time = getUnixTimespan();
				// For a time of 100 and key K the signed string is K|100|K, and its MD5 hex
				// becomes s_sign.
				String s_key = API_KEY + "|" + s_time + "|" + API_KEY;
				String s_sign = md5(s_key);
				String path = "https://www.notify-server.example/App/getTabackCon" + "?" + "s_time="
						+ s_time + "&" + "s_sign=" + s_sign;
				path += ("&mobile=" + URLEncoder.encode(Phone, "UTF-8"));
				
				URL url = new URL(path);
				conn = (HttpURLConnection) url.openConnection();
				ir = new InputStreamReader(conn.getInputStream());
				BufferedReader reader = new BufferedReader(ir);
				StringBuffer buffer = new StringBuffer();
				String line = "";
				while ((line = reader.readLine()) != null)
				{
					buffer.append(line);
				}
				
				JSONObject obj = new JSONObject(buffer.toString());
				int rows = obj.getInt("rows");
				// Zero rows shows nothing; a parse failure or missing field is caught below and
				// only printed. A positive count is also recorded in ServiceExtension.NewNotify.
				if (rows > 0)
				{
					ServiceExtension.NewNotify = rows;
					JSONObject itm = obj.getJSONObject("data");
					String name = itm.getString("realname");
					long dateline = itm.getLong("dateline");
					String txt = "您的孩子" + name +"于" + convertTime(dateline) + "打卡";
					displayNotificationMessage(txt);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			} finally
			{
				if (conn != null)
				{
					conn.disconnect();
				}
				if (ir != null)
				{
					try
					{
						ir.close();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		
		private String convertTime(long timespan)
		{
			// dateline is in seconds, so it is scaled to milliseconds and formatted in the
			// device's default time zone.
			return new SimpleDateFormat("MM月dd日 HH:mm").format(new Date(timespan * 1000));
		}
		
		public String md5(String string)
		{
			byte[] hash;

			try
			{
				hash = MessageDigest.getInstance("MD5").digest(
						string.getBytes("UTF-8"));
			} catch (NoSuchAlgorithmException e)
			{
				throw new RuntimeException("Huh, MD5 should be supported?", e);
			} catch (UnsupportedEncodingException e)
			{
				throw new RuntimeException("Huh, UTF-8 should be supported?", e);
			}

			StringBuilder hex = new StringBuilder(hash.length * 2);
			for (byte b : hash)
			{
				// Pads single-digit bytes, so 0x0A yields 0a and the digest is always 32 hex
				// characters.
				if ((b & 0xFF) < 0x10)
					hex.append("0");
				hex.append(Integer.toHexString(b & 0xFF));
			}

			return hex.toString();
		}

		/**
		 * 获取UNIX时间戳
		 */
		public String getUnixTimespan()
		{
			long now = System.currentTimeMillis() / 1000;
			return Long.toString(now);
		}
	}
}
