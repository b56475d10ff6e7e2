/*
 * Home-screen widget provider that shows balance details for a number stored per widget instance.
 * onUpdate reads LocalFile and, for each widget of this provider that has a WidBalMsisdn entry,
 * calls updateWidget. updateWidget posts a GetSummary request built from stored keys and hands the
 * JSON reply or the error to MyWidgetIntentReceiver. The static builders create broadcast
 * PendingIntents for the widget's buttons, keyed by widget id, and openApp starts MainActivity
 * after recording the recharge number. The getters and setters only hold values on the instance.
 */
package com.app.cellc;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyWidget extends AppWidgetProvider {
	public static final String WIDGET_REFRESH = "WIDGETREFRESH";
	public static final String WIDGET_RECHARGE = "WIDGETRECHARGE";
	String nameKeyStr = null;
	String className = "MyWidget";
	String appKeyStr = null;

	/** --------------- GET-SET -------------- **/
	Context context = null;

	Context localContext = null;
	public Intent getIntent() {
		return intent;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	Intent intent = null;

	public Context getLocalContext() {
		return localContext;
	}

	public void setLocalContext(Context localContext) {
		this.localContext = localContext;
	}

	public String getAppKeyStr() {
		return appKeyStr;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setAppKeyStr(String appKeyStr) {
		this.appKeyStr = appKeyStr;
	}

	public String getNameKeyStr() {
		return nameKeyStr;
	}

	public void setNameKeyStr(String nameKeyStr) {
		this.nameKeyStr = nameKeyStr;
	}

	/** -------------- GET-SET ENDS HERE ------------------ **/

	@SuppressLint("InflateParams")
	@Override
	// This method is used to update the widgets.
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		Log.v("appWidgetIds", "Inside onUpdate");
		SharedPreferences getPrefs = context.getSharedPreferences("LocalFile", Context.MODE_PRIVATE);
		if (getPrefs != null) {
			// appKeyStr is replaced only when a stored appkey exists, so an earlier value survives
			// a missing key.
			if (getPrefs.getString("appkey", null) != null) {
				appKeyStr = getPrefs.getString("appkey", null);
			}
		}

		// The ids passed in are replaced by all ids bound to this provider, so every placed widget
		// is refreshed, not only the ones the system named.
		appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(
				context, MyWidget.class));
		for (int appWidgetId : appWidgetIds) {
			if (getPrefs != null) {
				// Widgets with no stored number are skipped. For widget 42, the keys read are
				// WidBalMsisdn42 and WidMsisdnName42.
				if (getPrefs.getString("WidBalMsisdn" + appWidgetId, null) != null) {
					String msisdnStr = getPrefs.getString("WidBalMsisdn"+ appWidgetId, null);
					String nameStr = getPrefs
							.getString("WidMsisdnName" + appWidgetId, null);
					updateWidget(msisdnStr, context, appWidgetId, nameStr);
				}
			}
		}
	}

	public void openApp(String recMsisdn, Context context) {
		SharedPreferences getPrefs = context.getSharedPreferences("LocalFile",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = getPrefs.edit();
		editor.putString("appOpenSource", "widget_recharge_btn");
		editor.putString("widgetRechargeMSISDN", recMsisdn);
		// commit writes synchronously, so both values are stored before MainActivity is started.
		editor.commit();
		Intent dialogIntent = new Intent(context.getApplicationContext(),
				MainActivity.class);
		// The context here need not be an Activity, and starting an activity from a non-activity
		// context requires NEW_TASK.
		dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(dialogIntent);
	}

	/**
	 * this method will build an pending intent for recharge button
	 * **/
	public static PendingIntent buildRechargeButtonPendingIntent(
			Context context, int id, String sMsisdn) {
		Log.d("widgetRecharg", "2");
		Log.v("buildndngIntent123", "Check2.." + context);
		Log.v("buildndngIntent122", "Check3.." + sMsisdn);
		Log.d("widgteRcarge build 11nt", "ccc " + id);

		Intent intent = new Intent();
		// App's Intent
		intent.setAction(MyWidget.WIDGET_RECHARGE);
		// setPackage limits delivery to this app's own receivers.
		intent.setPackage(context.getPackageName());
		intent.putExtra("selMsisdn", sMsisdn);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// The widget id is the request code, so each widget gets its own PendingIntent.
		// FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same id and action,
		// so the latest number is sent.
		return PendingIntent.getBroadcast(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static PendingIntent buildButtonPendingIntent(Context context,String sMsisdn, String nameStr, int appWidgetId) {
		Log.v("InsideButton Intent", "Inside buildButtonPendingIntent");
		Log.v("buildndngIntent123", "Check2.." + context);
		Log.v("buildndngIntent122", "Check3.." + sMsisdn);

		Intent intent = new Intent();
		// App's Intent
		intent.setAction("changeProgressBar");
		intent.setPackage(context.getPackageName());
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra("selMsisdn", sMsisdn);
		intent.putExtra("selMsisdnName", nameStr);
		// Uses the same id-as-request-code scheme as the recharge intent; the different action
		// keeps the two PendingIntents of one widget apart.
		return PendingIntent.getBroadcast(context, appWidgetId, intent,PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static void pushWidgetUpdate(Context context, int appWidgetId,
			RemoteViews remoteViews) {
		Log.v("pushWidgetUpdate", String.valueOf(appWidgetId));
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		// Replaces the whole widget view for this one id with remoteViews.
		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	}

	public static void updateWidget(final String msisdnStr,
			final Context context, final int appWidgetId, final String nameStr) {
		Log.v("Dana", "Check5..." + appWidgetId + "msisdn=" + msisdnStr);
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.main);
		SharedPreferences getPrefs = context.getSharedPreferences("LocalFile",
				Context.MODE_PRIVATE);
		// Each stored value is null when missing, and nulls are put into the request map as they
		// are.
		String appKey = (getPrefs != null && getPrefs.getString("appkey", null) != null) ? getPrefs
				.getString("appkey", null) : null;
		String mnameKey = (getPrefs != null && getPrefs.getString("namekey",
				null) != null) ? getPrefs.getString("namekey", null) : null;
		final String subscriberId = (getPrefs != null && getPrefs.getString(
				"subscriberId", null) != null) ? getPrefs.getString("subscriberId",
				null) : null;
		String url = WidgetConstant.balanceRestURL;
		Map<String, String> params = new HashMap<String, String>();
		params.put("activity", "GetSummary");
		params.put("appKey", appKey);
		params.put("MSISDN", mnameKey);
		params.put("linkedNumber", msisdnStr);
		params.put("subscriber_id", subscriberId);

		// A new queue is made for each call and is stopped in either callback once its single
		// request finishes.
		final RequestQueue queue = Volley.newRequestQueue(context);
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				JsonObjectRequest.Method.POST, url, new JSONObject(params),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						queue.stop();
						Log.v("Dana", "Response => " + response.toString());
						MyWidgetIntentReceiver receiver = new MyWidgetIntentReceiver();
						receiver.parseJsonFeed(response, context,
								msisdnStr, appWidgetId, nameStr);

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						queue.stop();
						Log.v("WidgetExample", "Error => " + error.toString());
						Log.v("error", "error");
						MyWidgetIntentReceiver receiver = new MyWidgetIntentReceiver();
						receiver.internetConnectionErrorOnUPD(context,
								appWidgetId, msisdnStr, nameStr);
					}
				});
		// Allows a 50 000 ms timeout (5000 * 10) with no retries; the backoff multiplier of 1.0
		// has no effect when there are zero retries.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(5000 * 10, 0, 1.0f));
		queue.add(jsObjRequest);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class dispatches widget broadcasts such as updates to onUpdate; this override
		// only adds a log of the action.
		super.onReceive(context, intent);
		Log.d("IntentReceived", intent.getAction());
	}

}
