/*
 * Runs the maintenance servlet in an in-process Jetty and drives each of its pages by POSTing form
 * fields with a "cmd" code, then checks the returned HTML and the XML file on disk. Jetty, the
 * base URL, the XML file and its shipped bytes are static and set up once, before any test edits
 * the file. Each test instance keeps its own session cookie, so a test logs in before any other
 * command. After every test the shipped bytes are written back and reread, so the static property
 * state starts over.
 */
package com.valnevex.common.appproperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each page of AppPropertiesMaint, deployed by src/main/webapp/WEB-INF/web.xml in an in-process
 * Jetty on a free loopback port. The servlet edits the AppProperties.xml beside
 * AppProperties.class; the shipped file is put back after each test.
 */
public class AppPropertiesMaintTest {

	/**
	 * Shared by every test; set once in startJetty.
	 */
	static Server server;
	static String base;
	static File xmlFile;
	static byte[] shipped;

	/**
	 * Null until a reply carries Set-Cookie; a separate instance therefore holds a separate
	 * session.
	 */
	String sessionCookie;

	@BeforeClass
	public static void startJetty() throws Exception {
		// Port 0 lets the system pick a free port, so the real port can only be read from the
		// connector after start().
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		server.setHandler(new WebAppContext("src/main/webapp", "/"));
		server.start();
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		base = "http://127.0.0.1:" + port + "/AppPropertiesMaint";
		// Found through the AppProperties resource directory, so the test reads and restores the
		// same file the servlet edits.
		xmlFile = new File(new AppProperties().getResourceDir().getPath(), "AppProperties.xml");
		shipped = Files.readAllBytes(xmlFile.toPath());
	}

	@AfterClass
	public static void stopJetty() throws Exception {
		server.stop();
	}

	@After
	public void restoreShippedFile() throws Exception {
		Files.write(xmlFile.toPath(), shipped);
		// Without this reread, a test that switched the in-memory stage (cmd 30) would leave
		// production values for the next test.
		new AppProperties().readXML();
	}

	// posts the form fields (name, value, name, value...) with this test's session cookie
	String post(String... fields) throws Exception {
		// Fields come as name/value pairs: ("cmd","01","pw","changeme") gives
		// "cmd=01&pw=changeme"; only values are URL-encoded, and an odd count fails at fields[i +
		// 1].
		StringBuffer body = new StringBuffer();
		for (int i = 0; i < fields.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(fields[i]).append("=")
				.append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		URL url = new URL(base);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		if (sessionCookie != null)
			con.setRequestProperty("Cookie", sessionCookie);
		OutputStream out = con.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		// Checked before the body is read, so an error status fails the test here rather than in a
		// later assertion.
		assertEquals(200, con.getResponseCode());
		String setCookie = con.getHeaderField("Set-Cookie");
		if (setCookie != null)
			sessionCookie = setCookie.split(";")[0];
		InputStream in = con.getInputStream();
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1)
			page.write(buf, 0, n);
		in.close();
		// ISO-8859-1 turns each byte into one char, and CRLF becomes LF so the assertions can use
		// "\n".
		return page.toString("ISO-8859-1").replace("\r\n", "\n");
	}

	String login() throws Exception {
		return post("cmd", "01", "pw", "changeme");
	}

	String fileText() throws Exception {
		return new String(Files.readAllBytes(xmlFile.toPath()), "UTF-8");
	}

	@Test
	public void loginChecksFilePassword() throws Exception {
		assertTrue(post("cmd", "00").contains("<input type=\"text\" name=\"pw\""));
		assertTrue(post("cmd", "01", "pw", "wrong").contains("Bad Password"));
		String menu = login();
		assertFalse(menu.contains("Bad Password"));
		assertTrue(menu.contains("?cmd=99\"> logout </a>"));
		assertTrue(menu.contains("?cmd=40\"> edit file </a>"));
	}

	@Test
	public void showFileListsItsLines() throws Exception {
		login();
		String page = post("cmd", "02");
		assertTrue(page.contains("<TEXTAREA rows='40' style='width:95%;'>\n"
			+ "<PROPERTIES usestage=\"development\" pw=\"changeme\">\n  <STAGE name=\"development\">\n"));

		// another session's requests at the same time leave this one's command alone
		final AppPropertiesMaintTest other = new AppPropertiesMaintTest();
		other.login();
		// A one-element array lets the anonymous thread add to a count the test method reads.
		final int[] wrongPages = new int[1];
		Thread t = new Thread() {
			public void run() {
				try {
					for (int i = 0; i < 200; i++)
						if (!other.post("cmd", "25").contains("<h3>Properties</h3>"))
							wrongPages[0]++;
				} catch (Throwable exc) {
					wrongPages[0]++;
				}
			}
		};
		t.start();
		for (int i = 0; i < 200; i++)
			if (!post("cmd", "02").contains("<TEXTAREA rows='40'"))
				wrongPages[0]++;
		// Waits for the other session's loop before the count is checked.
		t.join();
		assertEquals(0, wrongPages[0]);
	}

	@Test
	public void changeStageRewritesUsestage() throws Exception {
		login();
		String page = post("cmd", "20");
		assertTrue(page.contains("value=\"development\" CHECKED >"));
		assertTrue(page.contains("value=\"production\">"));

		assertTrue(post("cmd", "21", "useStage", "development").contains("same as previous stage"));
		assertTrue(fileText().startsWith("<PROPERTIES usestage=\"development\" pw=\"changeme\">\n"));

		assertTrue(post("cmd", "21", "useStage", "production")
			.contains("stage changed from <b>development</b> to <b>production</b>"));
		assertTrue(fileText().startsWith("<PROPERTIES usestage=\"production\" pw=\"changeme\">\n"));

		// no stage chosen keeps the current one
		assertTrue(post("cmd", "21").contains("chosen stage <b>development</b> same as previous stage"));

		// usestage last in its tag, below an XML declaration
		String declared = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PROPERTIES pw=\"changeme\" usestage=\"development\">\n";
		// Puts pw before usestage and adds a declaration; the rewrite must change only the
		// usestage value and keep every other byte.
		Files.write(xmlFile.toPath(), (declared + "</PROPERTIES>\n").getBytes("UTF-8"));
		assertTrue(post("cmd", "21", "useStage", "production").contains("stage changed from"));
		assertEquals(declared.replace("development", "production") + "</PROPERTIES>\n", fileText());
	}

	@Test
	public void showHashMapListsCurrentStage() throws Exception {
		login();
		String page = post("cmd", "25");
		assertTrue(page.contains("mail.host\n</td><td align='center'>\nlocalhost\n"));
		assertTrue(page.contains("admins\n</td><td align='center'>\n[alice, bob]\n"));
		assertFalse(page.contains("mail.example.com"));
	}

	@Test
	public void rereadServesNewStage() throws Exception {
		login();
		post("cmd", "21", "useStage", "production");
		// Still the development value: the stage change reaches the map only through the cmd 30
		// reread below.
		assertTrue(post("cmd", "25").contains("\nlocalhost\n"));
		String page = post("cmd", "30");
		assertTrue(page.contains("<p>Done</p>"));
		assertTrue(page.contains("\nmail.example.com\n"));
		// The servlet runs in this JVM, so its reread changes the static properties this test
		// reads.
		assertEquals("mail.example.com", AppProperties.getProperty("mail.host"));
		assertTrue(post("cmd", "20").contains("value=\"production\" CHECKED >"));
	}

	@Test
	public void editFileWritesPostedText() throws Exception {
		login();
		String page = post("cmd", "40");
		assertTrue(page.contains("<TEXTAREA name=\"xmlfilecontents\" rows='40' style=';width:95%;'>\n"
			+ "<PROPERTIES usestage=\"development\" pw=\"changeme\">\n"));
		String edited = fileText().replace("\"localhost\"", "\"smtp.example.org\"");
		assertTrue(post("cmd", "41", "xmlfilecontents", edited).contains("XML file has been rewritten"));
		// The saved file is the posted text with the platform line separator appended.
		assertEquals(edited + System.lineSeparator(), fileText());
		assertTrue(post("cmd", "30").contains("\nsmtp.example.org\n"));
	}

	@Test
	public void logoutEndsLogin() throws Exception {
		login();
		assertTrue(post("cmd", "99").contains("Logged Out"));
		// Once logged out, each command answers with the password failure page.
		assertTrue(post("cmd", "02").contains("Bad Password"));
		assertTrue(post("cmd", "20").contains("Bad Password"));
	}
}
