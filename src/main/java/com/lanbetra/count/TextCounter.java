/*
 * Serves a small HTML page showing a hit count kept as a number in a text file, and adds one to
 * that number on each GET or POST. The file name comes from the query string, or from the "data"
 * init parameter when the query is empty. Only names taken from the request are checked: they must
 * resolve inside the web application folder, outside WEB-INF and META-INF, and name a file that is
 * absent or starts with a number. A shared table hands out one lock object per name string, so the
 * read, add and write steps for that name run one request at a time.
 */
package com.lanbetra.count;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * Sample text servlet output:
 <pre>
 &lt;html&gt;&lt;body style='margin-top:0;margin-left:0;margin-right:0;margin-bottom:0'&gt;
 &lt;span style='...'&gt;1000&lt;/span&gt;&lt;/body&gt;&lt;/html&gt;
 </pre>
 */


public class TextCounter extends HttpServlet {
    private final static String VERSION = "ver. 1.6";
    private final static String CPR = "TextCounter (c) Examplesoft mailto:contact@counter.example 1999-2007 ";
    /**
     * These defaults are replaced in init by the platform's line and file separators.
     */
    private static String NEWLINE = "\n";
    private static String SEPARATOR = "/";

    /**
     * Names the init parameter whose value is used only when the request has no query string.
     */
    private static final String DATA = "data";  //counter file name
    private static final String STYLE = "style"; //style for span elements

    private ServletContext context;
    /**
     * Static, so every instance shares it; init replaces it with a new table, so getLock must not
     * run before init.
     */
    private static Hashtable locks;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        context = config.getServletContext();
        NEWLINE = System.getProperty("line.separator");
        SEPARATOR = System.getProperty("file.separator");
        locks = new Hashtable();
        System.out.println(CPR + VERSION);
    }


    public void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, java.io.IOException {
        // POST is answered exactly like GET; the body is not read.
        doGet(req, resp);
    }


    public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, java.io.IOException {
        PrintWriter writer = resp.getWriter();
        resp.setContentType("text/html");

        String query = req.getQueryString();
        if (query == null) query = "";
        // The flag records whether the name came from the request, because only such names go
        // through isInsideBase and isCounterFile below.
        boolean fromRequest = query.length() > 0;
        // Gives null when the parameter is not set, which leads to the error text below.
        if (query.length() == 0) query = getInitParameter(DATA);

        writer.println("<html><body style='margin-top:0;margin-left:0;margin-right:0;margin-bottom:0'>");

        // For example, a query of "../x" resolves outside the application folder, so isInsideBase
        // is false and the error text is printed.
        if (query != null && (!fromRequest || isInsideBase(query) && isCounterFile(query))) {
            String preString = "";
            String style = getInitParameter(STYLE);
            // The style value is written into the attribute exactly as configured.
            if (style != null) preString += "<span style='" + style + "'>";
            String data = preString + updateCount(query);
            if (style != null) data += "</span>";
            writer.print(data);
        } else {
            writer.print("<br>Can not open data file");
        }
        writer.println("</body></html>");

        writer.flush();
        writer.close();

    }


    public String getServletInfo() {
        return "TextCounter servlet " + VERSION + " (c) Examplesoft " + " mailto: " + "contact@counter.example";
    }

    // File locks
    private static synchronized Object getLock(String key) {
        Object lock;
        if ((lock = locks.get(key)) != null) return lock;
        lock = new Object();
        locks.put(key, lock);
        return lock;
    }

    private String updateCount(String fileName) {
        long ct;

        // Holding the lock from read to write stops two requests from both reading 41 and both
        // writing 42.
        synchronized (getLock(fileName)) {
            File file = lookupFile(fileName);
            try {
                BufferedReader fin = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                String line = fin.readLine();
                fin.close();
                // For example, a file holding "41" gives 42. A missing file, an empty file
                // (readLine gives null) or text that is not a number throws, and the count
                // restarts at 1.
                ct = Long.parseLong(line);
                ++ct;
            } catch (Exception ex) {
                ct = 1;
            }
            FileWriter outS;
            try {
                // FileWriter creates or truncates the file; if writing fails, the message below is
                // returned instead of the count.
                outS = new FileWriter(file);
                PrintWriter out = new PrintWriter(outS);
                out.println("" + ct);
                out.close();
                outS.close();
            } catch (Exception ex) {
                return "can not write file";
            }
        }
        return ct + "";
    }

    // Value following the given name in the query string, up to the next '&'
    private String getFromQuery(String query, String name) {
        // For example, query "a=1&file=x&b=2" with name "file=" gives "x"; the first match
        // anywhere in the string is used.
        if (query == null) return "";
        int namePos;
        if ((namePos = query.indexOf(name)) < 0) return "";
        String postfix = query.substring(namePos + name.length());
        int ampPos;
        if ((ampPos = postfix.indexOf("&")) < 0) return postfix;
        return postfix.substring(0, ampPos);
    }

    private File lookupFile(String fileName) {
        File file = new File(fileName);
        // If getRealPath returns null, the two-argument File constructor treats the name as
        // relative to the working directory.
        return (file.isAbsolute()) ? file : new File(context.getRealPath("/"), fileName);
    }

    // Whether the file named in a request lies within the web application folder
    private boolean isInsideBase(String fileName) {
        String realPath = context.getRealPath("/");
        try {
            String base = new File(realPath == null ? "." : realPath).getCanonicalPath();
            String path = lookupFile(fileName).getCanonicalPath();
            // Canonical paths resolve ".." and links; the trailing separator stops a base of
            // "/app" from accepting "/app2/x".
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }

    // Whether the file named in a request may count: outside WEB-INF and META-INF, and new or holding a number
    private boolean isCounterFile(String fileName) {
        File file = lookupFile(fileName);
        String realPath = context.getRealPath("/");
        try {
            // The separator is appended so the protected folder itself, not only its contents,
            // matches; the comparison ignores case.
            String path = file.getCanonicalPath() + File.separator;
            for (String dir : new String[] {"WEB-INF", "META-INF"}) {
                String inf = new File(realPath == null ? "." : realPath, dir).getCanonicalPath() + File.separator;
                if (path.regionMatches(true, 0, inf, 0, inf.length())) return false;
            }
            // A file that does not exist yet is allowed; updateCount will create it holding 1.
            if (!file.exists()) return true;
            BufferedReader fin = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line = fin.readLine();
            fin.close();
            // Only the first line must parse; an empty file gives null here, which throws and
            // yields false.
            Long.parseLong(line);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

}
