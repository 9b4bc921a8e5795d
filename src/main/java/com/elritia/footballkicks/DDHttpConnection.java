package com.elritia.footballkicks;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One request, started at once on its own thread: a GET, or a POST of postdata when it is not
 * null. The body goes to the response in chunks.
 */
public class DDHttpConnection implements Runnable
{
	private static final int READ_CHUNK_LENGTH = 4096;
	
	private final DDHttpResponse m_response;
	private final int m_classid;
	private final int m_id;
	private final String m_url;
	private final byte[] m_postdata;
	/**
	 * Whether the body is also kept and handed to didComplete; otherwise it gets null.
	 */
	private final boolean m_keepResult;
	private volatile boolean m_cancel = false;
	private volatile boolean m_finished = false;
	
	public DDHttpConnection(DDHttpResponse response, int classid, int id, String url, byte[] postdata, boolean keepResult)
	{
		m_response = response;
		m_classid = classid;
		m_id = id;
		m_url = url;
		m_postdata = postdata;
		m_keepResult = keepResult;
		new Thread(this).start();
	}
	
	/**
	 * Stops the transfer; the response then gets didCancel.
	 */
	public void cancelDownload()
	{
		m_cancel = true;
	}
	
	/**
	 * Whether the body may still reach the response: not yet ended and not cancelled.
	 */
	public boolean isWriting()
	{
		return !m_finished && !m_cancel;
	}
	
	// Connection thread, DO NOT call directly
	public void run()
	{
		HttpURLConnection connection = null;
		InputStream input = null;
		ByteArrayOutputStream result = m_keepResult ? new ByteArrayOutputStream() : null;
		boolean success = false;
		
		try {
			connection = (HttpURLConnection)new URL(m_url).openConnection();
			connection.setDoInput(true);
			connection.setUseCaches(false);
			
			if (m_postdata != null) {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				OutputStream output = connection.getOutputStream();
				output.write(m_postdata);
				output.close();
			}
			
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				input = connection.getInputStream();
				byte[] chunk = new byte[READ_CHUNK_LENGTH];
				success = true;
				while (!m_cancel) {
					int readLength = input.read(chunk, 0, READ_CHUNK_LENGTH);
					if (readLength < 0 || m_cancel)
						break;
					if (!m_response.writeDownloadPacketToOutputFile(chunk, readLength)) {
						success = false;
						break;
					}
					if (result != null)
						result.write(chunk, 0, readLength);
				}
			}
		} catch (Exception e) {
			success = false;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
				}
			}
			if (connection != null)
				connection.disconnect();
		}
		
		m_finished = true;
		if (m_cancel)
			m_response.didCancel(m_classid, m_id);
		else if (success && result != null)
			m_response.didComplete(m_classid, m_id, result.toByteArray(), result.size());
		else if (success)
			m_response.didComplete(m_classid, m_id, null, 0);
		else
			m_response.didError(m_classid, m_id);
	}
}
