/*
 * Drives DCHttpManager requests against a local HTTP server whose handlers echo the request, fail
 * with 500, answer 204 with no body, or hold until released, and checks what reaches the engine.
 * Each test issues a request, then finish waits out the transfer, advances the clock and pumps the
 * manager, so results reach the engine during the pump. The engine's record of native calls is
 * cleared just before the pump, so the first recorded completion or failure belongs to that
 * request.
 */
package com.elritia.phoenix;

import static org.junit.Assert.*;

import com.elritia.footballkicks.Engine;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The engine's HTTP requests, through the DCHttpManager that DCCore builds.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest
{
	/**
	 * Method codes passed to request: 1 sends POST and 2 sends GET, as the echoed method in m_seen
	 * shows.
	 */
	private static final int POST = 1, GET = 2;

	/**
	 * Holds the /slow handler until tearDown counts it down, or for at most 10 seconds, so a slow
	 * request stays in progress while the test runs.
	 */
	private final CountDownLatch m_release = new CountDownLatch(1);
	private HttpServer m_server;
	private DCHttpManager m_manager;
	private String m_seen;

	@Before
	public void setUp() throws Exception
	{
		m_server = Engine.server();
		m_server.createContext("/echo", exchange -> {
			// Joins method, both headers and body with spaces; a missing header prints as null, so
			// a bare GET with no body reads "GET null null ".
			m_seen = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-One") + " "
					+ exchange.getRequestHeaders().getFirst("X-Two") + " " + new String(exchange.getRequestBody().readAllBytes());
			exchange.sendResponseHeaders(200, 5);
			exchange.getResponseBody().write("hello".getBytes());
			exchange.close();
		});
		m_server.createContext("/error", exchange -> {
			exchange.sendResponseHeaders(500, 4);
			exchange.getResponseBody().write("oops".getBytes());
			exchange.close();
		});
		m_server.createContext("/empty", exchange -> {
			// A length of -1 sends no response body, and the test expects an empty completion for
			// it.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		m_server.createContext("/slow", exchange -> {
			try {
				m_release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		Engine.start();
		m_manager = DCCore.getInstance().getDCHttpManager();
	}

	@After
	public void tearDown()
	{
		m_release.countDown();
		m_server.stop(0);
	}

	/** Waits until the request is no longer in progress, then pumps it to the engine after its timeout. */
	private void finish(int request) throws InterruptedException
	{
		// Status 0 means still in progress; polls every 10 ms for at most 1000 tries, about 10
		// seconds.
		for (int i = 0; i < 1000 && m_manager.status(request) == 0; i++)
			Thread.sleep(10);
		// 61 seconds is past the largest timeout used here, 60000 ms.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
		Engine.clear();
		m_manager.pump();
		assertEquals(-1, m_manager.status(request));
	}

	private static String body(Object[] complete)
	{
		// A completion carries the request id at [1], a byte buffer at [2] and its used length at
		// [3]; only that many bytes are read.
		return new String((byte[])complete[2], 0, (Integer)complete[3]);
	}

	@Test
	public void requestWithHeadersAndBodyRoundTrips() throws Exception
	{
		// Headers go in as one block; both the CRLF and the bare LF separators split them, and the
		// value two words keeps its inner space.
		int request = m_manager.request(Engine.url(m_server, "/echo"), POST, "X-One: 1\r\nX-Two: two words\n".getBytes(), "data=5".getBytes(), 10000, true);
		finish(request);
		assertEquals("POST 1 two words data=5", m_seen);
		Object[] complete = Engine.calls("nativeOnConnectionComplete").get(0);
		assertEquals(request, complete[1]);
		assertEquals("hello", body(complete));

		// A timeout of 0 waits without limit.
		request = m_manager.request(Engine.url(m_server, "/echo"), GET, null, null, 0, true);
		finish(request);
		assertEquals("GET null null ", m_seen);
		assertEquals("hello", body(Engine.calls("nativeOnConnectionComplete").get(0)));
	}

	@Test
	public void failuresReachTheEngine() throws Exception
	{
		// An error answer fails; a success with no content completes.
		int request = m_manager.request(Engine.url(m_server, "/error"), GET, null, null, 10000, true);
		finish(request);
		assertArrayEquals(new Object[] {"nativeOnConnectionFailed", request}, Engine.calls("nativeOnConnectionFailed").get(0));
		request = m_manager.request(Engine.url(m_server, "/empty"), GET, null, null, 10000, true);
		finish(request);
		assertEquals("", body(Engine.calls("nativeOnConnectionComplete").get(0)));

		// Binding port 0 and closing the socket gives a free port with no listener, so the
		// connection is refused and the request must fail.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		request = m_manager.request("http://127.0.0.1:" + socket.getLocalPort() + "/", GET, null, null, 10000, true);
		finish(request);
		assertArrayEquals(new Object[] {"nativeOnConnectionFailed", request}, Engine.calls("nativeOnConnectionFailed").get(0));

		request = m_manager.request(Engine.url(m_server, "/slow"), GET, null, null, 10000, true);
		// Cancelling sets the status to -1 at once, with no pump.
		m_manager.cancel(request);
		assertEquals(-1, m_manager.status(request));

		// With a 60000 ms timeout the held request is still in progress; moving the clock past it
		// makes it end as a failure with no completion.
		request = m_manager.request(Engine.url(m_server, "/slow"), GET, null, null, 60000, true);
		assertEquals(0, m_manager.status(request));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
		finish(request);
		assertArrayEquals(new Object[] {"nativeOnConnectionFailed", request}, Engine.calls("nativeOnConnectionFailed").get(0));
		assertTrue(Engine.calls("nativeOnConnectionComplete").isEmpty());
	}
}
