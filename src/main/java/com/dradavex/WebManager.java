/*
 * Tracks HTTP requests by numeric id and runs them on a Volley queue that has no cache. Callers
 * create a request with addRequest, send it with startRequest, poll isRequestFinished, read the
 * status, headers and body, and then remove it. Every public method is synchronized on the
 * manager, while Volley's own threads write each request's results and state. An id that is
 * unknown or already removed resolves to a finished placeholder, so its getters return -1 or null
 * instead of failing.
 */
package com.dradavex;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WebManager 
{
	/**
	 * A request is CREATED in addRequest, RUNNING once startRequest queues it, and FINISHED when
	 * Volley delivers either a response or an error.
	 */
	private static enum RequestState
	{
		CREATED,
		RUNNING,
		FINISHED
	}
	
	/**
	 * Stores its parsed result on itself for later polling instead of passing it to a listener,
	 * which is why the error listener given to super is null and deliverError is overridden.
	 */
	class WebRequest extends Request<String>
	{
		private static final String CONTENT_TYPE = "Content-Type";
		
		WebRequest(long id, int type, String url, Map<String, String> headers, byte[] postData)
		{
			// Volley handles content type header
			super(type, url, null);
			// The entry is removed from the caller's map, so it is not also sent as a header;
			// getBodyContentType returns it instead.
			_contentType = (headers != null ? headers.remove(CONTENT_TYPE) : null);
			_id = new Long(id);
			_headers = headers;
			_postData = postData;
			// The tag is the id itself, so cancelAll with this tag in cancelRequest cancels only
			// this request.
			this.setTag(_id);
		}
		
		/**
		 * Only the body is dropped; the status code and response headers stay set.
		 */
		void clear()
		{
			_responseData = null;
		}
		
		@Override
		public void deliverError(VolleyError error) 
		{
			// -1 stays when there is no HTTP response at all, for example a timeout or a failed
			// connection.
			long statusCode = -1;
			if (error != null && error.networkResponse != null)
				statusCode = error.networkResponse.statusCode;
			Log.d(LOG_TAG, String.format("%d WebRequest::deliverError(%d)", id(), statusCode));
			_statusCode = statusCode;
			_state = RequestState.FINISHED;
		}

		@Override
		protected void deliverResponse(String response) 
		{
			Log.d(LOG_TAG, String.format("%d WebRequest::deliverResponse(%d)", id(), statusCode()));
			_responseData = response;
			_state = RequestState.FINISHED;
		}

		@Override
		public byte[] getBody() 
		{ 
			// Volley sends this as the body for POST and PUT; null means no body.
			return _postData; 
		}
		@Override
		public byte[] getPostBody() 
		{ 
			// Volley reads the body from this older hook for DEPRECATED_GET_OR_POST requests.
			return _postData; 
		}
		@Override
		public String getBodyContentType() 
		{
			String contentType = super.getBodyContentType();
			if (_contentType != null) {
				// Overwrite any existing content type parameter
				// from Volley (e.g. "...; charset=UTF-8")
				contentType = _contentType;
			}
			return contentType;
		}
		@Override
		public Map<String, String> getHeaders() throws AuthFailureError { return _headers != null ? _headers : Collections.<String, String>emptyMap(); }
		
		long id()
		{
			return _id.longValue();
		}
		
		@Override
		protected Response<String> parseNetworkResponse(NetworkResponse response) 
		{
            String parsed;
			// Runs on a Volley network thread before delivery, so the headers and status are
			// already set when the state later becomes FINISHED.
			_responseHeaders = response.headers;
			_statusCode = response.statusCode;
			try {
				// Decode the body with the charset named in the response headers
				parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			} catch (UnsupportedEncodingException e) {
				// Falls back to the platform default charset.
				parsed = new String(response.data);
			}
			// The cache entry is never used, because the queue uses NoCache and addRequest turns
			// caching off.
			return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
		}
		
		void printHeaders(Map<String, String> headers)
		{
			Log.d(LOG_TAG, String.format("Headers:"));
			if (null != headers) 
				for (Map.Entry<String, String> entry : headers.entrySet())
					Log.d(LOG_TAG, String.format("\t'%s' : '%s'", entry.getKey(), entry.getValue()));
		}
		
		String responseData()
		{
			return _responseData;
		}
		
		Map<String, String> responseHeaders()
		{
			return _responseHeaders;
		}
		
		RequestState state()
		{
			return _state;
		}
		
		long statusCode()
		{
			return _statusCode;
		}
		
		/**
		 * Volatile because Volley's delivery thread writes it while other threads poll it.
		 */
		volatile RequestState _state = RequestState.CREATED;
		long _statusCode = -1;
		Map<String, String> _responseHeaders = null;
		String _responseData = null;
		final String _contentType;
		final Long _id;
		final Map<String, String> _headers;
		final byte[] _postData;
	}
			
	
	public static final String LOG_TAG = "WebManager";
	
	public WebManager()
	{
		Log.d(LOG_TAG, String.format("WebManager created ..."));
		_networkQueue = createNetworkQueue();
		_requests = new ArrayList<WebRequest>();
		// Placeholder for unknown ids. Its -1 id differs from the ids getNextId hands out, which
		// start at 0, and it starts FINISHED so polling on a bad id ends.
		_defaultRequest = new WebRequest(-1, -1, null, null, null);
		_defaultRequest._state = RequestState.FINISHED;
	}

	private void cancelRequest(WebRequest r)
	{
		// Only a RUNNING request sits in the queue; a CREATED one was never added, and a FINISHED
		// one has nothing left to cancel.
		if (r != null && r.state() == RequestState.RUNNING)
			_networkQueue.cancelAll(r._id);
	}
	
	private RequestQueue createNetworkQueue()
	{
		HurlStack stack = new HurlStack();
		BasicNetwork network = new BasicNetwork(stack);
		// With NoCache, every request goes to the network. start() launches the dispatcher
		// threads, so the queue runs from construction onward.
		RequestQueue queue = new RequestQueue(new NoCache(), network);
		queue.start();
		return queue;
	}
	
	private long getNextId()
	{
		// Post-increment hands out 0, then 1, 2 and so on. It is only called from the synchronized
		// addRequest.
		return _idgen++;
	}
	
	/**
	 * Linear search over the live requests; a miss returns the finished placeholder.
	 */
	private WebRequest getRequest(long id)
	{
		for (WebRequest request : _requests)
			if (request.id() == id)
			return request;
		return _defaultRequest;
	}
	
	private int getRequestType(String method)
	{
		if (method != null) 
		{
			if (method.equalsIgnoreCase("GET"))
				return Request.Method.GET;
			if (method.equalsIgnoreCase("POST"))
				return Request.Method.POST;
			if (method.equalsIgnoreCase("PUT"))
				return Request.Method.PUT;
			if (method.equalsIgnoreCase("DELETE"))
				return Request.Method.DELETE;
			if (method.equalsIgnoreCase("HEAD"))
				return Request.Method.HEAD;
			if (method.equalsIgnoreCase("OPTIONS"))
				return Request.Method.OPTIONS;
		}
		// Null or unrecognised methods fall back to Volley's legacy mode, which sends a POST when
		// getPostBody is non-null and a GET otherwise.
		return Request.Method.DEPRECATED_GET_OR_POST;
	}

	/*
	 * Public thread safe interface
	 */
	
	public synchronized long addRequest(String method, String url, Map<String, String> headers, byte[] postData)
	{
		Log.d(LOG_TAG, String.format("WebManager::addRequest(%s)", url));
		// Build request and add it to the list
		WebRequest r = new WebRequest(getNextId(), getRequestType(method), url, headers, postData);
		r.setShouldCache(false);
		// Initial timeout of 5000 ms with one retry and a backoff multiplier of 2, so the retry
		// waits 5000 + 5000*2 = 15000 ms.
		r.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 2f));
		_requests.add(r);
		// The request is only recorded here; nothing goes over the network until startRequest is
		// called with this id.
		return r.id();
	}
	
	public synchronized String getRequestData(long requestId)
	{
		return getRequest(requestId).responseData();
	}
	
	public synchronized Map<String, String> getRequestHeaders(long requestId)
	{
		return getRequest(requestId).responseHeaders();
	}
	
	public synchronized long getRequestStatusCode(long requestId)
	{
		return getRequest(requestId).statusCode();
	}
	
	public synchronized boolean isRequestFinished(long id)
	{
		return getRequest(id).state() == RequestState.FINISHED;
	}

	public synchronized void removeAllFinishedRequests()
	{
		Log.d(LOG_TAG, String.format("WebManager::removeAllFinishedRequests()"));
		Iterator<WebRequest> iter = _requests.iterator();
		while (iter.hasNext())
		{
			WebRequest r = iter.next();
			// CREATED and RUNNING requests are kept, so an in-flight request is never dropped
			// here.
			if (r.state() == RequestState.FINISHED)
			{
				Log.d(LOG_TAG, String.format("\tRemoved request %d", r.id()));
				r.clear();
				iter.remove();
			}
		}
	}
	
	public synchronized void removeAllRequests()
	{
		Log.d(LOG_TAG, String.format("WebManager::removeAllRequests()"));
		for (WebRequest r : _requests)
		{
			Log.d(LOG_TAG, String.format("\tRemoved request %d", r.id()));
			// A cancelled Volley request gets no delivery, so its state would stay RUNNING;
			// removing it from the list is what ends it.
			cancelRequest(r);
			r.clear();
		}
		_requests.clear();
	}
	
	public synchronized void removeRequest(long requestId)
	{
		Log.d(LOG_TAG, String.format("WebManager::removeRequest(%d)", requestId));
		Iterator<WebRequest> iter = _requests.iterator();
		while (iter.hasNext())
		{
			WebRequest r = iter.next();
			if (r.id() == requestId)
			{
				Log.d(LOG_TAG, String.format("\tRemoved request %d", r.id()));
				cancelRequest(r);
				r.clear();
				iter.remove();
				return;
			}
		}
	}
	
	public synchronized void startRequest(long requestId)
	{
		Log.d(LOG_TAG, String.format("WebManager::startRequest(%d)", requestId));
		WebRequest r = getRequest(requestId);
		// Calling this twice, or with an unknown id (the placeholder is FINISHED), does nothing.
		if (r.state() == RequestState.CREATED)
		{
			// Add to request queue
			r._state = RequestState.RUNNING;
			_networkQueue.add(r);
		}
	}
	
	private RequestQueue	_networkQueue;
	private List<WebRequest> _requests;
	private WebRequest		_defaultRequest;
	private volatile long 	_idgen = 0;
}
