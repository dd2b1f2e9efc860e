/*
 * Hosts the app's web content in a WebView and bridges it to native features: a JavaScript object
 * named "Android" lets pages save students and transport choices in the local database and
 * subscribe to or unsubscribe from messaging topics. Each topic change first goes to the messaging
 * service, and only on success is it posted to the server's Mobile/Subscription endpoint along
 * with the stored device id. Links that share the base address's scheme, host and port stay in the
 * WebView; phone links open the dialer; all other links go to outside apps. The back button
 * reloads the start page, and only a second press within half a second leaves the activity.
 */
package com.tornevia.purbanchal_biratnagar;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

public class WebActivity extends AppCompatActivity {
    private WebView webView;
    /**
     * Start address taken from the launching intent's "url" extra; the back button reloads it, so
     * it must be set before any back press.
     */
    private String url;
    databaseHelper myDb;
    /**
     * Time of the previous back press in System.nanoTime units; starts at 0, so the first press
     * only reloads the page.
     */
    private long lastPressTime;
    /**
     * Volley queue, created on first use by sendSubscriptionToServer and then reused for every
     * later request.
     */
    private RequestQueue queue;
    /**
     * Half a second in nanoseconds (500000000 ns = 0.5 s), compared against System.nanoTime
     * differences.
     */
    private static final long DOUBLE_PRESS_INTERVAL = 500000000;

    /**
     * Any value of subscribe other than "true" means unsubscribe; the server is told only when the
     * topic call succeeds.
     */
    public void subscribTopic(final String cat, final String topic,final String subscribe) {
        if(subscribe.equals("true")) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        String msg = "";
                        if (task.isSuccessful()) {
                            msg = "Subscribed " + topic ;
                            sendSubscriptionToServer(cat,topic,"true");
                        } else {
                            msg = "Subscription Failed";
                        }
                        Log.d("Subscribtion", msg);
                        Toast.makeText(WebActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                });
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        String msg = "";
                        if (task.isSuccessful()) {
                            msg = "UnSubscribed " + topic ;
                            sendSubscriptionToServer(cat,topic,"false");
                        }else {
                            msg = "UnSubscription Failed ";
                        }
                        Log.d("UnSubscribtion", msg);
                        Toast.makeText(WebActivity.this, msg, Toast.LENGTH_SHORT).show();
                        // Runs after every unsubscribe attempt, failed or not: for any category
                        // except "Transport" the user is sent back to MainActivity and this
                        // activity closes. Transport unsubscribes come from saveTransport while
                        // the page stays open, so they must not navigate away.
                        if (!cat.equals("Transport")) {
                            Intent intent = new Intent(WebActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        myDb = new databaseHelper(WebActivity.this);
        url = getIntent().getExtras().getString("url");

        webView = findViewById(R.id.webview);

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        // Pages reach WebAppInterface through window.Android; this only works while JavaScript is
        // enabled on the line above.
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");


        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Matches "tel:" anywhere in the link, not only as a prefix, and hands it to the
                // dialer.
                if(url.contains("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } else if (isAppUrl(url)) {
                    view.loadUrl(url);
                } else {
                    try {
                        // Other schemes or hosts open in an outside app; when no app can take the
                        // link, it is only logged.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        Log.w("WebActivity", "No activity for " + url);
                    }
                }
                return true;
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only failures of the main page swap in the bundled error page; failed images,
                // scripts or frames leave the current page alone.
                if (request.isForMainFrame()) {
                    webView.loadUrl("file:///android_asset/errorPage.html");
                }
            }
        });
        if (!isNetworkAvailable()) {
            // With no connection, cached copies are used even when stale, so pages seen before can
            // still open offline.
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webView.loadUrl(url);
    }

    private boolean isAppUrl(String link) {
        if (link == null) {
            return false;
        }
        if (link.startsWith("file:///android_asset/")) {
            return true;
        }
        Uri target = Uri.parse(link);
        Uri base = Uri.parse(getString(R.string.baseUrl));
        return base.getScheme() != null && base.getHost() != null
                && base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getPort() == target.getPort();
    }

    //Check Internet Connection
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    //Action Menu/Setting
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.action_menu, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            // Runs the page's own showMenu() script, so the settings item works only on pages that
            // define it.
            webView.loadUrl("javascript:showMenu()");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    //Handle back button
    @Override
    public void onBackPressed() {
        // Every back press reloads the start page first. Example: presses at t=0 and t=0.3 s
        // differ by 300000000 ns, which is within the interval, so the second press also closes
        // the activity.
        webView.loadUrl(url);
        long pressTime = System.nanoTime();
        // if last pressed happened in less than 500000000
        if (pressTime - lastPressTime <= DOUBLE_PRESS_INTERVAL) {
            super.onBackPressed();
        }
        lastPressTime = pressTime;
    }


    //Handle webView Interface
    public class WebAppInterface {


        /**
         * The activity passed at construction, used here only to reach the audio service.
         */
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void playSound() {
            AudioManager mgr = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
            mgr.playSoundEffect(AudioManager.FX_KEY_CLICK);
        }

        @JavascriptInterface
        public void remember(String key, String id, String cat, String subscribe){
            if(subscribe.equals("true")){
                Cursor childRow = myDb.getStudent(key);
                if(childRow.getCount() == 0) {
                    myDb.insertStudent(key,id,cat);
                    subscribTopic(cat,key,subscribe);
                }
                childRow.close();

            } else {
                myDb.deleteStudent(key);
                subscribTopic(cat,key,subscribe);
            }
        }

        @JavascriptInterface
        public void getTransport(String id){
            // Stored transport settings are pasted unescaped into a call to the page's getUrl()
            // function.
            final String url ="javascript:getUrl('/Mobile/Student/Transport?id="+id+"&gpsId="+myDb.getSettings("gpsId")+
                    "&pickUp="+myDb.getSettings("pickUp")+"&dropOff="+myDb.getSettings("dropOff")+
                    "&pick_time="+myDb.getSettings("pick_time")+"&drop_time="+myDb.getSettings("drop_time")+
                    "&week_days="+myDb.getSettings("week_days")+
                    "')";
            // JavascriptInterface methods run on a WebView background thread, while loadUrl must
            // run on the UI thread, so the call is posted.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url);
                }
            });
        }
        @JavascriptInterface
        public void saveTransport(String id,String gpsId,String pickUp,String dropOff,String pick_time,String drop_time,String week_days){
            // The earlier stops are read before anything is overwritten. A stop topic is dropped
            // only when it was set and has changed. Example: old pickUp "A", new "B" unsubscribes
            // A, then subscribes B when gpsId is set; if it is still "A", there is no unsubscribe
            // and A is subscribed again.
            String oldPickUp = myDb.getSettings("pickUp");
            String oldDropOff = myDb.getSettings("dropOff");

            if(!oldPickUp.equals("")  && !oldPickUp.equals(pickUp)){
                subscribTopic("Transport",oldPickUp,"false");
            }
            if(!oldDropOff.equals("")  && !oldDropOff.equals(dropOff)){
                subscribTopic("Transport",oldDropOff,"false");
            }

            final String url ="javascript:getUrl('/Mobile/Student/Transport?id="+id+"&gpsId="+gpsId+
                    "&pickUp="+pickUp+"&dropOff="+dropOff+
                    "&pick_time="+pick_time+"&drop_time="+drop_time+
                    "&week_days="+week_days+
                    "')";
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url);
                }
            });

            myDb.updateSettings("gpsId",gpsId);
            myDb.updateSettings("pickUp",pickUp);
            myDb.updateSettings("dropOff",dropOff);
            myDb.updateSettings("pick_time",pick_time);
            myDb.updateSettings("drop_time",drop_time);
            myDb.updateSettings("week_days",week_days);
            Toast.makeText(WebActivity.this, "Saved !!", Toast.LENGTH_LONG).show();
            // With an empty gpsId the settings are saved but no stop topics are subscribed; any
            // changed old stops have already been unsubscribed above.
            if(gpsId.equals("")){
                return;
            }

            if(!pickUp.equals("")) {
                subscribTopic("Transport",pickUp,"true");
            }
            if(!dropOff.equals("")) {
                subscribTopic("Transport",dropOff,"true");
            }
            return;
        }

    }

    /**
     * Sends cat, topic, the "true"/"false" flag and the stored androidId as form fields. Only a
     * body of exactly "Success" shows a toast; any other body is just logged.
     */
    public void sendSubscriptionToServer(final String cat, final String topic, final String sub) {
        Log.d("topic" , "Subscription Topic: " + topic);

        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }
        String baseUrl = getString(R.string.baseUrl);
        String url = baseUrl+"Mobile/Subscription";

        StringRequest subscription = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (response.equals("Success")) {
                        Toast.makeText(WebActivity.this, "Done !!", Toast.LENGTH_SHORT).show();
                    } else {
                        Log.i("Subscription : ", response);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("Subscription : ", "Failed", error);
                }
            }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<>();
                params.put("cat", cat);
                params.put("topic", topic);
                params.put("subscription", sub);
                params.put("device_id", myDb.getSettings("androidId"));
                return params;
            }
        };

        // A 30-second timeout per attempt, with Volley's default retry count and backoff.
        subscription.setRetryPolicy(new DefaultRetryPolicy(
                30000,//timeout
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request to the RequestQueue.
        queue.add(subscription);
    }

}
