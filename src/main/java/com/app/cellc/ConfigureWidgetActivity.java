/*
 * App widget configuration screen. It reads the saved login from the "LocalFile" preferences,
 * posts it to the linked-numbers endpoint with Volley, and fills a spinner with the user's own
 * number plus each linked number. When the button is pressed, the chosen number and name are
 * stored under keys suffixed with the widget id. The activity then refreshes the widget, registers
 * the receivers, sends a "changeProgressBar" broadcast and returns RESULT_OK. Missing login data
 * or a failed request shows a message with a CLOSE button instead. The result stays
 * RESULT_CANCELED unless a selection is completed.
 */
package com.app.cellc;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigureWidgetActivity extends Activity {

    Context context;
    /**
     * Holds the id from the launching intent. It is used as the suffix of the stored preference
     * keys and as an extra in the broadcast and the result.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private AppWidgetManager widgetManager;
    private RemoteViews views;
    private Button btAdd;
    /**
     * Filled from preferences in fetchLinkedNumbers and shown as the first spinner entry.
     */
    String nameKeyStr =  null;
    String status =  null;


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    ArrayList<String> msisdnList = new ArrayList<String>();

    public String getNameKeyStr() {
        return nameKeyStr;
    }

    public void setNameKeyStr(String nameKeyStr) {
        this.nameKeyStr = nameKeyStr;
    }

    public ArrayList<String> getMsisdnList() {
        return msisdnList;
    }

    public void setMsisdnList(ArrayList<String> msisdnList) {
        this.msisdnList = msisdnList;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        context = getApplicationContext();
        Log.v("WidgetExample Status", "on Create");
        // Report cancellation unless the configuration is completed
        setResult(RESULT_CANCELED);
        // The layout must be set before fetchLinkedNumbers runs, because that method looks up the
        // progress bar and other views in it. Without it, findViewById would return null.
        setContentView(R.layout.activity_widget_configure);
        // The widget id is read after this call. That is still in time, because mAppWidgetId is
        // only used in the button listener, which runs after onCreate has returned.
        fetchLinkedNumbers(context);
        widgetManager = AppWidgetManager.getInstance(this);
        views = new RemoteViews(this.getPackageName(), R.layout.main);
// Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
    // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            // The result was already set to RESULT_CANCELED, so the host does not keep a widget
            // with no id.
            finish();
        }
    }

    public void fetchLinkedNumbers(Context context)
    {
        // The bar stays visible until the request answers or no request is made.
        final ProgressBar pb = findViewById(R.id.progressBarLoad);
        pb.setVisibility(View.VISIBLE);

        setStatus("Failed");


        // A new queue is created for each call and stopped again in each callback once its single
        // request is done.
        final RequestQueue queue = Volley.newRequestQueue(context);
        SharedPreferences sharedPreferences=null;
        String appKeyStr=null,appTokenStr=null,subscriberIdStr=null;

        sharedPreferences=context.getSharedPreferences("LocalFile",context.MODE_PRIVATE);
        if(sharedPreferences != null){
            // All four keys must be present. If any one is missing, none are read, appKeyStr stays
            // null, and the else branch below shows the login prompt.
            if((sharedPreferences.getString("namekey",null)!=null) && (sharedPreferences.getString("appkey",null)!=null) && (sharedPreferences.getString("appToken",null)!=null) && (sharedPreferences.getString("subscriberId",null)!=null))
            {
                nameKeyStr=sharedPreferences.getString("namekey",null); appKeyStr=sharedPreferences.getString("appkey",null); appTokenStr=sharedPreferences.getString("appToken",null); subscriberIdStr=sharedPreferences.getString("subscriberId",null);
            }
        }

        if(nameKeyStr!=null && appKeyStr!=null){
            Map<String,String> params=new HashMap<String,String>();
            params.put("appKey",appKeyStr);
            params.put("subscriber_id", subscriberIdStr);
            params.put("login", nameKeyStr);


            // The body becomes a JSON object with the fields appKey, subscriber_id and login.
            // subscriber_id is non-null here because all four keys were checked together.
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, WidgetConstant.fetchLinkedNumber, new JSONObject(params), new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    queue.stop();
                    pb.setVisibility(View.GONE);
                    Log.v("WidgetExample1", "Response => " + response.toString());

                    try{

                        ArrayList<String> arrayListSpinner = new ArrayList<String>();
                        // The user's own number always comes first, followed by two spaces and "My
                        // Number". This keeps the spinner from being empty even when no linked
                        // numbers come back.
                        arrayListSpinner.add(getNameKeyStr() +"  My Number");
                        JSONObject jresponse = response.getJSONObject("RetrieveLinkedToLinkedByNumResponse");
                        String respCode = jresponse.getString("responseCode");

                        // Linked numbers are added only when responseCode is "1". Any other code
                        // still shows the spinner, holding just the user's own number.
                        if(respCode!=null && respCode.equals("1")){

                            JSONArray array = jresponse.getJSONArray("linkedNumbers");
                            for(int i =0 ; i <array.length() ; i++){

                                JSONObject j = array.getJSONObject(i);
                                String msisdn = j.getString("msisdn");
                                String deviceName = j.getString("deviceName");
                                // The two-space separator is what the click handler splits on to
                                // recover the number.
                                arrayListSpinner.add(msisdn+"  "+deviceName);
                            }

                        }

                        TextView tv = findViewById(R.id.generic_text);
                        tv.setVisibility(View.VISIBLE);
                        Spinner msisdnSpinner = findViewById(R.id.msisdn_spinner);
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, arrayListSpinner);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        msisdnSpinner.setAdapter(adapter);
                        msisdnSpinner.setVisibility(View.VISIBLE);


                        btAdd = findViewById(R.id.btSetWidget);
                        btAdd.setVisibility(View.VISIBLE);
                        btAdd.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                Spinner sp = findViewById(R.id.msisdn_spinner);
                                // Example: for "555  Tablet", arr[0] is "555", and the substring
                                // from 3 + 2 gives "Tablet". The own entry yields the name "My
                                // Number". Using substring rather than arr[1] keeps any later
                                // double spaces inside the name.
                                String m = sp.getSelectedItem().toString();
                                String arr[] = m.split("  ");
                                String msisdn = arr[0];
                                String mname = sp.getSelectedItem().toString().substring(msisdn.length()+2);

                                SharedPreferences sharedPreferences=context.getSharedPreferences("LocalFile",context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();


                                // The keys are per widget, so several widgets can each show a
                                // different number. For id 7 the keys are "WidBalMsisdn7" and
                                // "WidMsisdnName7".
                                editor.putString("WidBalMsisdn"+mAppWidgetId, msisdn);
                                editor.putString("WidMsisdnName"+mAppWidgetId, mname);

                                // commit writes synchronously, so the values are stored before the
                                // broadcast below goes out.
                                editor.commit();

                                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.main);
                                ComponentName component = new ComponentName(context,MyWidget.class);
                                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                                // Updating by ComponentName pushes the fresh layout to every
                                // instance of MyWidget.
                                manager.updateAppWidget(component, views);
                                // Registered once on the application context, so the receivers stay
                                // registered after this activity finishes.
                                MyWidgetIntentReceiver.register(context);

                                Intent i = new Intent();
                                i.setAction("changeProgressBar");
                                i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                                i.putExtra("selMsisdn", msisdn);
                                i.putExtra("selMsisdnName", mname);

                                System.out.println("come to configureWigdget");
                                System.out.println("printWidget is" );

                                // The broadcast carries the widget id and selection so the
                                // receiver can update that widget; only this app may receive it.
                                sendBroadcast(i, Manifest.permission.BROADCAST);

                                // The same intent is returned as the result, so the host receives
                                // EXTRA_APPWIDGET_ID together with RESULT_OK.
                                setResult(Activity.RESULT_OK, i);

                                finish();
                            }
                        } );
                    }
                    catch(JSONException jsonEx)
                    {
                        // Every JSON read comes before the spinner and button are set up. A
                        // malformed response therefore skips that setup and shows the connection
                        // message instead.
                        jsonEx.printStackTrace();
                        setStatus("Failed");
                        internetConnectionErr(context);
                    }

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any Volley failure, including the timeout below, ends here and shows the
                    // connection message.
                    queue.stop();
                    pb.setVisibility(View.GONE);
                    setStatus("Failed");
                    internetConnectionErr(context);
                }
            });




            // A 50000 ms timeout with 0 retries and a backoff of 1.0 means one attempt that waits
            // up to 50 seconds.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(50000, 0,
                    1.0f));

            queue.add(jsonObjReq);
        }

        else {

            // With no stored credentials no request is sent, and the user is asked to log in.
            validateAppLogin(context);
            queue.stop();
            // The request is asynchronous, so the progress bar is hidden when its answer arrives;
            // without one it is hidden at once.
            pb.setVisibility(View.GONE);
        }

    }

    /**
     * Reuses the generic text and the set-widget button as a CLOSE button. Closing this way leaves
     * the result at RESULT_CANCELED.
     */
    public void internetConnectionErr(Context context){

        TextView tv = findViewById(R.id.generic_text);
        tv.setVisibility(View.VISIBLE);
        tv.setText("There is no internet connection at the moment. Please try again later.");
        Button btAdd = findViewById(R.id.btSetWidget);
        btAdd.setVisibility(View.VISIBLE);
        btAdd.setText("CLOSE");
        btAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        } );
    }

    /**
     * Same pattern as internetConnectionErr, with a login message. Closing here also leaves the
     * result at RESULT_CANCELED.
     */
    public void validateAppLogin(Context context){

        TextView tv = findViewById(R.id.generic_text);
        tv.setVisibility(View.VISIBLE);
        tv.setText("Please login to Example App to view your account balances.");
        Button btAdd = findViewById(R.id.btSetWidget);
        btAdd.setVisibility(View.VISIBLE);
        btAdd.setText("CLOSE");
        btAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        } );

    }

}
