/*
 * Starts an in-process Apache FtpServer with one user and a writable home, writes a file into the
 * activity's cache directory, and runs DataUploader.uploadFile on its own thread. The listener
 * turns each callback into a string in heard, so a test compares the whole sequence of events with
 * one list. A test that starts a server keeps it in the server field, and stopServer stops it
 * after the test.
 */
package de.quaribex.iknixlib.config;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import de.quaribex.iknixlib.Wait;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.UserFactory;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Issue 6, job 2: DataUploader stores a file of the cache directory on an FTP server (Apache
 * FtpServer on 127.0.0.1:21, user "pi", home under target/), and its listener hears how it went.
 */
@RunWith(RobolectricTestRunner.class)
public class DataUploaderTest {

	/**
	 * Relative to the working directory; its config subdirectory is where the uploads go.
	 */
	public static final File HOME = new File("target/ftp-home");

	Activity activity;
	FtpServer server;
	/**
	 * Copy-on-write because the callbacks arrive on the upload thread while the test thread reads
	 * the list.
	 */
	final List<String> heard = new CopyOnWriteArrayList<>();

	/**
	 * Each callback adds a prefix plus its argument, so both the order and the reported text can
	 * be checked.
	 */
	final UploadListener listener = new UploadListener() {
		public void didUploadFile(String s) {
			heard.add("uploaded " + s);
		}

		public void loadError(String s) {
			heard.add("error " + s);
		}

		public void loadBegin() {
			heard.add("begin");
		}

		public void loadComplete() {
			heard.add("complete");
		}
	};

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The uploads name "config" as their directory, so it is created before any server starts.
		new File(HOME, "config").mkdirs();
	}

	@After
	public void stopServer() {
		// The field is null when no server was started or a test has already stopped its own,
		// which avoids a second stop.
		if (server != null)
			server.stop();
	}

	/** Starts the server with the user "pi" and the given password. */
	public static FtpServer startServer(String password) throws Exception {
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		// With clear-text encryption the password is stored and compared exactly as given.
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager userManager = users.createUserManager();
		UserFactory pi = new UserFactory();
		pi.setName("pi");
		pi.setPassword(password);
		pi.setHomeDirectory(HOME.getAbsolutePath());
		// Without write permission the server would refuse to store the file.
		pi.setAuthorities(List.of(new WritePermission()));
		userManager.save(pi.createUser());
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		listenerFactory.setPort(21);
		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listenerFactory.createListener());
		factory.setUserManager(userManager);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	/** Uploads off the main thread, as an app must, and waits for the end (at most 15 s). */
	void upload(String fileName, String where) throws InterruptedException {
		Thread t = new Thread(() -> new DataUploader(activity, listener).uploadFile(fileName, "127.0.0.1", where));
		t.start();
		// join returns after 15 s even if the upload still runs; the assertions then see only what
		// was heard by then.
		t.join(15000);
	}

	@Test
	public void uploadsAFileOfTheCacheDirectory() throws Exception {
		// The test expects the upload to succeed with this password; the second test expects a
		// login with another one to fail.
		server = startServer("YOUR_FTP_PASSWORD");
		File stored = new File(HOME, "config/openhab.cfg");
		// Removed first so a copy left by an earlier run cannot satisfy the content check.
		stored.delete();
		Files.writeString(new File(activity.getCacheDir(), "openhab.cfg").toPath(), "knx:ip=127.0.0.1\n");

		upload("openhab.cfg", "config");
		// Exactly these two events: neither complete nor an error is expected on success.
		assertEquals(List.of("begin", "uploaded openhab.cfg"), heard);
		assertEquals("knx:ip=127.0.0.1\n", Files.readString(stored.toPath(), StandardCharsets.UTF_8));
		// the uploader has closed its connection
		FtpStatistics stats = ((DefaultFtpServer) server).getServerContext().getFtpStatistics();
		// The connection count is polled because the server may register the close only after the
		// listener has already heard the upload.
		Wait.until("the upload's connection closed", () -> stats.getCurrentConnectionNumber() == 0);
	}

	@Test
	public void aRefusedLoginAndAnAbsentServerAreReported() throws Exception {
		Files.writeString(new File(activity.getCacheDir(), "5zones.rules").toPath(), "rule\n");
		// Under this password the login fails, which the uploader reports as a failed connection.
		server = startServer("another password");
		upload("5zones.rules", "config");
		// Nothing listens on the port afterwards, and the null keeps stopServer from stopping it
		// again.
		server.stop();
		server = null;
		upload("5zones.rules", "config");
		// A refused login and an absent server are expected to give the same message.
		assertEquals(List.of("error Could not connect.", "error Could not connect."), heard);
	}
}
