/*
 * Runs the updater end to end against an HTTP site inside the test JVM. startSiteAndUpdater serves
 * a two-version list and one zip, points the updater.url property at that site, launches Main with
 * -channel=beta and waits for Main.windowController. The test marked @Order(1) runs before the
 * others and checks the window's first state. The other tests call run() on CheckUpdateTask,
 * DownloadFileTask and UnzipFileTask on the test thread and read get(). Every read of the window
 * goes through fx, which runs the read on the JavaFX thread.
 */
package com.gartalin.updater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartalin.updater.file.CheckUpdateTask;
import com.gartalin.updater.file.DownloadFileTask;
import com.gartalin.updater.file.UnzipFileTask;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Application;
import javafx.application.Platform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Starts the updater as a user does, against an update site inside the test, then runs each step's
 * task with the window it opened. Surefire runs it in target/test-run.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdaterTest {

	/**
	 * The entries hold their own names as content, so a file read back shows which entry it came
	 * from; the updater jar entry lets the install test check that this file is held back.
	 */
	static final byte[] ZIP = zip("client.txt", "lib/core.txt", "FSI Client Updater.jar");
	static HttpServer site;
	static String base;

	@BeforeAll
	static void startSiteAndUpdater() throws Exception {
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + site.getAddress().getPort();
		site.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Only the list and the 1.002 zip are answered; the list offers 1.001 and 1.002, so a
			// check from version 0 should pick 1.002.
			byte[] body = path.equals("/download.php") ? ("<clients>" + client("1.001") + client("1.002") + "</clients>").getBytes(StandardCharsets.UTF_8)
				: path.equals("/fsiclient-1.002.zip") ? ZIP : null;
			// A length of -1 tells HttpServer to send no body, which suits the 404 case.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		site.start();

		// Set before the launch, so the property is in place when the updater starts.
		System.setProperty("updater.url", base + "/download.php?xml=true");
		// Application.launch blocks until the application exits, so it runs on its own thread;
		// making that thread a daemon keeps it from holding the JVM open after the tests.
		Thread launcher = new Thread(() -> Application.launch(Main.class, "-channel=beta"));
		launcher.setDaemon(true);
		launcher.start();
		// Polls for up to 30 seconds (300 × 100 ms); if the window never opens, the first test's
		// assertNotNull reports it.
		for (int i = 0; i < 300 && Main.windowController == null; i++) Thread.sleep(100);
	}

	@AfterAll
	static void stopSite() {
		site.stop(0);
	}

	@Test
	@Order(1)
	void startOpensCheckStepAndKeepsTheGivenParameter() throws Exception {
		assertNotNull(Main.windowController, "the window did not open");
		assertEquals(Main.UpdateChannelTypes.BETA, Main.UpdateChannel);
		// BigDecimal.equals also compares scale, so the expected value needs exactly seven decimal
		// places; "0" alone would not match.
		assertEquals(new BigDecimal("0.0000000"), Main.CurrentVersion);
		assertTrue(fx(() -> !Main.windowController.Check_Pane.isDisable()
			&& Main.windowController.Download_Pane.isDisable()
			&& Main.windowController.Install_Pane.isDisable()
			&& Main.windowController.Accordion.getExpandedPane() == Main.windowController.Check_Pane));

		String offer = "Version 1.0020000 of the FSI Client is available";
		// The check runs in the background after start-up, so this polls the message for up to 10
		// seconds before asserting.
		for (int i = 0; i < 100 && !fx(() -> Main.windowController.Check_Message.getText()).contains(offer); i++) Thread.sleep(100);
		assertTrue(fx(() -> Main.windowController.Check_Message.getText()).contains(offer));
	}

	@Test
	void checkFindsTheNewestVersionAboveTheCurrentOne() throws Exception {
		CheckUpdateTask newer = new CheckUpdateTask(base + "/download.php?xml=true&type=BETA");
		newer.run();
		assertEquals(base + "/fsiclient-1.002.zip", newer.get());
		assertEquals("1.0020000", newer.AvailableVersion.get());

		BigDecimal current = Main.CurrentVersion;
		// Raising the current version to the newest listed one leaves nothing newer, so the check
		// should give null.
		Main.CurrentVersion = new BigDecimal("1.0020000");
		try {
			CheckUpdateTask none = new CheckUpdateTask(base + "/download.php?xml=true&type=BETA");
			none.run();
			assertNull(none.get());
		} finally {
			Main.CurrentVersion = current;
		}

		int closedPort;
		// Binding to port 0 and closing the socket right away gives a port with no listener, so
		// the connection is refused and the task is expected to give null rather than throw.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		CheckUpdateTask unreachable = new CheckUpdateTask("http://127.0.0.1:" + closedPort + "/download.php?xml=true&type=BETA");
		unreachable.run();
		assertNull(unreachable.get());
	}

	@Test
	void downloadSavesTheServedZip() throws Exception {
		DownloadFileTask download = new DownloadFileTask(base + "/fsiclient-1.002.zip");
		download.run();
		// The relative path resolves against the working directory.
		assertEquals(new File("Client Updates/fsiclient.latest.zip"), download.get());
		assertArrayEquals(ZIP, Files.readAllBytes(download.get().toPath()));

		// The site answers 404 for this name, and the task is expected to give null.
		DownloadFileTask missing = new DownloadFileTask(base + "/fsiclient-9.999.zip");
		missing.run();
		assertNull(missing.get());
	}

	@Test
	void installMovesTheFilesButKeepsTheUpdaterJar() throws Exception {
		// The temporary directory is created under the working directory rather than the system
		// temp folder.
		Path dir = Files.createTempDirectory(Path.of("."), "install");
		File update = dir.resolve("update.zip").toFile();
		Files.write(update.toPath(), ZIP);
		UnzipFileTask install = new UnzipFileTask(update, dir + "/unzip", dir + "/client");
		install.run();
		assertTrue(install.get());
		assertEquals("client.txt", Files.readString(dir.resolve("client/client.txt")));
		assertEquals("lib/core.txt", Files.readString(dir.resolve("client/lib/core.txt")));
		// The updater jar is expected to stay in the unzip folder and not be moved into the client
		// folder.
		assertTrue(Files.exists(dir.resolve("unzip/FSI Client Updater.jar")));
		assertFalse(Files.exists(dir.resolve("client/FSI Client Updater.jar")));

		File escaping = dir.resolve("escaping.zip").toFile();
		// An entry named ../outside.txt would resolve outside the target folder, so the task must
		// fail and write nothing above dir.
		Files.write(escaping.toPath(), zip("../outside.txt"));
		UnzipFileTask refused = new UnzipFileTask(escaping, dir + "/unzip-escaping", dir + "/client");
		refused.run();
		assertFalse(refused.get());
		assertFalse(Files.exists(dir.resolve("outside.txt")));

		// The zip comes through a pipe, held back before the second entry and then before the
		// central directory, so the window must show each entry while the task waits.
		Path piped = dir.resolve("piped.zip");
		// mkfifo needs a Unix-like system; waitFor makes sure the pipe exists before either end
		// opens it.
		new ProcessBuilder("mkfifo", piped.toString()).start().waitFor();
		byte[] two = zip("first.txt", "second.txt");
		// ISO_8859_1 maps each byte to one char, so string indexes equal byte offsets. "PK\3\4"
		// marks a local entry header, and the search starts at 1 to skip the first one at 0.
		// "PK\1\2" marks the start of the central directory.
		String text = new String(two, StandardCharsets.ISO_8859_1);
		int second = text.indexOf("PK\3\4", 1), directory = text.indexOf("PK\1\2");
		UnzipFileTask followed = new UnzipFileTask(piped.toFile(), dir + "/unzip-piped", dir + "/client");
		// The reader runs on another thread because opening a FIFO for writing blocks until a
		// reader opens it.
		new Thread(followed).start();
		try (FileOutputStream pipe = new FileOutputStream(piped.toFile())) {
			pipe.write(two, 0, second);
			assertTrue(installTextShows("Current: first.txt"));
			pipe.write(two, second, directory - second);
			assertTrue(installTextShows("Current: second.txt"));
			// Closing the pipe at the end of the try block gives the task end of stream.
			pipe.write(two, directory, two.length - directory);
		}
		assertTrue(followed.get(10, TimeUnit.SECONDS));
		assertEquals("second.txt", Files.readString(dir.resolve("client/second.txt")));
	}

	/**
	 * Builds one <client> element whose link names the zip after its version, for example 1.002 →
	 * /fsiclient-1.002.zip.
	 */
	static String client(String version) {
		return "<client><version>" + version + "</version><link>" + base + "/fsiclient-" + version + ".zip</link></client>";
	}

	/** A zip whose entries each hold their own name. */
	static byte[] zip(String... names) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (String name : names) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException ex) {
			// Checked exceptions can't leave a static field initializer, so the IOException is
			// wrapped.
			throw new IllegalStateException(ex);
		}
		return bytes.toByteArray();
	}

	/** Waits up to five seconds for the install step's text to hold the given line. */
	static boolean installTextShows(String line) throws Exception {
		for (int i = 0; i < 50 && !fx(() -> Main.windowController.Install_Text.getText()).contains(line); i++) Thread.sleep(100);
		// The last read after the loop decides the result, so a match on the final try still
		// counts.
		return fx(() -> Main.windowController.Install_Text.getText()).contains(line);
	}

	/** Reads the window on the JavaFX thread. */
	static <T> T fx(Callable<T> read) throws Exception {
		// A FutureTask carries the value back from the JavaFX thread. The 10-second get throws
		// TimeoutException if that thread is stuck.
		FutureTask<T> task = new FutureTask<>(read);
		Platform.runLater(task);
		return task.get(10, TimeUnit.SECONDS);
	}

}
