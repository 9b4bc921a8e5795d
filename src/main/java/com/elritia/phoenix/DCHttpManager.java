/*
 * Tracks running HTTP requests by integer id and reports finished ones to native code. request()
 * starts a connection and stores it under a fresh id. pump(), called repeatedly by its owner,
 * checks each state, passes the body or a failure notice to native code when callNative was set,
 * then drops finished entries. status() and cancel() look connections up by the same id.
 */
package com.elritia.phoenix;

import android.util.SparseArray;

import java.util.ArrayList;

public class DCHttpManager {

	private SparseArray<DCHttpConnection> mConnections;
	/**
	 * Ids to drop are gathered during the scan and removed afterwards, so the indexed keyAt loop
	 * does not change under it.
	 */
	private ArrayList<Integer> mRemoveList; 
	/**
	 * Ids count up from 0 and are never reused.
	 */
	private int mCumulativeID; 
	
	public DCHttpManager() {
		mConnections = new SparseArray<DCHttpConnection>();
		mRemoveList = new ArrayList<Integer>();
		mCumulativeID = 0;

		nativeInit();
	}
	
	public void pump() {
		// Check connections status'
		int size = mConnections.size();
		for (int i = 0; i < size; ++i) {
			final int request = mConnections.keyAt(i);
			final DCHttpConnection connection = mConnections.get(request);
			if (connection != null) {
				switch (connection.getState()) {
					case CONNECTION_ERROR:
					case CONNECTION_FINISHED_FAILED:
						// stop() only sets the cancel flag; a timed-out worker may still be
						// running, but the entry is forgotten after this pump.
						connection.stop();
						if (connection.shouldCallNative()) nativeOnConnectionFailed(request);
						mRemoveList.add(request);
						break;
						
					case CONNECTION_FINISHED_SUCCESS:
						if (connection.shouldCallNative()) {
							final byte[] data = connection.getReceivedData();
							final int dataLength = connection.getReceivedDataLength();
							nativeOnConnectionComplete(request, data, dataLength);
						}
						// Releases the body buffer once native code has been handed it.
						connection.clear();
						mRemoveList.add(request);
						break;

					default:
						break;
				}
			}
		}

		// Remove connections
		if (!mRemoveList.isEmpty()) { 
			for (Integer request : mRemoveList) mConnections.remove(request);
			mRemoveList.clear();
		}
	}
	
	public int request(final String url, final int method, final byte[] headers, final byte[] data, final int timeout, final boolean callNative) {
		final int id = getNewID();
		DCHttpConnection connection = new DCHttpConnection(id, url, method, headers, data, timeout, callNative);
		connection.start();
		mConnections.put(id, connection);
		
		return id;
	}
	
	public void cancel(final int request) {
		DCHttpConnection connection = mConnections.get(request);
		if (connection != null) {
			connection.stop();
			// Removed at once, so pump() never reports a cancelled request to native code.
			mConnections.remove(request);
		}
	}
	
	public int status(final int request) {
		final DCHttpConnection connection = mConnections.get(request);
		// An id that is unknown, already reported or cancelled reads as CONNECTION_ERROR (-1).
		return (connection != null) ? connection.getState().getValue() : DCHttpConnection.CONNECTION_STATE.CONNECTION_ERROR.getValue();
	}
	
	private int getNewID() {
		return mCumulativeID++;
	}
	
	private native void nativeInit();
	private native void nativeOnConnectionComplete(int request, byte[] data, int length);
	private native void nativeOnConnectionFailed(int request);
}
