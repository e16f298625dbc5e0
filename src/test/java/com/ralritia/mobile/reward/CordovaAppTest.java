/*
 * Robolectric tests that start the CordovaApp activity and check the files it leaves under a fixed
 * app data folder. They cover four things: the bundled page is copied into a versioned www folder
 * and loaded, update zips are applied in numeric version order, older version folders are removed,
 * and the LoadApp plugin downloads and unpacks a zip from a local HTTP server. clean runs before
 * and after every test, so no test sees files left by another.
 */
package com.ralritia.mobile.reward;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CordovaAppTest {
	static final Path APP_DIR = Paths.get("/data/data/com.ralritia.mobile.reward");
	static final Path WWW = APP_DIR.resolve("reward/1.0.1/www");
	static final Path PAGE = WWW.resolve("index.html");

	@Before
	@After
	public void clean() throws Exception {
		if (Files.exists(APP_DIR)) {
			// Deleting in reverse path order removes children before their folders, because
			// File.delete leaves a folder that is not yet empty in place.
			Files.walk(APP_DIR).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	@Test
	public void launchCopiesBundledPageAndLoadsIt() throws Exception {
		CordovaApp app = Robolectric.setupActivity(CordovaApp.class);
		assertTrue(Files.readString(PAGE).contains("<html>"));
		// The WebView is found by id 100, so the test depends on the activity giving its view that
		// id.
		assertEquals("file://" + PAGE, shadowOf((WebView) app.findViewById(100)).getLastLoadedUrl());
	}

	@Test
	public void updatePackagesApplyInNumericOrderAndRefuseEscapingEntries() throws Exception {
		Path zips = Files.createDirectories(APP_DIR.resolve("zip"));
		Files.write(zips.resolve("reward_1.0.2.zip"), zip("v.txt", "2"));
		// 1.0.10 must be applied after 1.0.2: as strings "1.0.10" sorts before "1.0.2", but
		// numerically 10 beats 2, so v.txt ends as "10". The "css/" entry is a folder entry with
		// empty content.
		Files.write(zips.resolve("reward_1.0.10.zip"), zip("v.txt", "10", "css/", "", "css/a.css", "body{}", "a.js", "var a;", "b.html", "<p>"));
		// An entry named "../evil.txt" would land outside www, so this package must be refused.
		Files.write(zips.resolve("reward_1.0.5.zip"), zip("../evil.txt", "x"));
		Files.write(zips.resolve("reward_1.1.1.zip"), zip("c.txt", "1"));
		Robolectric.setupActivity(CordovaApp.class);
		assertEquals("10", Files.readString(WWW.resolve("v.txt")));
		assertEquals("1", Files.readString(WWW.resolve("c.txt")));
		assertEquals("body{}", Files.readString(WWW.resolve("css/a.css")));
		// The test only requires that a.js and b.html differ from the raw zip bytes, not any
		// particular content.
		assertFalse("var a;".equals(Files.readString(WWW.resolve("a.js"))));
		assertFalse("<p>".equals(Files.readString(WWW.resolve("b.html"))));
		assertFalse(Files.exists(WWW.resolve("../evil.txt")));
		// Applied zips are deleted while the refused one stays, so it is the only file left.
		assertArrayEquals(new String[] {"reward_1.0.5.zip"}, zips.toFile().list());
	}

	@Test
	public void olderVersionsAreRemoved() throws Exception {
		// A stale 1.0.0 version folder that the launch must delete while keeping 1.0.1.
		Path old = Files.createDirectories(APP_DIR.resolve("reward/1.0.0/www")).resolve("index.html");
		Files.writeString(old, "old");
		Robolectric.setupActivity(CordovaApp.class);
		assertFalse(Files.exists(old));
		assertTrue(Files.exists(PAGE));
	}

	@Test
	public void secondStartKeepsCopiedPageAndRetriesFailedCopy() throws Exception {
		Robolectric.setupActivity(CordovaApp.class);
		Files.writeString(PAGE, "changed");
		Robolectric.setupActivity(CordovaApp.class);
		// A second launch must keep a page that already exists rather than copy the bundle over
		// it.
		assertEquals("changed", Files.readString(PAGE));

		clean();
		Files.createDirectories(WWW.getParent());
		// A plain file where the www folder should be makes the copy fail; once it is deleted, the
		// next start must copy again, so a failed copy is not remembered as done.
		Files.writeString(WWW, "a file where the folder goes");
		Robolectric.setupActivity(CordovaApp.class);
		Files.delete(WWW);
		Robolectric.setupActivity(CordovaApp.class);
		assertTrue(Files.exists(PAGE));
	}

	@Test
	public void loadAppPlugin() throws Exception {
		CordovaWebView view = (CordovaWebView) Robolectric.setupActivity(CordovaApp.class).findViewById(100);
		CordovaPlugin plugin = view.pluginManager.getPlugin("LoadApp");
		final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<PluginResult>();
		final List<Thread> threads = new CopyOnWriteArrayList<Thread>();
		// The callback records the thread of each result so that the fetch reply can be checked to
		// arrive off the main looper thread.
		CallbackContext callback = new CallbackContext("LoadApp0", view) {
			@Override
			public void sendPluginResult(PluginResult result) {
				threads.add(Thread.currentThread());
				results.add(result);
			}
		};
		final byte[] good = zip("sub/", "", "sub/a.txt", "a", "index.html", "page");
		final byte[] bad = zip("../evil.txt", "x");
		// Port 0 lets the system pick a free port, which is read back for the base URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestURI().getPath().equals("/good.zip") ? good : bad;
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		String dir = APP_DIR + "/remote_app/2.0/";
		PluginResult result;
		try {
			assertTrue(plugin.execute("fetch", new JSONArray().put(base + "/good.zip").put("2.0"), callback));
			result = results.poll(10, TimeUnit.SECONDS);
			assertNotSame(Looper.getMainLooper().getThread(), threads.get(0));
			assertEquals("a", Files.readString(Paths.get(dir, "sub/a.txt")));
			assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
			// A successful fetch replies with a file URL to index.html inside
			// remote_app/<version>/.
			assertEquals("file://" + dir + "index.html", result.getStrMessage());

			assertTrue(plugin.execute("fetch", new JSONArray().put(base + "/bad.zip").put("2.0"), callback));
			assertEquals(PluginResult.Status.ERROR.ordinal(), results.poll(10, TimeUnit.SECONDS).getStatus());
			assertFalse(Files.exists(Paths.get(dir, "../evil.txt")));
		} finally {
			server.stop(0);
		}
		assertTrue(plugin.execute("load", new JSONArray().put("2.0"), callback));
		// remove() does not wait, so the load reply must already be queued when execute returns.
		result = results.remove();
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		assertEquals(dir, result.getStrMessage());

		assertFalse(plugin.execute("unknown", new JSONArray(), callback));
	}

	/**
	 * Arguments are name/content pairs, and a name ending in "/" makes a folder entry. An odd
	 * count throws ArrayIndexOutOfBoundsException on the last name.
	 */
	private static byte[] zip(String... namesAndContents) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (int i = 0; i < namesAndContents.length; i += 2) {
			zip.putNextEntry(new ZipEntry(namesAndContents[i]));
			zip.write(namesAndContents[i + 1].getBytes("UTF-8"));
		}
		zip.close();
		return bytes.toByteArray();
	}

}
