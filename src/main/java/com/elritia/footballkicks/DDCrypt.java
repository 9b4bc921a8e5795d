package com.elritia.footballkicks;

/**
 * The store receipts' cipher: a symmetric one, so crypt applied twice gives back the text.
 */
public class DDCrypt
{
	private static final String KEY = "Receipt-Key-0451";
	
	private static DDCrypt m_instance = null;
	
	public static DDCrypt setup()
	{
		if (m_instance == null)
			m_instance = new DDCrypt();
		return m_instance;
	}
	
	/**
	 * Scrambles the buffer in place, each char against the key's char at its position.
	 */
	public void crypt(StringBuffer data)
	{
		for (int i = 0; i < data.length(); i++)
			data.setCharAt(i, (char)(data.charAt(i) ^ KEY.charAt(i % KEY.length())));
	}
	
	/**
	 * Two lowercase hex digits for each char (its low byte).
	 */
	public static String stringToHex(String s)
	{
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
			hex.append(String.format("%02x", s.charAt(i) & 0xff));
		return hex.toString();
	}
}
