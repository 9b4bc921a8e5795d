/*
 * Static native hooks that pass a user's login, logout, name, and score with rank to native code.
 */
package com.elritia.footballkicks;

public class DDOpenFeint {

	public native static void nativeUserLoggedIn(String name);
	public native static void nativeUserLoggedOut();
	public native static void nativeGetUname(String name);
	public native static void nativeUserScoreRetrieved(String name, int score, int rank);
}
