/*
 * Each request given to the binder becomes an AsyncRequest. Its constructor records the request's
 * completion callback in a static map keyed by URL with parameters, doInBackground runs the
 * request off the main thread, and onPostExecute logs the status and passes the response to
 * performCallbacks. A request's progress callback is swapped for one that calls publishProgress,
 * so the caller's callback runs through onProgressUpdate on the main thread. Because the map is
 * static, all binders and service instances share it.
 */
package com.ixterio.service.ixterio;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.ixterio.tools.SigmaLogger;
import com.qualafen.network.NetworkResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Bound service that runs IxterioREST requests on background threads and fans each result out to
 * every completion callback registered under the same URL.
 */
public class IxterioService extends Service {
	public static final String TAG = IxterioService.class.getSimpleName();
	/**
	 * One map serves the whole process, so a callback registered by one request can be completed
	 * by a different request with the same key.
	 */
	private static final Callbacks mCallbacks = new Callbacks();
	public static interface RequestProgressCallback {
		public void onProgress(float amount);
	}
	public static interface RequestCompleteCallback {
		public void onComplete(NetworkResponse result);
	}
	@Override
	public IBinder onBind(Intent intent) {
		return new IxterioServiceBinder();
	}
	
	static class AsyncRequest extends AsyncTask<Void, Float, NetworkResponse> {
		IxterioREST.Request request;
		RequestProgressCallback progressCallback;
		public AsyncRequest(IxterioREST.Request request) {
			this.request = request;
			
			//register callbacks
			mCallbacks.add(request);
			//Intercept the status from the request
			if (request != null && request.getProgressCallback() != null) {
				progressCallback = request.getProgressCallback();
				// The original progress callback is kept in progressCallback and replaced on the
				// request itself, so progress reported from the worker thread is relayed through
				// publishProgress.
				request.setProgressCallback(new RequestProgressCallback() {
					
					@Override
					public void onProgress(float amount) {
						publishProgress(amount);
					}
				});
			}
		}
		
		@Override
		protected NetworkResponse doInBackground(Void... params) {
			// A null request, or an exception from execute, yields null, and that null still
			// reaches the registered callbacks.
			if (request != null) {
				try {
					return request.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
	    protected void onPostExecute(NetworkResponse result) {
			if (result != null) {
				if (result.getCode() == IxterioREST.ResultCodes.OK.code) {
					SigmaLogger.v(TAG, "Response "+result.getCode()+": "+result.getResponse());
				} else {
					SigmaLogger.e(TAG, "RESPONSE "+result.getCode()+": "+result.getResponse());
				}
			}
			mCallbacks.performCallbacks(request, result);
	     }
		
		@Override
		protected void onProgressUpdate(Float...status) {
			if (progressCallback != null && status.length > 0) {
				progressCallback.onProgress(status[0]);
			}
		}
		
	}
	
	/**
	 * Handles asynchronous request callbacks, grouped by request URL.
	 *
	 */
	private static class Callbacks extends HashMap<String, List<RequestCompleteCallback>> {
		private static final long serialVersionUID = -7922520696955139423L;
		
		/**
		 * Skips requests with no callback. A callback already in the URL's list is not added
		 * again, compared by equals, so two requests to the same URL with the same callback notify
		 * it once.
		 */
		public void add(IxterioREST.Request request) {
			if (request != null && request.getCallback() != null) {
				String key = request.getUrlWithParameters();
				RequestCompleteCallback callback = request.getCallback();
				
				if (containsKey(key)) {
					List<RequestCompleteCallback> callbacks = get(key);
					if (!callbacks.contains(callback)) {
						callbacks.add(callback);
					}
				} else {
					List<RequestCompleteCallback> callbacks = new ArrayList<IxterioService.RequestCompleteCallback>();
					callbacks.add(callback);
					put(key, callbacks);
				}
				SigmaLogger.v(TAG, "added callback: "+key);
			}
		}
		
		/**
		 * The key is dropped before each callback gets the same response, so a request with that
		 * key, even one a callback makes, starts a fresh list.
		 */
		public synchronized void performCallbacks(IxterioREST.Request request, NetworkResponse response) {
			if (request == null) return;
			
			String key = request.getUrlWithParameters();
			
			if (containsKey(key)) {
				SigmaLogger.v(TAG, "performing callbacks: "+key);
				List<RequestCompleteCallback> callbacks = remove(key);
				for (RequestCompleteCallback callback : callbacks) {
					if (callback != null) {
						callback.onComplete(response);
					}
				}
			}
		}
	}
	
	public static class IxterioServiceBinder extends Binder {
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void executeRequest(IxterioREST.Request request) {
			// From Honeycomb on, plain execute runs AsyncTasks one at a time, so the thread pool
			// executor lets requests run in parallel; older versions use execute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new AsyncRequest(request).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new AsyncRequest(request).execute();
			}
		}
	}
	
}
