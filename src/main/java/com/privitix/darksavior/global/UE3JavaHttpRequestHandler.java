/*
 * Queues HTTP requests coming from native game code and runs them one at a time on a background
 * AsyncTask, then hands each result back through UE3JavaApp callbacks. ProcessRequest builds an
 * Apache HttpClient request from the verb, URL, body and headers. It pushes the request onto the
 * front of the shared static RequestList and starts it only if it is the oldest entry. When a
 * ResponseHandler finishes, onPostExecute reports the result, removes the oldest entry and starts
 * the next oldest, so requests run in arrival order. Starting each task is posted to the main
 * looper, and OnDestroy sets a static flag that stops callbacks and further dispatch.
 */
package com.privitix.darksavior.global;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class UE3JavaHttpRequestHandler 
{
	public static UE3JavaHttpRequestHandler Instance = null;

	private static boolean bAppShutdown = false;
	/**
	 * Static, so every instance shares one queue: the newest requests sit at the front and the
	 * request in flight is the last element. Each access is synchronized on the list itself
	 * because ProcessRequest and onPostExecute may run on different threads.
	 */
	private static LinkedList<UE3HttpRequest> RequestList = new LinkedList<UE3HttpRequest>();
	
	/**
	 * Bound to the main looper so each AsyncTask is created and executed on the UI thread.
	 */
	private Handler mHandler;
	
	Context mContext = null;
	
	public UE3JavaHttpRequestHandler(Context context)
	{
		mHandler = new Handler(Looper.getMainLooper());
		
		mContext = context;
	}

	public void OnDestroy()
	{
		// Once set, finished requests report nothing and no queued request is started; nothing
		// here resets the flag.
		bAppShutdown = true;
	}

    /**
     * Returns true once the request is built and queued, and false for an unknown verb or any
     * exception while building it. RequestNumber identifies the request in the native callback and
     * decides whether it is dispatched now or waits in the queue.
     */
    public boolean ProcessRequest(final String UrlStr, final String Verb, String Content, String[] HeaderNames, String[] HeaderValues, int RequestNumber, boolean flagImage)
    {
    	try
    	{
    		URL urlObj = new URL(UrlStr);
    		URI uri = new URI(urlObj.getProtocol(), urlObj.getUserInfo(), urlObj.getHost(), urlObj.getPort(), urlObj.getPath(), urlObj.getQuery(), urlObj.getRef());
    		final String s = uri.toURL().toString();
    		
    		// Initialize new HttpRequest data and add it to the queue
    		final UE3HttpRequest newRequest = new UE3HttpRequest();
    		// Chooses how the result is delivered: raw bytes to NativeCallback_ProcessHttpResponse
    		// when true, a UTF-8 string to OnReceiveHttpData when false.
    		newRequest.m_flagImage = flagImage;

    		// Create request depending on HTTPVerb
    		if (Verb.equalsIgnoreCase("get"))
    		{
    			newRequest.Request = new HttpGet(s);
    		}
    		else if (Verb.equalsIgnoreCase("post"))
    		{
    			newRequest.Request = new HttpPost(s);
    			// A null or empty body leaves the request without an entity; if creating the
    			// entity fails, the error is logged and the request is still sent without a body.
    			if (Content != null && Content.length() > 0)
    			{
    				try
    				{
    					StringEntity payload = new StringEntity(Content, "UTF-8");
    					((HttpPost)newRequest.Request).setEntity(payload);
    				}
    				catch (Exception e)
    				{
    					Logger.ReportException("Error occurred while setting request payload. ", e);
    				}    							
    			}
    		}
    		else if (Verb.equalsIgnoreCase("put"))
    		{
    			newRequest.Request = new HttpPut(s);
    			if (Content != null && Content.length() > 0)
    			{
	    			try
	    			{
	    				StringEntity payload = new StringEntity(Content, "UTF-8");
	    				((HttpPut)newRequest.Request).setEntity(payload);
	    			}
	    			catch (Exception e)
	    			{
	    				Logger.ReportException("Error occurred while setting request payload. ", e);
	    			}
    			}
    		}
    		else if (Verb.equalsIgnoreCase("delete"))
    		{
    			newRequest.Request = new HttpDelete(s);
    		}
    		else if (Verb.equalsIgnoreCase("options"))
    		{
    			newRequest.Request = new HttpOptions(s);
    		}
    		else if (Verb.equalsIgnoreCase("trace"))
    		{
    			newRequest.Request = new HttpTrace(s);
    		}
    		else if (Verb.equalsIgnoreCase("head"))
    		{
    			newRequest.Request = new HttpHead(s);
    		}
    		else
    		{
    			Logger.LogOut("Unknown HTTP request type: " + Verb);
    			return false;
    		}

    		// Copy header names and values from input
    		for (int i=0; i < HeaderNames.length; ++i)
    		{
    			newRequest.Request.addHeader(HeaderNames[i], HeaderValues[i]);
    			Logger.LogOut("Header" + i + ": " + HeaderNames[i] + ", " + HeaderValues[i]);
    		}
    		
    		newRequest.RequestNumber = RequestNumber;
    		
    		// Send request if created
    		if (newRequest.Request != null)
    		{
    			synchronized(RequestList)
    			{
	    			// After addFirst the tail is this request only when nothing else was pending,
	    			// e.g. an empty queue, so it starts at once. Otherwise it waits until
	    			// onPostExecute of the requests ahead of it reaches it.
	    			RequestList.addFirst(newRequest);
	    			
	    			// First in the list should be safe to send
	    			if (RequestNumber == RequestList.peekLast().RequestNumber)
	    			{
	    	            mHandler.post(new Runnable()
	    	            {
	    	    			public void run()
	    	    			{
	    	    	    		new ResponseHandler(mContext).execute(newRequest);
	    	    			}
	    	    		});
	    			}
    			}
    		}

    		return true;
    	}
    	catch (Exception e)
    	{
    		Logger.LogOut("Exception creating http request: " + e);
    	}
    	
    	return false;
    }
	
    // Request and response data passed through the async task
    protected class UE3HttpRequest
    {
    	public HttpRequestBase Request = null;
    	public HttpResponse Response = null;
    	public int RequestNumber = -1;
    	/**
    	 * Stays empty unless the request is not an image request and its body decodes as UTF-8.
    	 */
    	public String ContentString = "";
    	public byte[] Content = null; 
    	/**
    	 * Filled from the response headers in doInBackground, set to one empty name and value when
    	 * there is no response, and left null when the response has no headers.
    	 */
    	public String[] headerNames = null;
    	public String[] headerValues = null;
    	/**
    	 * Defaults to true, but ProcessRequest overwrites it from its flagImage argument.
    	 */
    	public boolean m_flagImage = true;
    };

    // Executes one queued request and posts the next one when done
    protected class ResponseHandler extends AsyncTask<UE3HttpRequest, Void, UE3HttpRequest> 
    {
    	private Context mContext = null;
    	public int RequestNumber = 0;
    	
    	public ResponseHandler(Context context)
    	{
    		super();
    		mContext = context;
    	}
    	
    	/**
    	 * Runs on a worker thread: executes the single request passed in, copies headers and body
    	 * into the same UE3HttpRequest, and returns that object for onPostExecute. A network
    	 * failure is logged and leaves Response null rather than throwing.
    	 */
    	@Override
    	protected UE3HttpRequest doInBackground(UE3HttpRequest... HttpRequests) 
        {
    		if (HttpRequests[0] != null)
    		{
	    		HttpClient httpClient = null;
	    		try
	            {
					HttpParams httpParams = new BasicHttpParams();
					// Allows 15000 ms to connect and 5000 ms of socket inactivity while waiting
					// for data.
					HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
					HttpConnectionParams.setSoTimeout(httpParams, 5000);
					
	            	httpClient = new DefaultHttpClient(httpParams);
					HttpRequests[0].Response = httpClient.execute(HttpRequests[0].Request);
	            }
	        	catch (Exception e)
	        	{
	        		Logger.ReportException("HTTP Request failed ", e);
	        	}
	        	
	    		UE3HttpRequest result = HttpRequests[0];
	    		result.Content = null;
	    		
	        	try
	        	{
	        		if (result.Response == null)
	        		{
		    			// A failed request still gets one-element header arrays, so the native
		    			// callback receives non-null arrays.
		    			result.headerNames = new String[1]; 
		    			result.headerValues = new String[1];
		    			result.headerNames[0] = "";
		    			result.headerValues[0] = "";
	        		}
	        		else
	        		{
		        		// Copy header data for later use
		    			Header[] headers = result.Response.getAllHeaders();
		    			if (headers != null && headers.length > 0)
		    			{
		        			result.headerNames = new String[headers.length]; 
		        			result.headerValues = new String[headers.length];
		        			for (int i=0; i < headers.length; ++i)
		        			{
		        				result.headerNames[i] = headers[i].getName();
		        				result.headerValues[i] = headers[i].getValue();
		        			}
		    			}

		    			// Read content into a byte buffer
		        		List<Byte> StreamData = new ArrayList<Byte>(); 
		    			InputStream reader = result.Response.getEntity().getContent();
		        		if (reader != null)
		        		{
		        			// Reads one byte at a time into a list of boxed Bytes, then copies
		        			// them into result.Content; an empty body leaves Content null.
		        			int data = reader.read();
		        			while(data != -1)
		        			{
		        				StreamData.add((byte)data);
		        				data = reader.read();
		        			}
		        			reader.close();
		        			
		        			if (StreamData != null && !StreamData.isEmpty())
		        			{
		        				result.Content = new byte[StreamData.size()];
		        				for (int i = 0; i < StreamData.size(); ++i)
		        				{
		        					result.Content[i] = StreamData.get(i);
		        				}
		        			}
		        		}
	        		}
	        	}
	        	catch (Exception e)
	        	{
	        		Logger.ReportException("Exception occurred while processing HTTP response: ", e);
	        	}
	        	// Each request has its own client: its connection is closed once the response is read
	        	if (httpClient != null)
	        	{
	        		httpClient.getConnectionManager().shutdown();
	        	}

	        	// Only non-image requests decode the body; if decoding fails, ContentString stays
	        	// "".
	        	if (!result.m_flagImage&&result.Content != null)
	        	{
	        		try
	        		{
	    	        	result.ContentString = new String(result.Content, "utf-8");
	        			Logger.LogOut("Get Post Result: " + result.ContentString);
	        		}
	        		catch (Exception e)
	        		{
	        		}
	        	}
    		}
        	
        	return HttpRequests[0];
        }

        /**
         * Runs on the UI thread after doInBackground. It delivers the result to UE3JavaApp, then
         * removes this request from the tail of the queue and starts the new tail entry, which
         * keeps requests sequential.
         */
        @Override
        protected void onPostExecute(UE3HttpRequest result)
        {
		if (!bAppShutdown)
		{
    			try
    			{
	    			// Pass to native callback
	        		// image requests pass the raw content and the status code, or 0 if the request failed
		    		if (result.m_flagImage) {
						if (result.Response != null) {
							Logger.LogOut("HTTP Response status: " + String.valueOf(result.Response.getStatusLine().getStatusCode()) + " from URL: " + result.Request.getURI().toString());
							UE3JavaApp.NativeCallback_ProcessHttpResponse(result.Response.getStatusLine().getStatusCode(), result.headerNames, result.headerValues, result.Content, result.RequestNumber);
						} else {
							Logger.LogOut("Error: HTTPRequest failed");
							UE3JavaApp.NativeCallback_ProcessHttpResponse(0, result.headerNames, result.headerValues, null, result.RequestNumber);
						}
		    		}
		    		else {// other requests pass the status code and the content as a string
						if (result.Response != null) {
							// A non-image request with no response produces no callback, but the
							// queue still advances below.
							UE3JavaApp.OnReceiveHttpData(result.RequestNumber, result.Response.getStatusLine().getStatusCode(), result.ContentString);
						}
    		    	}
    	    		
    	    		synchronized(RequestList)
    	    		{
    		    		// Post next request from list if there is one
    		    		if (RequestList.pollLast().RequestNumber == result.RequestNumber)
    		    		{
        		    		final UE3HttpRequest NextRequest = RequestList.peekLast();
        		    		if (NextRequest != null)
        		    		{
        			            mHandler.post(new Runnable()
        			            {
        			    			public void run()
        			    			{
        			    	    		new ResponseHandler(mContext).execute(NextRequest);
        			    			}
        			    		});
        		    		}
    		    		}
    		    		else
    		    		{
    						// After a mismatch the next request is not posted, so later requests
    						// stay queued without being sent.
    						Logger.LogOut("Error: HttpRequest list invalid. HttpRequests will no longer be processed");
    		    		}
    	    		}
    			}
    			catch (Exception e)
    			{
    				Logger.ReportException("Exception occurred while processing HTTP Response: ", e);
    				Logger.LogOut("HttpRequest list cleared");
    				// Clearing the list lets the next ProcessRequest find itself at the tail and
    				// start immediately.
    				synchronized(RequestList)
    				{
    					RequestList.clear();
    				}
    			}
		}
        }
    }
}
