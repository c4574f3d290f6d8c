/*
 * Boots Jetty with the project's web.xml over an empty temporary web app folder, then drives the
 * counter at /count over HTTP and checks both the returned HTML and the files left in that folder.
 * Each test gets its own folder and server, started before it and stopped after it, so every count
 * begins from nothing.
 */
package com.lanbetra.count;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the servlet as web.xml registers it, in Jetty, over a fresh web app folder.
 */
public class TextCounterTest {
    /**
     * The count is wrapped in this tag, so tests match it followed by the number and the closing
     * tag.
     */
    private static final String SPAN = "<span style='font-weight:bold'>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Server server;
    private File base;

    @Before
    public void start() throws Exception {
        base = folder.newFolder("webapp");
        WebAppContext app = new WebAppContext();
        app.setDescriptor("src/main/webapp/WEB-INF/web.xml");
        app.setResourceBase(base.getPath());
        app.setContextPath("/");
        // Port 0 lets the system pick a free port, which send reads back from the first connector.
        server = new Server(0);
        server.setHandler(app);
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private String send(String method, String query) throws Exception {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // A null query asks for the default counter; otherwise the raw query string is passed on
        // as the data file name.
        URL url = new URL("http://localhost:" + port + "/count" + (query == null ? "" : "?" + query));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        // The refusal and write-failure cases are also expected to answer 200, with the message in
        // the body.
        assertEquals(200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void defaultCounterCountsInDataFile() throws Exception {
        assertTrue(send("GET", null).contains(SPAN + "1</span>"));
        assertTrue(send("GET", null).contains(SPAN + "2</span>"));
        // The default counter lives in count.txt in the web app folder and holds the last count as
        // text.
        assertEquals("2", Files.readString(new File(base, "count.txt").toPath()).trim());
    }

    @Test
    public void queryNamesItsOwnCounter() throws Exception {
        send("GET", null);
        // A separately named file starts at 1 and leaves the default counter untouched, so the
        // next default request gives 2.
        assertTrue(send("GET", "other.txt").contains(SPAN + "1</span>"));
        assertTrue(send("GET", null).contains(SPAN + "2</span>"));
    }

    @Test
    public void fileOutsideWebAppIsRefused() throws Exception {
        // Paths leaving the web app, an existing page and WEB-INF are all refused, and nothing is
        // created or overwritten.
        assertTrue(send("GET", "../outside.txt").contains("<br>Can not open data file"));
        assertFalse(new File(folder.getRoot(), "outside.txt").exists());
        File page = new File(base, "page.html");
        Files.writeString(page.toPath(), "<html></html>");
        assertTrue(send("GET", "page.html").contains("<br>Can not open data file"));
        assertEquals("<html></html>", Files.readString(page.toPath()));
        new File(base, "WEB-INF").mkdir();
        assertTrue(send("GET", "WEB-INF/other.txt").contains("<br>Can not open data file"));
        assertFalse(new File(base, "WEB-INF/other.txt").exists());
    }

    @Test
    public void postCountsAsGet() throws Exception {
        send("GET", null);
        assertTrue(send("POST", null).contains(SPAN + "2</span>"));
    }

    @Test
    public void folderCanNotBeWritten() throws Exception {
        // No folder named missing exists under the web app, so writing the counter there is
        // expected to fail with this message.
        assertTrue(send("GET", "missing/other.txt").contains("can not write file"));
    }
}
