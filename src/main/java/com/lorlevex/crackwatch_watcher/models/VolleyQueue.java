/*
 * Gives the app one shared Volley RequestQueue and adds requests to it from a new background
 * thread per call. Requests flagged requiresSafeDelay are spaced at least MIN_SAFE_DELAY_MILLIS
 * apart: each such request holds the instance lock while it sleeps off the remainder of the gap
 * since the previous one and then records its own time. Flagged requests can also get a fixed
 * short retry policy before being queued. A finish listener registered on the queue decrements
 * requestsInProgress for every completed request.
 */
package com.lorlevex.crackwatch_watcher.models;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VolleyQueue{

    static final long MIN_SAFE_DELAY_MILLIS =1500;
    private static VolleyQueue instance;
    private RequestQueue requestQueue;
    private int requestsInProgress=0;
    /**
     * -1 means no delayed request has run yet, so the first one never waits.
     */
    private long MIN_SAFE_DELAY_lastExecutionTime =-1;

    private VolleyQueue(Context context){
        requestQueue = Volley.newRequestQueue(context);
        requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener() {
            @Override
            public void onRequestFinished(Request request) {
                requestsInProgress--;
            }
        });
    }

    public RequestQueue getRequestQueue(){
        return requestQueue;
    }

    public static synchronized VolleyQueue getInstance(Context context){
        Log.d("myVOLLEY","VOLLEY GET INSTANCE");
        if(instance==null){
            // Built from the application context so the singleton does not hold on to an activity
            // that created it.
            instance = new VolleyQueue(context.getApplicationContext());
        }
        return instance;
    }

    //vigilar: requiresRetry=true aplica el mismo delay y numero de intentos a cualquier tipo de request
    public <T> void AddRequest(final Request<T> request, final boolean requiresSafeDelay, final boolean requiresRetry){
        Log.d("myVOLLEY","VOLLEY ADD REQUEST");
        Thread producerThread = new Thread(new Runnable() {@Override public void run() {
            synchronized (VolleyQueue.this) { // one request at a time reads and sets the last execution time
                if(requiresSafeDelay && MIN_SAFE_DELAY_lastExecutionTime !=-1){
                    // Example: the last delayed request ran at 10000 ms and now is 10600 ms; delay
                    // is 600, which is within 1500, so the thread sleeps 900 ms.
                    long delay = System.currentTimeMillis() - MIN_SAFE_DELAY_lastExecutionTime;
                    if(delay<=MIN_SAFE_DELAY_MILLIS){
                        long waitFor = MIN_SAFE_DELAY_MILLIS - (System.currentTimeMillis() - MIN_SAFE_DELAY_lastExecutionTime);
                        if(waitFor>0) try {
                            Thread.sleep(waitFor);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Recorded after any wait, so the next delayed request measures its gap from when
                // this one was released.
                if(requiresSafeDelay) MIN_SAFE_DELAY_lastExecutionTime = System.currentTimeMillis();
            }
            requestsInProgress++;
            // Initial timeout of 1000 ms, at most 2 retries, backoff multiplier 1.0; this replaces
            // whatever policy the request already had.
            if(requiresRetry) request.setRetryPolicy(new DefaultRetryPolicy(1000, 2, 1.0f));
            requestQueue.add(request);
        }});

        // The caller returns at once; because each request has its own thread, requests can reach
        // the queue in a different order from the calls.
        producerThread.start();
    }

}
