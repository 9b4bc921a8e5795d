package com.elritia.footballkicks;

/**
 * Receives what a DDHttpConnection gets: the body in chunks, then one of the three endings.
 */
public interface DDHttpResponse
{
	/**
	 * Returns false when the chunk could not be kept, which ends the transfer as an error.
	 */
	public boolean writeDownloadPacketToOutputFile(byte[] data, int size);
	public void didComplete(int classid, int id, byte[] result, int resultlen);
	public void didError(int classid, int id);
	public void didCancel(int classid, int id);
}
