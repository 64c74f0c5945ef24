/*
 * Stand-in for the sync and account service at sync.bibleapp.example (model/Sync.java and
 * model/User.java). Accounts and their records live in memory, per server instance.
 *
 * All requests are form-encoded (key, version, email, password, deviceid, platform, ...):
 *   POST /api/register  email, password    200 created (active at once), 409 already registered
 *   POST /api/login     email, password    200, 401 unknown e-mail or wrong password
 *   POST /api/recover   email              200 known e-mail (no mail is sent), 401 unknown
 *   POST /api/sync      + since, xml       step 1: 200 with <update> (records the device lacks or has
 *                                          older) and <need> (listed records the server lacks or has older)
 *   PUT  /api/sync      + xml              step 2: stores the records sent, 200
 * 400 for a missing field or unreadable XML; 401 for a sync with a wrong login.
 */
package localserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class SyncService implements HttpHandler {
	/** The record kinds the device syncs (model/Sync.java node2int), by element name. */
	private static final Set<String> KINDS = new HashSet<String>(java.util.Arrays.asList("folder", "bookmark", "note", "highlight", "marginnote"));

	static class Record {
		long modified;	// ms, from the record's modified attribute
		String xml;		// the record element as the device sent it
	}

	static class Account {
		String password;
		Map<String, Record> records = new LinkedHashMap<String, Record>();	// "kind:id" -> record
		Map<String, String> licenses = new LinkedHashMap<String, String>();	// volume -> version
	}

	private final Map<String, Account> accounts = new HashMap<String, Account>();

	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), op = path.substring(path.lastIndexOf('/') + 1), body = "";
		int code = 200;
		try {
			Map<String, String> form = parseForm(ex.getRequestBody());
			String email = form.get("email"), password = form.get("password");
			Account account = email == null ? null : accounts.get(email);
			boolean signedIn = account != null && account.password.equals(password);
			if (!path.endsWith("/api/" + op) || !(op.equals("register") || op.equals("login") || op.equals("recover") || op.equals("sync"))) {
				code = 404;
			} else if (email == null || (password == null && !op.equals("recover"))) {
				code = 400;
			} else if (op.equals("register")) {
				if (account != null) {
					code = 409;
				} else {
					account = new Account();
					account.password = password;
					accounts.put(email, account);
				}
			} else if (op.equals("recover")) {
				if (account == null) code = 401;
			} else if (!signedIn) {
				code = 401;
			} else if (op.equals("sync") && form.get("xml") != null && ex.getRequestMethod().equals("POST")) {
				body = compare(account, form.get("since"), parse(form.get("xml")));
			} else if (op.equals("sync") && form.get("xml") != null && ex.getRequestMethod().equals("PUT")) {
				store(account, parse(form.get("xml")));
			} else if (op.equals("sync")) {
				code = 400;
			}
		} catch (Exception e) {
			code = 400;
			body = "";
		}
		byte[] out = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/** Step 1: the device lists its records (kind, id, modified) and installed volumes. */
	private String compare(Account account, String since, Element root) throws ParseException {
		long sinceMs = since == null ? 0 : parseDate(since);
		StringBuilder update = new StringBuilder(), need = new StringBuilder();
		Set<String> listed = new HashSet<String>();
		NodeList items = root.getChildNodes();
		for (int i = 0; i < items.getLength(); i++) {
			if (!(items.item(i) instanceof Element)) continue;
			Element e = (Element) items.item(i);
			String kind = e.getTagName();
			if (kind.equals("license")) {
				listed.add("license:" + e.getAttribute("volume"));
				account.licenses.put(e.getAttribute("volume"), e.getAttribute("version"));
			} else if (KINDS.contains(kind)) {
				String key = kind + ":" + e.getAttribute("id");
				long modified = parseDate(e.getAttribute("modified"));
				Record r = account.records.get(key);
				listed.add(key);
				if (r == null || r.modified < modified) {
					need.append("<" + kind + " id=\"" + e.getAttribute("id") + "\"/>");
				} else if (r.modified > modified) {
					update.append(r.xml);
				}
			}
		}
		// Records changed on the server since the device's last sync that it did not list
		for (Map.Entry<String, Record> r : account.records.entrySet()) {
			if (!listed.contains(r.getKey()) && r.getValue().modified >= sinceMs) update.append(r.getValue().xml);
		}
		for (String volume : account.licenses.keySet()) {
			if (!listed.contains("license:" + volume)) update.append("<license volume=\"" + volume + "\"/>");
		}
		// The answer's root element is named as the device named its own.
		String name = root.getTagName();
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + name + "><update>" + update + "</update><need>" + need + "</need></" + name + ">";
	}

	/** Step 2: the full records the server asked for; a newer or equal record replaces the stored one. */
	private void store(Account account, Element root) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		NodeList items = root.getChildNodes();
		for (int i = 0; i < items.getLength(); i++) {
			if (!(items.item(i) instanceof Element) || !KINDS.contains(((Element) items.item(i)).getTagName())) continue;
			Element e = (Element) items.item(i);
			String key = e.getTagName() + ":" + e.getAttribute("id");
			Record r = new Record();
			r.modified = parseDate(e.getAttribute("modified"));
			Record old = account.records.get(key);
			if (old != null && old.modified > r.modified) continue;
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(e), new StreamResult(w));
			r.xml = w.toString();
			account.records.put(key, r);
		}
	}

	private static Element parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setExpandEntityReferences(false);
		return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim()))).getDocumentElement();
	}

	/** The date form of model/Sync.java: "yyyy-MM-dd HH:mm:ss Z". */
	private static long parseDate(String s) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).parse(s).getTime();
	}

	private static Map<String, String> parseForm(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : buf.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}
}
