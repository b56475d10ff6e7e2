/*
 * Drives a home-screen balance widget. It receives broadcasts, shows a loading state, posts a
 * summary request with Volley, and renders the returned minutes, data, SMS and airtime or bill
 * figures into RemoteViews pushed through MyWidget.pushWidgetUpdate. onReceive copies the selected
 * number, name and widget id from the intent extras, and the stored keys from the "LocalFile"
 * preferences, into instance fields. The asynchronous callbacks, parseJsonFeed and
 * internetConnectionError, later read those same fields, so they must be set before the request is
 * sent. The "changeProgressBar" action also tracks elapsed seconds in that preferences file, and
 * the recharge action hands off to MyWidget.openApp.
 */
package com.app.cellc;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance carries the state of the broadcast it last handled, and its render methods read
 * that state after onReceive has returned.
 */
public class MyWidgetIntentReceiver extends BroadcastReceiver{
	
	/**
	 * Stored by onReceive so the Volley callbacks, which fire after onReceive returns, can still
	 * build RemoteViews and pending intents with it.
	 */
	Context localContext=null;
	private static final String SHOW_DIALOG_ACTION   = null;
	/**
	 * nameKeyStr, appKeyStr and subscriberId are filled from the "namekey", "appkey" and
	 * "subscriberId" preferences; the request is sent only when the first two are non-null.
	 */
	String nameKeyStr=null;
	String appKeyStr=null;
	String subscriberId=null;
	public static final String WIDGET_REFRESH = "WIDGETREFRESH";
	/**
	 * Action of the recharge broadcast; register filters for it and onReceive answers it by
	 * opening the app for selNumber.
	 */
	public static final String WIDGET_RECHARGE = "WIDGETRECHARGE";
	/**
	 * Raw "refreshIntval" preference; onReceive parses it into a local seconds count, not into
	 * refreshIntVal.
	 */
	String refreshStringval=null;
	/**
	 * The selected number and display name from the last intent extras; the name is cut to 15
	 * characters plus "..." before it is stored.
	 */
	String selNumber=null;
	String selName=null;
	int difference=0;
	String dialogText=null;
	// Set once register has put the widget's receivers on the application context, where they stay
	// for the life of the process.
	static boolean registered=false;
	
	/**
	 * Plain accessors over the per-instance fields; nothing in this class calls the setters, while
	 * the render methods read the fields through getWidgetId and getLocalContext.
	 */
	public String getSelNumber() {
		return selNumber;
	}
	public void setSelNumber(String selNumber) {
		this.selNumber = selNumber;
	}
	public String getSelName() {
		return selName;
	}
	public void setSelName(String selName) {
		this.selName = selName;
	}
	int refreshIntVal=0;
	public int getRefreshIntVal() {
		return refreshIntVal;
	}
	public void setRefreshIntVal(int refreshIntVal) {
		this.refreshIntVal = refreshIntVal;
	}
	public String getRefreshStringval() {
		return refreshStringval;
	}
	public void setRefreshStringval(String refreshStringval) {
		this.refreshStringval = refreshStringval;
	}
	
	public String getsubscriberId() {
		return subscriberId;
	}
	public void setsubscriberId(String subscriberId) {
		this.subscriberId = subscriberId;
	}
	public String getNameKeyStr() {
		return nameKeyStr;
	}
	public void setNameKeyStr(String nameKeyStr) {
		this.nameKeyStr = nameKeyStr;
	}

	public Context getLocalContext() {
		return localContext;
	}
	public void setLocalContext(Context localContext) {
		this.localContext = localContext;
	}
	/**
	 * Every push targets this value except those in the public parseJsonFeed and
	 * internetConnectionErrorOnUPD, which take an explicit id.
	 */
	int widgetId=0;
	public int getWidgetId() {
		return widgetId;
	}
	public void setWidgetId(int widgetId) {
		this.widgetId = widgetId;
	}
	public String getAppKeyStr() {
		return appKeyStr;
	}
	public void setAppKeyStr(String appKeyStr) {
		this.appKeyStr = appKeyStr;
	}
	
	/**
	 * Registers the receivers for "changeProgressBar" and WIDGETRECHARGE on the given application
	 * context, once per process; only this app may send to them.
	 */
	static void register(Context context) {
		// The static flag keeps repeated calls from stacking duplicate registrations, each of
		// which would receive every matching broadcast.
		if (!registered) {
			// Two separate instances, so the update and recharge receivers each keep their own
			// field state.
			BroadcastReceiver receiverWidgetUpdate = new MyWidgetIntentReceiver();
			BroadcastReceiver receiverWidgetRecharge = new MyWidgetIntentReceiver();
			IntentFilter filterWUpdate = new IntentFilter("changeProgressBar");
			// The third argument is the permission a sender must hold; the null handler makes
			// onReceive run on the main thread.
			context.registerReceiver(receiverWidgetUpdate, filterWUpdate, Manifest.permission.BROADCAST, null);
			IntentFilter filterWRecharge = new IntentFilter(WIDGET_RECHARGE);
			context.registerReceiver(receiverWidgetRecharge, filterWRecharge, Manifest.permission.BROADCAST, null);
			// Set only after both calls return, so an exception from registerReceiver leaves the
			// flag false.
			registered = true;
		}
	}

	@Override
 	public void onReceive(final Context context, Intent intent) {
	
		Log.v("MyWidgetIntentreceiver", "++++++++++++++ On Receive ++++++++++++++");
			if (intent != null) {
			
				Bundle extras = intent.getExtras();
				   if (extras != null) {
					   // Extras are read for every action, so the recharge branch below also sees
					   // the number carried by this intent.
					   String selMsisdn=extras.getString("selMsisdn");
					   String selMsisdnName=extras.getString("selMsisdnName");
						if(selMsisdnName!=null){
				            // Example: a 20-character name keeps its first 15 characters and ends
				            // up 18 characters long with the ellipsis.
				            if(selMsisdnName.length()>15){
				            	selMsisdnName=selMsisdnName.substring(0, 15)+"...";
				            }
			            }
					   
					   selNumber=selMsisdn;
					   selName=selMsisdnName;
						// Bundle.getInt yields 0 when the widget id extra is absent.
						widgetId=extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
				   }
			
		}
		
		
		// seconds since the start of the current half-day (Calendar.HOUR runs 0-11)
		Calendar now = Calendar.getInstance();
		 int seconds = now.get(Calendar.SECOND);
		 int minutes = now.get(Calendar.MINUTE);
		 int hours = now.get(Calendar.HOUR);
		 // Example: 3:25:40 (AM or PM) gives 40 + 25*60 + 3*3600 = 12340; values run from 0 to
		 // 43199.
		 int currentDateInSeconds = seconds + minutes*60 + hours*3600;
		 SharedPreferences prefs=context.getSharedPreferences("LocalFile",context.MODE_PRIVATE);
		 
		// The four keys are read only when "namekey" exists; otherwise the fields keep earlier
		// values, which are null on a new instance.
		if(prefs!=null && prefs.getString("namekey", null)!=null){
			nameKeyStr=prefs.getString("namekey", null);
			appKeyStr=prefs.getString("appkey", null); 
			refreshStringval=prefs.getString("refreshIntval", null);
			subscriberId=prefs.getString("subscriberId", null); 
		}
		int refreshIntValue=0;
		// A missing or non-numeric value makes parseInt throw; the exception is dropped and the
		// interval stays 0.
		try {
			refreshIntValue=Integer.parseInt(refreshStringval);
		}catch(Exception ex){
		}
	 
		// Only this action runs the timing, the loading view and the request; it declares a local
		// difference that hides the field of the same name.
		if(intent!=null && intent.getAction()!=null && intent.getAction().equals("changeProgressBar")){
			 int difference=0;
			 // value stored as "secondsValue" when the stored start time is reset
			 int resetSeconds=0;
				// A stored 0 means no start time yet, so the current half-day seconds become the
				// start.
				if(prefs!=null && prefs.getInt("secondsValue", 0)==0){
				  
				 SharedPreferences localFile=context.getSharedPreferences("LocalFile",context.MODE_PRIVATE);
				 Editor e1=localFile.edit();
				 e1.putInt("secondsValue", currentDateInSeconds);
				 e1.commit();
					 
				}else if(prefs!=null && prefs.getInt("secondsValue", 0)!=0){
					 
					 
					 // now is reused, so currentSeconds1 equals currentDateInSeconds; the elapsed
					 // time is also saved under "difference".
					 int currentSeconds=prefs.getInt("secondsValue", 0);
					 int seconds1 = now.get(Calendar.SECOND);
					 int minutes1 = now.get(Calendar.MINUTE);
					 int hours1 = now.get(Calendar.HOUR);
					 int currentSeconds1 = seconds1 + minutes1*60 + hours1*3600;
					 int diffSeconds=currentSeconds1-currentSeconds; 
					 SharedPreferences localFile=context.getSharedPreferences("LocalFile",context.MODE_PRIVATE);
					 Editor e1=localFile.edit();
					 e1.putInt("difference", diffSeconds);
					 e1.commit();
					 difference=diffSeconds;
					 resetSeconds=currentSeconds1;
					 
				}
			// A negative value means the clock passed noon or midnight since the start. Example:
			// start 43190 (11:59:50) and now 10 give -43180, so the start moves to 10 and the
			// elapsed time counts as 0.
			if(difference<0){
				   SharedPreferences localFile=context.getSharedPreferences("LocalFile",context.MODE_PRIVATE);
				 Editor e1=localFile.edit();
				 e1.putInt("secondsValue", resetSeconds);
				 e1.commit();
				 difference=0;
			}		
			// Once the interval has passed, the start time moves to now. resetSeconds holds the current
			// seconds only when a start time already existed; on the first call it is still 0.
			if(difference>=refreshIntValue){
				// Example: start 3600 and now 3900 give 300; with an interval of 300 the start
				// becomes 3900, with 600 it stays. With the default interval 0, this write happens
				// on every call.
				SharedPreferences localFile=context.getSharedPreferences("LocalFile",context.MODE_PRIVATE);
			 Editor e1=localFile.edit();
			 e1.putInt("secondsValue", resetSeconds);
			 e1.commit();
			}
			
	       
	        localContext=context;
	        RemoteViews remoteViews;
	        remoteViews = new RemoteViews(localContext.getPackageName(),R.layout.main); 
	        // The loading layout is pushed before the request so the widget shows progress while
	        // it runs; the request below is sent whatever the elapsed time is.
	        remoteViews.setViewVisibility(R.id.layoutLoading, View.VISIBLE);
	        MyWidget.pushWidgetUpdate(context, getWidgetId(),remoteViews);
	       
					if(nameKeyStr!=null && appKeyStr!=null){
						// Request body: each map entry becomes one field of the posted JSON
						// object, with the logged-in number, app key, selected number and
						// subscriber id.
						Map<String, String> jsonFullData=new HashMap<String, String>();
						jsonFullData.put("activity", "GetSummaryData");
						jsonFullData.put("appKey", appKeyStr);
						jsonFullData.put("MSISDN", nameKeyStr);
						jsonFullData.put("linkedNumber", selNumber);
						jsonFullData.put("subscriber_id", subscriberId);
						// A fresh queue per broadcast; each callback stops it once its single
						// request ends.
						RequestQueue queue = Volley.newRequestQueue(context);
						String url=WidgetConstant.balanceRestURL;
						JsonObjectRequest jsObjRequest = new JsonObjectRequest(
								Request.Method.POST, url, new JSONObject(jsonFullData),
								new Response.Listener<JSONObject>() {
									@Override
									public void onResponse(JSONObject response) {
										queue.stop();
										Log.v("WidgetExample", "Response => " + response.toString());
										// Volley delivers this on the main thread; parseJsonFeed
										// reads selNumber, selName, widgetId and localContext from
										// this instance as onReceive left them.
										parseJsonFeed(response);
									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										queue.stop();
										// Any network, timeout or HTTP error status ends here and
										// shows the no-connection view.
										internetConnectionError(localContext);
								    }
								});
						// Timeout in milliseconds (50 s); with 0 retries a single attempt either
						// answers or goes to the error listener.
						int socketTimeout = 50000;
						RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0 , DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
						jsObjRequest.setRetryPolicy(policy);
						queue.add(jsObjRequest);
					}else{
						if(nameKeyStr==null || appKeyStr==null){
						// Without stored keys the loading and data views are hidden and a login
						// prompt takes the MSISDN text view; the refresh button still gets its
						// click intent.
						remoteViews.setViewVisibility(R.id.layoutLoading, View.GONE);
						remoteViews.setViewVisibility(R.id.layoutProgressbarData, View.GONE);
						remoteViews.setViewVisibility(R.id.idLogRight, View.GONE);
						remoteViews.setViewVisibility(R.id.idTime, View.GONE);
						remoteViews.setViewVisibility(R.id.idDate, View.GONE);
						remoteViews.setTextViewText(R.id.MSISDN, "Please login or refresh to \nview your account balances.");
						remoteViews.setViewVisibility(R.id.MSISDN, View.VISIBLE);
						remoteViews.setOnClickPendingIntent(R.id.imageButton1,MyWidget.buildButtonPendingIntent(localContext,selNumber,selName,getWidgetId()));
						MyWidget.pushWidgetUpdate(context, widgetId,remoteViews);
						}
						
					}
			
				 } else if (intent != null && WIDGET_RECHARGE.equals(intent.getAction())) {
			    	// Opens the app for selNumber, which holds the number from this intent's
			    	// extras or, without extras, the value left from an earlier broadcast on this
			    	// instance.
			    	MyWidget myW=new MyWidget();
			    	myW.openApp(selNumber,context);
			}
			
	}
	
	 /**
	  * Renders the balance response for the widget in the widgetId field, using selNumber, selName
	  * and localContext as set in onReceive. Missing JSON keys show the no-connection view in place
	  * of the loading view. Unparseable numbers throw out of the method.
	  */
	 private void parseJsonFeed(JSONObject response) {
 		 try {
			 // A missing key makes getJSONObject or getString throw JSONException, which the catch
			 // at the end turns into the no-connection view.
			 JSONObject getSummaryData=response.getJSONObject("GetSummaryResponse");
			 String responseCode=getSummaryData.getString("responseCode"); 
			 RemoteViews remoteViews;
			 remoteViews = new RemoteViews(localContext.getPackageName(),R.layout.main);
			 // Code "1" renders the balances and "2" the expired-session text; any other code
			 // skips both, and only the click intents below are pushed.
			 if(responseCode!=null && responseCode.equals("1")){
				 JSONObject returnvalue=getSummaryData.getJSONObject("return");
				 JSONObject balance=returnvalue.getJSONObject("balance");
				 JSONObject accounts=balance.getJSONObject("accounts");
				
				 	// Example: used "10.30" gives 30 from the fraction and 10 whole; free "5.45"
				 	// gives 45 and 5, so totalMinutes = 10 + 5 + (30 + 45) / 60 = 16.25 and the
				 	// bar maximum rounds to 16.
				 	double freeMinutesUsed=Double.parseDouble(accounts.getString("summaryUsedFreeMinutes"));
					
					// the two decimal digits are taken as seconds and converted to minutes below
					double decimalFMU=freeMinutesUsed%1;
					int minFreeMinutesUsed=(int)Math.round(decimalFMU*100);
					
					int freeMinutesUsed1=(int)freeMinutesUsed;
					
					
					String free=accounts.getString("summaryFreeMinutes");
					double free1=Double.parseDouble(free);
					
					double decimalFR=free1%1;
					int freeMinutes=(int)Math.round(decimalFR*100);
					
					// Rounded remaining minutes become the airtime bar's progress; with "5.45" it
					// is 5.
					int freeMinutes1=(int)Math.round(free1);
					
					double totalMinutes=freeMinutesUsed1+(int)free1+((double)minFreeMinutesUsed+(double)freeMinutes)/60;
					int freeMinutesResult=(int)Math.round(totalMinutes);
			
				 /* data section**/
				 
				 String datastr2=accounts.getString("summaryData");
				 String dataUSed=accounts.getString("summaryUsedData");
				 // Both strings must be a number, a space, then a unit, and only the part before
				 // the first space is parsed; with no space, substring(0, -1) throws an exception
				 // that the JSONException catch does not handle.
				 String dataUSed1str=dataUSed.substring(0,dataUSed.indexOf(" "));
				 
				 
				 String dataTotal1=datastr2.substring(0,datastr2.indexOf(" "));
				 double dataTotalDouble1=Double.parseDouble(dataTotal1);
				 double dataUSed1Double=Double.parseDouble(dataUSed1str);
				 long dataTotalLong = Math.round(dataTotalDouble1);

				 
				 int dataTotalSum=(int)dataTotalLong;
				 
				 // Remaining plus used gives the total. Example: "800 MB" left and "400 MB" used
				 // give 1200, so the data bar has maximum 1200 and progress 800.
				 double dataTotalData=dataTotalDouble1+dataUSed1Double;
				 int dataTotalValue=(int)Math.round(dataTotalData);
			
				 // End Data section
				 
				 int totalsms=Integer.parseInt(accounts.getString("summaryUsedSMSMMS"));
				 String sms=accounts.getString("summarySMSMMS");
				 int sms1=Integer.parseInt(sms);
				 int totalsmsSum=sms1+totalsms;
				 
			 

			
			 String datastr="";
			// The total takes the unit of the remaining amount, so the two read as one fraction.
			// Example: 1200 shows as "1.17" when 1024 or more is left, with at most two decimals.
			if (dataTotalSum >= 1024) {
				 datastr=new DecimalFormat("###.##").format(dataTotalData / 1024.00);
				remoteViews.setTextViewText(R.id.airtimeText, "GB REMAINING");
			    
			} else if (dataTotalSum < 1024){
				 datastr=new DecimalFormat("###.##").format(dataTotalData);
				remoteViews.setTextViewText(R.id.airtimeText, "MB REMAINING");
			}
			 
			 String dataTotalDS = null ;
			 DecimalFormat f_dataTotal1 = new DecimalFormat("###.##");
				// This block runs after the one above and overwrites the airtimeText label, so the
				// label follows the remaining amount. Example: 800 left of 1200 shows "800/1200"
				// under "MB REMAINING".
				if (dataTotalSum >= 1024) {
					double dataTotal2;
					dataTotal2 = dataTotalDouble1 / 1024.00;
					f_dataTotal1.format(dataTotal2);
					dataTotalDS = String.valueOf(f_dataTotal1.format(dataTotal2));
					remoteViews.setTextViewText(R.id.airtimeText, "GB REMAINING");
				} else if (dataTotalSum < 1024){
					dataTotalDS = String.valueOf(f_dataTotal1.format(dataTotalDouble1));
					remoteViews.setTextViewText(R.id.airtimeText, "MB REMAINING");
				}
			
			
			// The "###.##" pattern keeps at most two decimals and drops trailing zeros, so 12.50
			// prints "12.5"; the decimal separator follows the default locale.
			DecimalFormat f1 = new DecimalFormat("###.##");
			Calendar now = Calendar.getInstance();
			// Date and time use the device's default time zone and locale; HH gives a 24-hour
			// clock.
			SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
			SimpleDateFormat formatter2 = new SimpleDateFormat("HH:mm");
			String dateValue = formatter.format(now.getTime());  
			String timeValue = formatter2.format(now.getTime()); 
			String freeMinutesStr=String.valueOf(f1.format(free1));
			String totalMinutesStr=String.valueOf(f1.format(totalMinutes));
			String smsStr=String.valueOf(sms1);
			String totalsms1str=String.valueOf(totalsmsSum);
			
			String billLabel="";
			Color.parseColor("#CCCCCC");
			String subscriberType=getSummaryData.getString("OS_SUB_TYPE");
			String product=getSummaryData.getString("OS_PROD_DESC");
			product=product.toUpperCase();
			// Because of the upper-casing, the product counts as EPIC when "EPIC" appears anywhere
			// in its description, in any letter case.
			int resulEPIC = product.indexOf("EPIC");
			String productgps="";
			if(resulEPIC!=-1){
				productgps="EPIC";
			}else{
				productgps="OTHERS";
			}
			double billSoFar=0;
			boolean airtimeCheck=subscriberType.equals("stPre");
			// Example: prepaid EPIC airtime "100" shows as "Airtime : R 115".
			if(airtimeCheck && productgps.equals("EPIC")){
				// EPIC prepaid airtime is shown scaled by 1.15
				String amount=accounts.getString("summaryAirtime");
				double airtimePrice=Double.parseDouble(amount);
				double airtimePriceValue=airtimePrice*1.15;
				billSoFar=airtimePriceValue;
				billLabel="Airtime : R ";
				
			}else
				if(subscriberType.equals("stPre")){
				String amount=accounts.getString("summaryAirtime");
				billSoFar=Double.parseDouble(amount);
				billLabel="Airtime : R ";
				
			}else
				if(subscriberType.equals("stPost")){
				String amount=accounts.getString("billSoFar");
				billSoFar=Double.parseDouble(amount);
				billLabel="Bill so far : R ";
				
			}else
				if(subscriberType.equals("stHybrid")){
					String value=accounts.getString("summaryAirtime");
					double value1=Double.parseDouble(value);
					// hybrid accounts show airtime while there is some, otherwise the bill
					if(value1==0){		
						String amount=accounts.getString("billSoFar");
						billSoFar=Double.parseDouble(amount);
						billLabel="Bill so far : R ";
						
					
					}else{
						String amount=accounts.getString("summaryAirtime");
						billSoFar=Double.parseDouble(amount);
						billLabel="Airtime : R ";
					
					}
				}
			// An unlisted subscriber type leaves the label empty and the amount 0, so the text is
			// just "0".
			String billVal=billLabel+f1.format(billSoFar);
			
			 
			
				// Success layout: loading is hidden, and the balances, time and date are shown
				// with the selected number and name.
				remoteViews.setViewVisibility(R.id.layoutLoading,  View.GONE);
				remoteViews.setViewVisibility(R.id.layoutProgressbarData,  View.VISIBLE);
				remoteViews.setViewVisibility(R.id.idLogRight,  View.VISIBLE);
				remoteViews.setViewVisibility(R.id.idTime,  View.VISIBLE);
				remoteViews.setViewVisibility(R.id.idDate,  View.VISIBLE);
				remoteViews.setViewVisibility(R.id.MSISDN,  View.VISIBLE);
				remoteViews.setViewVisibility(R.id.deviceName,  View.VISIBLE);
				remoteViews.setTextViewText(R.id.MSISDN, selNumber);
				remoteViews.setTextViewText(R.id.deviceName, selName);
				remoteViews.setTextViewText(R.id.idTime, timeValue);
				remoteViews.setTextViewText(R.id.idDate, dateValue+",");
				// setProgressBar takes the maximum before the progress. Each bar is first set to
				// 0/0, then to its total as maximum and the remaining amount as progress.
				remoteViews.setProgressBar(R.id.dataProgressbar, 0, 0, false);
				remoteViews.setProgressBar(R.id.dataProgressbar, 0, 0, false);
				remoteViews.setProgressBar(R.id.dataProgressbar, dataTotalValue, dataTotalSum, false);
				remoteViews.setProgressBar(R.id.airtimeProgressbar, 0, 0, false);
				remoteViews.setProgressBar(R.id.airtimeProgressbar, 0, 0, false);
				remoteViews.setProgressBar(R.id.airtimeProgressbar, freeMinutesResult, freeMinutes1, false);
				remoteViews.setProgressBar(R.id.smsProgressbar, 0, 0, false);
				remoteViews.setProgressBar(R.id.smsProgressbar, 0, 0, false);
				remoteViews.setProgressBar(R.id.smsProgressbar, totalsmsSum, sms1, false);
				// Each slash text reads remaining/total, matching its bar.
				remoteViews.setTextViewText(R.id.secondSlash, dataTotalDS+"/"+datastr);
				remoteViews.setTextViewText(R.id.thirdSlash, smsStr+ "/" +totalsms1str);
				remoteViews.setTextViewText(R.id.firstSlash, freeMinutesStr+ "/" +totalMinutesStr);
				remoteViews.setViewVisibility(R.id.rechargeBtn,  View.VISIBLE);
				remoteViews.setTextViewText(R.id.airtimeBill, billVal);
				remoteViews.setViewVisibility(R.id.airtimeBill,  View.VISIBLE);
				
			
			 }
			 if(responseCode!=null && responseCode.equals("2")){
					// Expired session: every balance view is hidden and the message takes the
					// MSISDN text view.
					remoteViews.setViewVisibility(R.id.layoutLoading,  View.GONE);
					remoteViews.setViewVisibility(R.id.layoutProgressbarData,  View.GONE);
					remoteViews.setViewVisibility(R.id.idLogRight,  View.GONE);
					remoteViews.setViewVisibility(R.id.idTime,  View.GONE);
					remoteViews.setViewVisibility(R.id.idDate,  View.GONE);
					remoteViews.setViewVisibility(R.id.airtimeBill,  View.GONE);
					remoteViews.setTextViewText(R.id.MSISDN, "Session has expired. Please login to\n Acme App to view your balances.\nPlease relaunch widget if you " +
							                   "have logged in with different number on Acme App.");
					remoteViews.setViewVisibility(R.id.MSISDN,  View.VISIBLE);
				}
		    // Every response code reaches here. The refresh click intent is attached and pushed,
		    // then a second RemoteViews carrying only the recharge click intent is pushed for the
		    // same widget.
		    remoteViews.setOnClickPendingIntent(R.id.imageButton1,MyWidget.buildButtonPendingIntent(getLocalContext(),selNumber,selName,getWidgetId()));
			MyWidget.pushWidgetUpdate(getLocalContext().getApplicationContext(), getWidgetId(),remoteViews);
 			RemoteViews remoteViews1=new RemoteViews(getLocalContext().getApplicationContext().getPackageName(),R.layout.main);
 			remoteViews1.setOnClickPendingIntent(R.id.rechargeBtn,MyWidget.buildRechargeButtonPendingIntent(getLocalContext().getApplicationContext(),widgetId,selNumber));
 			MyWidget.pushWidgetUpdate(getLocalContext().getApplicationContext(), getWidgetId(),remoteViews1);
	
		 
		 } catch (JSONException e) {
			 e.printStackTrace();
			 internetConnectionError(localContext);
		 }
	}
	 /**
	  * Renders the same figures as the private overload from a context, number, widget id and
	  * device name passed in. It reads none of the selection fields, attaches no click intents and
	  * leaves the recharge button as it is. On JSONException it only prints the trace, so the
	  * widget keeps its previous view.
	  */
	 public void parseJsonFeed(JSONObject response,Context localContext,String printMsisdn, int appWidgetId,String printDeviceName) {
		 
		 try {
			 SharedPreferences prefs=localContext.getSharedPreferences("LocalFile",localContext.MODE_PRIVATE);
				// When a login is stored, nameKeyStr takes the given number and appKeyStr the
				// stored key; neither is read again in this method.
				if(prefs!=null && prefs.getString("namekey", null)!=null){
					nameKeyStr=printMsisdn;
					appKeyStr=prefs.getString("appkey", null);
					
				}
			 JSONObject getSummaryData=response.getJSONObject("GetSummaryResponse");
			 String responseCode=getSummaryData.getString("responseCode"); 
			 RemoteViews remoteViews;
			 remoteViews = new RemoteViews(localContext.getPackageName(),R.layout.main);
			 if(responseCode!=null && responseCode.equals("1")){
				 JSONObject returnvalue=getSummaryData.getJSONObject("return");
				 JSONObject balance=returnvalue.getJSONObject("balance");
				 JSONObject accounts=balance.getJSONObject("accounts");
					double freeMinutesUsed=Double.parseDouble(accounts.getString("summaryUsedFreeMinutes"));
					
					// the two decimal digits are taken as seconds and converted to minutes below
					double decimalFMU=freeMinutesUsed%1;
					int minFreeMinutesUsed=(int)Math.round(decimalFMU*100);
					
					int freeMinutesUsed1=(int)freeMinutesUsed;
					
					String free=accounts.getString("summaryFreeMinutes");
					double free1=Double.parseDouble(free);
					
					double decimalFR=free1%1;
					int freeMinutes=(int)Math.round(decimalFR*100);
					
					double totalMinutes=freeMinutesUsed1+(int)free1+((double)minFreeMinutesUsed+(double)freeMinutes)/60;
					int freeMinutes1=(int)Math.round(free1);
					int freeMinutesResult=(int)Math.round(totalMinutes);
					
				 int totalsms=Integer.parseInt(accounts.getString("summaryUsedSMSMMS"));
				 String sms=accounts.getString("summarySMSMMS");
				 int sms1=Integer.parseInt(sms);
				 int totalsmsSum=totalsms+sms1;
			 	
					
				 /* data section**/
				 
				 String datastr2=accounts.getString("summaryData");
				 String dataUSed=accounts.getString("summaryUsedData");
				 String dataTotal1=datastr2.substring(0,datastr2.indexOf(" "));
				 String dataUSed1str=dataUSed.substring(0,dataUSed.indexOf(" "));
				 double dataTotalDouble1=Double.parseDouble(dataTotal1);
				 double dataUSed1Double=Double.parseDouble(dataUSed1str);
				 int dataTotalSum=(int)Math.round(dataTotalDouble1);
				 
				 double dataTotalData=dataTotalDouble1+dataUSed1Double;
			
				 int dataTotal=(int)Math.round(dataTotalData);
				 // The data bar is set here and again, with the same values, in the block below.
				 remoteViews.setProgressBar(R.id.dataProgressbar, dataTotal, dataTotalSum, false);
			
				 // End Data section
				 
			 String datastr="";
			 
			if (dataTotalSum >= 1024) {
				 datastr=new DecimalFormat("###.##").format(dataTotalData / 1024.00);
				remoteViews.setTextViewText(R.id.airtimeText, "GB REMAINING");
			    
			} else if (dataTotalSum < 1024){
				 datastr=new DecimalFormat("###.##").format(dataTotalData);
				remoteViews.setTextViewText(R.id.airtimeText, "MB REMAINING");
			}
			 
			 
			 String dataTotalDS = null;
			 DecimalFormat f_dataTotal1 = new DecimalFormat("###.##");
				if (dataTotalSum >= 1024) {
					double dataTotal2;
					dataTotal2 = dataTotalDouble1 / 1024.00;
					f_dataTotal1.format(dataTotal2);
					dataTotalDS = String.valueOf(f_dataTotal1.format(dataTotal2));
					remoteViews.setTextViewText(R.id.airtimeText, "GB REMAINING");
				} else if (dataTotalSum < 1024){
					dataTotalDS = String.valueOf(f_dataTotal1.format(dataTotalDouble1));
					remoteViews.setTextViewText(R.id.airtimeText, "MB REMAINING");
				}
			
			
			DecimalFormat f1 = new DecimalFormat("###.##");
	
			Calendar now = Calendar.getInstance();
			SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
			SimpleDateFormat formatter2 = new SimpleDateFormat("HH:mm");
			String dateValue = formatter.format(now.getTime());  
			String timeValue = formatter2.format(now.getTime());  
			String freeMinutesStr=String.valueOf(f1.format(free1));
			String totalMinutesStr=String.valueOf(f1.format(totalMinutes));
			String smsStr=String.valueOf(sms1);
			String totalsms1str=String.valueOf(totalsmsSum);
			
			String billLabel="";
			String subscriberType=getSummaryData.getString("OS_SUB_TYPE");
			String product=getSummaryData.getString("OS_PROD_DESC");
			product=product.toUpperCase();
			int resulEPIC = product.indexOf("EPIC");
			String productgps="";
			if(resulEPIC!=-1){
				productgps="EPIC";
			}else{
				productgps="OTHERS";
			}
			double billSoFar=0;
			boolean airtimeCheck=subscriberType.equals("stPre");
			if(airtimeCheck && productgps.equals("EPIC")){
				// EPIC prepaid airtime is shown scaled by 1.15
				String amount=accounts.getString("summaryAirtime");
				double airtimePrice=Double.parseDouble(amount);
				double airtimePriceValue=airtimePrice*1.15;
				billSoFar=airtimePriceValue;
				billLabel="Airtime : R ";
				
			}else
				if(subscriberType.equals("stPre")){
				String amount=accounts.getString("summaryAirtime");
				billSoFar=Double.parseDouble(amount);
				billLabel="Airtime : R ";
				
			}else
				if(subscriberType.equals("stPost")){
				String amount=accounts.getString("billSoFar");
				billSoFar=Double.parseDouble(amount);
				billLabel="Bill so far : R ";
				
			}else
				if(subscriberType.equals("stHybrid")){
					String value=accounts.getString("summaryAirtime");
					double value1=Double.parseDouble(value);
					// hybrid accounts show airtime while there is some, otherwise the bill
					if(value1==0){		
						String amount=accounts.getString("billSoFar");
						billSoFar=Double.parseDouble(amount);
						billLabel="Bill so far : R ";
						
					
					}else{
						String amount=accounts.getString("summaryAirtime");
						billSoFar=Double.parseDouble(amount);
						billLabel="Airtime : R ";
					
					}
				}
			String billVal=billLabel+f1.format(billSoFar);
			
			 
				 remoteViews.setViewVisibility(R.id.layoutLoading,  View.GONE);
				remoteViews.setViewVisibility(R.id.layoutProgressbarData,  View.VISIBLE);
				remoteViews.setViewVisibility(R.id.idLogRight,  View.VISIBLE);
				remoteViews.setViewVisibility(R.id.idTime,  View.VISIBLE);
				remoteViews.setViewVisibility(R.id.idDate,  View.VISIBLE);
				remoteViews.setViewVisibility(R.id.MSISDN,  View.VISIBLE);
				remoteViews.setViewVisibility(R.id.deviceName,  View.VISIBLE);
				remoteViews.setTextViewText(R.id.MSISDN, printMsisdn);
				// A null device name leaves the deviceName text as the layout has it; the view is
				// made visible regardless.
				if(printDeviceName!=null){
					remoteViews.setTextViewText(R.id.deviceName, printDeviceName);
				}
				 
				remoteViews.setTextViewText(R.id.idTime, timeValue);
				remoteViews.setTextViewText(R.id.idDate, dateValue+",");
				remoteViews.setProgressBar(R.id.dataProgressbar, 0, 0, false);
				remoteViews.setProgressBar(R.id.dataProgressbar, 0, 0, false);
				remoteViews.setProgressBar(R.id.dataProgressbar, dataTotal, dataTotalSum, false);
				remoteViews.setProgressBar(R.id.airtimeProgressbar, 0, 0, false);
				remoteViews.setProgressBar(R.id.airtimeProgressbar, 0, 0, false);
				remoteViews.setProgressBar(R.id.airtimeProgressbar, freeMinutesResult, freeMinutes1, false);
				remoteViews.setProgressBar(R.id.smsProgressbar, 0, 0, false);
				remoteViews.setProgressBar(R.id.smsProgressbar, 0, 0, false);
				remoteViews.setProgressBar(R.id.smsProgressbar, totalsmsSum, sms1, false);
				remoteViews.setTextViewText(R.id.secondSlash, dataTotalDS+"/"+datastr);
				remoteViews.setTextViewText(R.id.thirdSlash, smsStr+ "/" +totalsms1str);
				remoteViews.setTextViewText(R.id.firstSlash, freeMinutesStr+ "/" +totalMinutesStr);
				remoteViews.setTextViewText(R.id.airtimeBill, billVal);
				remoteViews.setViewVisibility(R.id.airtimeBill,  View.VISIBLE);
		
			 
			}
			if(responseCode!=null && responseCode.equals("2")){
				remoteViews.setViewVisibility(R.id.layoutLoading,  View.GONE);
				remoteViews.setViewVisibility(R.id.layoutProgressbarData,  View.GONE);
				remoteViews.setViewVisibility(R.id.idLogRight,  View.GONE);
				remoteViews.setViewVisibility(R.id.idTime,  View.GONE);
				remoteViews.setViewVisibility(R.id.idDate,  View.GONE);
				remoteViews.setViewVisibility(R.id.airtimeBill,  View.GONE);
				remoteViews.setTextViewText(R.id.MSISDN, "Session has expired. Please login to Acme App to\n view your balances.\nPlease relaunch widget if you " +
		                   "have logged in with different number on Acme App.");
				remoteViews.setViewVisibility(R.id.MSISDN,  View.VISIBLE);
			}
		
			// A single push to the given appWidgetId; the field widgetId plays no part here.
			MyWidget.pushWidgetUpdate(localContext, appWidgetId,remoteViews);
			 } catch (JSONException e) {
			            e.printStackTrace();
			        }
			 
	 }
	 /**
	  * Shows the no-connection message for the widget in widgetId, hiding the balances, recharge
	  * button, device name and bill. The refresh click intent uses selNumber, selName and widgetId
	  * from this instance. A second push then attaches the recharge click intent.
	  */
	 public void internetConnectionError(Context localContext){
		 RemoteViews remoteViews;
		 remoteViews = new RemoteViews(localContext.getPackageName(),R.layout.main);
		 remoteViews.setViewVisibility(R.id.layoutLoading, View.GONE);
         remoteViews.setViewVisibility(R.id.layoutProgressbarData, View.GONE);
         remoteViews.setViewVisibility(R.id.idLogRight, View.GONE);
         remoteViews.setViewVisibility(R.id.idTime, View.GONE);
         remoteViews.setViewVisibility(R.id.idDate, View.GONE);
         remoteViews.setViewVisibility(R.id.rechargeBtn, View.GONE);
         remoteViews.setViewVisibility(R.id.deviceName, View.GONE);
		 remoteViews.setViewVisibility(R.id.airtimeBill, View.GONE);
         remoteViews.setTextViewText(R.id.MSISDN, "There is no internet connection at \nthe moment. Please try again later.");
         remoteViews.setOnClickPendingIntent(R.id.imageButton1,MyWidget.buildButtonPendingIntent(localContext,selNumber,selName,getWidgetId()));
 		 MyWidget.pushWidgetUpdate(localContext, getWidgetId(),remoteViews);
		 remoteViews=new RemoteViews(localContext.getPackageName(),R.layout.main);
		 remoteViews.setOnClickPendingIntent(R.id.rechargeBtn,MyWidget.buildRechargeButtonPendingIntent(localContext,widgetId,selNumber));
		 MyWidget.pushWidgetUpdate(localContext,getWidgetId(),remoteViews);
			
	 }
     /**
      * Shows the login prompt for the widget in widgetId. Unlike the matching branch in onReceive,
      * it also hides the recharge button, leaves deviceName and airtimeBill as they are, and
      * attaches no refresh click intent. The second push adds only the recharge click intent.
      */
     public void validateLogin(Context localContext) {
		 RemoteViews remoteViews;
		 remoteViews = new RemoteViews(localContext.getPackageName(),R.layout.main);
		 remoteViews.setViewVisibility(R.id.layoutLoading, View.GONE);
         remoteViews.setViewVisibility(R.id.layoutProgressbarData, View.GONE);
         remoteViews.setViewVisibility(R.id.idLogRight, View.GONE);
         remoteViews.setViewVisibility(R.id.idTime, View.GONE);
         remoteViews.setViewVisibility(R.id.idDate, View.GONE);
         remoteViews.setViewVisibility(R.id.rechargeBtn, View.GONE);
 		 remoteViews.setTextViewText(R.id.MSISDN, "Please login or refresh to \nview your account balances.");
 		 MyWidget.pushWidgetUpdate(localContext,getWidgetId(),remoteViews);
 		 remoteViews=new RemoteViews(localContext.getPackageName(),R.layout.main);
		 remoteViews.setOnClickPendingIntent(R.id.rechargeBtn,MyWidget.buildRechargeButtonPendingIntent(localContext,widgetId,selNumber));
		 MyWidget.pushWidgetUpdate(localContext,getWidgetId(),remoteViews);
		
   }
     /**
      * Shows the no-connection view for an explicit widget id in one push, with no click intents
      * and no second update.
      */
     public void internetConnectionErrorOnUPD(Context context,int appWidgetId,String selNumber,String selName) {
    	 RemoteViews remoteViews;
		 remoteViews = new RemoteViews(context.getPackageName(),R.layout.main);
		 remoteViews.setViewVisibility(R.id.layoutLoading, View.GONE);
         remoteViews.setViewVisibility(R.id.layoutProgressbarData, View.GONE);
         remoteViews.setViewVisibility(R.id.idLogRight, View.GONE);
         remoteViews.setViewVisibility(R.id.idTime, View.GONE);
         remoteViews.setViewVisibility(R.id.idDate, View.GONE);
         remoteViews.setViewVisibility(R.id.rechargeBtn, View.GONE);
         remoteViews.setViewVisibility(R.id.deviceName, View.GONE);
		 remoteViews.setViewVisibility(R.id.airtimeBill, View.GONE);
         remoteViews.setTextViewText(R.id.MSISDN, "There is no internet connection at \nthe moment. Please try again later.");
         MyWidget.pushWidgetUpdate(context, appWidgetId, remoteViews);
	}
}
