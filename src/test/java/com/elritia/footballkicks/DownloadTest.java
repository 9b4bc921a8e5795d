/*
 * Checks the renderer's pack download against a local HttpServer: a full body lands in the pack
 * file byte for byte, a 404 reaches the engine as a failure, closed slots can be reused for more
 * downloads than there are slots, and a transfer held open refuses a second request and can then
 * be cancelled. The transfer runs on its own thread, so each test waits for the recorded native
 * callback with Engine.await or polls the file size.
 */
package com.elritia.footballkicks;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The pack download: javaHTTPConnection streams a URL into the pack file.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
	/**
	 * Ten thousand random bytes from seed 7, so every run sends the same body, and a body too
	 * large for one 4096-byte chunk.
	 */
	private final byte[] m_body = new byte[10000];
	/**
	 * Holds the /slow handler open; tearDown counts it down too, so a failed test does not leave a
	 * server thread waiting the full 10 s.
	 */
	private final CountDownLatch m_release = new CountDownLatch(1);
	private HttpServer m_server;
	private DemoRenderer m_renderer;

	@Before
	public void setUp() throws Exception
	{
		new Random(7).nextBytes(m_body);
		m_server = Engine.server();
		m_server.createContext("/pack", exchange -> {
			exchange.sendResponseHeaders(200, m_body.length);
			exchange.getResponseBody().write(m_body);
			exchange.close();
		});
		m_server.createContext("/missing", exchange -> {
			// A length of -1 sends no body at all.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		// Sends one chunk, then holds the transfer open until the test releases it.
		m_server.createContext("/slow", exchange -> {
			// A length of 0 makes the server use chunked encoding, so the client cannot see the
			// end of the body until the exchange closes.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(m_body, 0, 4096);
			out.flush();
			try {
				m_release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			exchange.close();
		});
		m_renderer = Engine.renderer(Engine.start().get());
		// The pack file is expected to exist before any download has run.
		assertEquals(1, m_renderer.doesExternalStoragePrivateFileExist());
	}

	@After
	public void tearDown()
	{
		m_release.countDown();
		m_server.stop(0);
	}

	@Test
	public void downloadsThePackFile() throws Exception
	{
		assertTrue(m_renderer.javaHTTPConnection(3, 100, Engine.url(m_server, "/pack"), null));
		Object[] success = Engine.await("nativeHttpConnectionSuccess");
		assertEquals(3, success[1]);
		assertEquals(100, success[2]);
		// closeHTTPConnection must succeed after a completed transfer; the file's size and bytes
		// are checked after it.
		assertTrue(m_renderer.closeHTTPConnection());

		assertEquals(m_body.length, m_renderer.getExternalStoragePrivateFileSize());
		File pack = new File(new String(m_renderer.getExternalStoragePrivateFileFilename()));
		assertArrayEquals(m_body, Files.readAllBytes(pack.toPath()));
	}

	@Test
	public void failuresReachTheEngineAndClosedSlotsAreReused() throws Exception
	{
		assertTrue(m_renderer.javaHTTPConnection(3, 7, Engine.url(m_server, "/missing"), null));
		// A 404 is expected as one failure call carrying the class id and id that were given.
		assertArrayEquals(new Object[] {"nativeHttpConnectionFailure", 3, 7}, Engine.await("nativeHttpConnectionFailure"));
		m_renderer.closeHTTPConnection();

		// More downloads than there are slots, each closed: all succeed.
		for (int id = 100; id <= 108; id++)
		{
			Engine.clear();
			assertTrue(m_renderer.javaHTTPConnection(3, id, Engine.url(m_server, "/pack"), null));
			assertEquals(id, Engine.await("nativeHttpConnectionSuccess")[2]);
			assertTrue(m_renderer.closeHTTPConnection());
		}

		// Cancelling deletes the partial file.
		Engine.clear();
		assertTrue(m_renderer.javaHTTPConnection(3, 200, Engine.url(m_server, "/slow"), null));
		// Polls for up to 10 s until the first chunk reaches the file, since the writes happen on
		// the connection thread.
		for (int i = 0; i < 1000 && m_renderer.getExternalStoragePrivateFileSize() <= 0; i++)
			Thread.sleep(10);
		assertEquals(4096, m_renderer.getExternalStoragePrivateFileSize());
		// A second request while the first still writes leaves the pack file alone.
		assertFalse(m_renderer.javaHTTPConnection(3, 201, Engine.url(m_server, "/pack"), null));
		Thread.sleep(100);
		assertEquals(4096, m_renderer.getExternalStoragePrivateFileSize());
		m_renderer.cancelDownload();
		assertEquals(-1, m_renderer.getExternalStoragePrivateFileSize());
		// Releasing the handler lets the server end the body; after that no success may have been
		// recorded for the cancelled transfer.
		m_release.countDown();
		Thread.sleep(100);
		assertTrue(Engine.calls("nativeHttpConnectionSuccess").isEmpty());
	}
}
