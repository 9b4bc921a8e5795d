/*
 * Runs one HTTP request on its own thread and keeps the reply body for a polling caller to
 * collect. The constructor builds the worker thread, start() records the start time and launches
 * it, and run() sends headers and body, reads the response into a growing buffer, and sets the
 * volatile state. Other threads read that state through getState(), which reports a request still
 * in progress as an error once the timeout has passed. They read the body only after success, and
 * stop() just raises a flag that run() checks once the response code is known.
 */
package com.elritia.phoenix;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DCHttpConnection implements Runnable {

	/**
	 * The constructor picks a constant by its position, so the int method 0 to 3 maps to NONE,
	 * POST, GET and PUT in this declared order, and reordering the constants changes which verb
	 * callers get.
	 */
	public enum HTTP_METHODS {
		METHOD_NONE("NONE"),
		METHOD_POST("POST"),
		METHOD_GET("GET"),
		METHOD_PUT("PUT");
		
		private final String mMethod;

		private HTTP_METHODS(final String method) {
			mMethod = method;
		}

		public String getValue() {
			return mMethod;
		}
	}

	/**
	 * These getValue() codes are what DCHttpManager.status() returns, so callers depend on them.
	 */
	public enum CONNECTION_STATE {
		CONNECTION_ERROR(-1), // Generic error or timeout
		CONNECTION_IN_PROGRESS(0), // Request sent and waiting for response
		CONNECTION_FINISHED_FAILED(1), // Cancelled, failed during transfer or answered with an HTTP error
		CONNECTION_FINISHED_SUCCESS(2); // Response body received
		
		private final int mID;
		
		private CONNECTION_STATE(final int id) {
			mID = id;
		}
		
		public int getValue() {
			return mID;
		}
	}  

	/**
	 * The receive buffer starts at this size and grows by this many bytes each time it fills.
	 */
	private static final int READ_CHUNK_LENGTH = 4096;

	private final int mID;
	private final String mURL; 
	private final HTTP_METHODS mMethod;
	private final byte[] mHeaders;
	private final byte[] mData;
	private int mTimeout;
	private byte[] mReceivedData;
	private int mReceivedDataLength;
	/**
	 * Written by stop() on the caller's thread and read by run() on the worker, hence volatile.
	 */
	private volatile boolean mCancel;
	private boolean mCallNative;
	private Thread mThread;
	/**
	 * Written by the worker once the outcome is known and read by the polling thread.
	 */
	private volatile CONNECTION_STATE mState;
	/**
	 * Set by start(); before that it is 0, so any positive timeout already counts as expired.
	 */
	private long mConnectionStart;
	
	public DCHttpConnection(final int id, final String url, final int method, final byte[] headers, final byte[] data, final int timeout, final boolean callNative) { 
		mState = CONNECTION_STATE.CONNECTION_IN_PROGRESS;
		mID = id;
		mURL = url;
		// An index outside 0 to 3 throws ArrayIndexOutOfBoundsException here, before any thread
		// exists.
		mMethod = HTTP_METHODS.values()[method];
		mHeaders = headers;
		mData = data;
		mTimeout = timeout;
		mReceivedData = null;
		mReceivedDataLength = 0;
		mCancel = false;
		mCallNative = callNative;
		// The thread is created but not started; a Thread can be started only once.
		mThread = new Thread(this);
	}

	public int getID() {
		return mID;
	}
	
	public CONNECTION_STATE getState() {
		// Only the in-progress state is overridden; with mTimeout 5000 and 6000 ms elapsed, a
		// running request reads as CONNECTION_ERROR while its worker may still be working.
		return (mState == CONNECTION_STATE.CONNECTION_IN_PROGRESS && isTimeout()) ? CONNECTION_STATE.CONNECTION_ERROR : mState;
	}
	
	// Returns true if connection timeout; a timeout of 0 never expires, as for HttpURLConnection
	public boolean isTimeout() {
		return mTimeout > 0 && (System.currentTimeMillis() - mConnectionStart) >= mTimeout;
	}
	
	// Returns received data, only valid when state is CONNECTION_FINISHED_SUCCESS
	public byte[] getReceivedData() {
		switch (mState) {
		case CONNECTION_FINISHED_SUCCESS: 
			return mReceivedData;
		default:
			return null;
		}
	}
	
	// Returns received data length, only valid when state is CONNECTION_FINISHED_SUCCESS 
	public int getReceivedDataLength() {
		switch (mState) {
		case CONNECTION_FINISHED_SUCCESS: 
			return mReceivedDataLength;
		default:
			return 0;
		}
	}
	
	public boolean shouldCallNative() {
		return mCallNative;
	}
	
	// Clear received data
	public void clear() {
		mReceivedData = null;
		mReceivedDataLength = 0;
		// With the thread reference dropped, start() cannot be called again after clear().
		mThread = null;
	}
	
	// Start connection
	public void start() {
		mConnectionStart = System.currentTimeMillis();
		mThread.start();
	}
	
	// Stops connection
	public void stop() {
		mCancel = true;
	}
	
	// Connection thread, DO NOT call directly
	public void run() {
		HttpURLConnection connection = null;
		OutputStream output = null;
		InputStream input = null;
		
		try {
			URL url = new URL(mURL);
			connection = (HttpURLConnection)url.openConnection();
			// The same value bounds connecting and each read separately, apart from the overall
			// limit that isTimeout() checks.
			connection.setConnectTimeout(mTimeout);
			connection.setReadTimeout(mTimeout);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod(mMethod.getValue());
			
			System.out.println("Http url " + mURL);
			
			if (mHeaders != null) {
				// Each match takes a name up to the first colon and a value up to the line end,
				// skipping spaces or tabs after the colon. For example, "Accept:
				// text/plain\r\nX-A:1" adds Accept=text/plain and X-A=1, and a line with no colon
				// adds nothing.
				Pattern pattern = Pattern.compile("([^:\\r\\n]+):[ \\t]*([^\\r\\n]*)");
				Matcher matcher = pattern.matcher(new String(mHeaders));
				while(matcher.find()) connection.addRequestProperty(matcher.group(1), matcher.group(2));
			}
			
			if (mData != null) {
				System.out.println("Http send data");
				connection.setDoOutput(true);
				connection.addRequestProperty("Content-Length", "" + mData.length);
				output = connection.getOutputStream();
				output.write(mData);
				output.flush();
			}

		    int result;
		    try {
				// A failure here gives -1, which is outside 200 to 299, so the error-stream path
				// is taken.
				result = connection.getResponseCode();
		    } catch (Exception e) { 
		    	result = -1;
		    }

			// Cancellation is checked only here, after the request is sent and the code obtained;
			// a stop() during the read loop does not interrupt it.
			if (mCancel) {
				mState = CONNECTION_STATE.CONNECTION_FINISHED_FAILED;
			} else {
				// Only 2xx counts as success; other codes still read the error body, but the state
				// ends as FINISHED_FAILED.
				final boolean success = result >= HttpURLConnection.HTTP_OK && result < HttpURLConnection.HTTP_MULT_CHOICE;
				if (success) input = connection.getInputStream();
				else input = connection.getErrorStream();
			
				int offset = 0, length = READ_CHUNK_LENGTH;
				mReceivedData = new byte[length];
				while(true) {
					// offset counts bytes filled so far and length the free space left; a negative
					// result means end of stream.
					int readLength = input.read(mReceivedData, offset, length);
					if (readLength < 0) {
						// The array can be longer than the data, so offset is the valid length.
						mReceivedDataLength = offset;
						input.close();
						input = null;
						mState = success ? CONNECTION_STATE.CONNECTION_FINISHED_SUCCESS : CONNECTION_STATE.CONNECTION_FINISHED_FAILED;
						break;
					} else {
						offset += readLength;
						length -= readLength;
		
						// A full buffer grows by one chunk with the filled bytes copied over;
						// after 4096 bytes it becomes 8192 long, with offset 4096 and length 4096.
						if (length <= 0) {
							length = READ_CHUNK_LENGTH;
							byte[] oldData = mReceivedData;
							mReceivedData = new byte[offset + length];
							System.arraycopy(oldData, 0, mReceivedData, 0, offset);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception from URL parsing, connecting, writing or reading ends the request as
			// FINISHED_FAILED.
			mState = CONNECTION_STATE.CONNECTION_FINISHED_FAILED;
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
				}
				output = null;
			}
			
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
				}
				input = null;
			}
			
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		}
	}
}
