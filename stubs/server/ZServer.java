/*
 * Stand-in for the app's own server, on 127.0.0.1 only (port: first argument, 8329 when none;
 * data folder: second argument, stubs/server/data when none).
 * POST /axis2/services/ZComm takes the SOAP 1.1 call commV1(ids, data): data is the base64 of a
 * frame of packages under the zCommEncrypt key; each package of the frame is answered in order
 * (ZAnswers) and the reply frame goes back, under the key, as the base64 text of the one
 * "return" element of commV1Response.
 * GET serves the files it lists (/files/<name>), book covers (.../cloud/bookImg?ids=) and the
 * log pair that ZAppResourceForNet asks for (.../appLog/name, .../appLog/down); /getip.aspx
 * answers the caller's address.
 */
package server;

import com.caldara.zpackage.base.ZPackage;
import com.caldara.zpackage.base.ZPackageDef;
import com.caldara.zpackage.base.zCommEncrypt;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZServer
{
	private final ZBookData mData;
	private final ZAnswers mAnswers;
	private final int mPort;

	public ZServer(ZBookData data, ZAnswers answers, int port)
	{
		mData = data;
		mAnswers = answers;
		mPort = port;
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8329;
		File dir = new File(args.length > 1 ? args[1] : "stubs/server/data");
		ZBookData data = new ZBookData(dir);
		final ZServer server = new ZServer(data,
				new ZAnswers(data, new File(System.getProperty("java.io.tmpdir"), "zserver-users.txt")), port);
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/axis2/services/ZComm", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange ex) throws IOException
			{
				server.zComm(ex);
			}
		});
		http.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange ex) throws IOException
			{
				server.zGet(ex);
			}
		});
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		System.out.println("ZServer on http://127.0.0.1:" + port + "/axis2/services/ZComm, data in " + dir.getAbsolutePath());
	}

	/** "http://host:port" as the caller reached this server, for the links it hands out. */
	private String zBase(HttpExchange ex)
	{
		String host = ex.getRequestHeaders().getFirst("Host");
		return "http://" + (host != null && host.length() > 0 ? host : "127.0.0.1:" + mPort);
	}

	private void zComm(HttpExchange ex) throws IOException
	{
		try
		{
			String xml = new String(zReadAll(ex.getRequestBody()), "UTF-8");
			String call = zElement(xml, "commV1");
			if (!"POST".equals(ex.getRequestMethod()) || call == null)
			{
				zSend(ex, 400, "text/plain", "a SOAP call commV1(ids, data) is expected".getBytes("UTF-8"));
				return;
			}
			String ids = zElement(call, "ids");
			String data = zElement(call, "data");
			byte[] frame = zCommEncrypt.zDecryptV1(Base64.getMimeDecoder().decode(data == null ? "" : data.trim()));
			byte[] reply = zCommEncrypt.zEncryptV1(zFrame(frame, ids == null ? "" : zUnescape(ids).trim(), zBase(ex)));
			String soap = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
					+ "<ns:commV1Response xmlns:ns=\"http://comm.example\"><ns:return>"
					+ Base64.getEncoder().encodeToString(reply)
					+ "</ns:return></ns:commV1Response></soapenv:Body></soapenv:Envelope>";
			zSend(ex, 200, "text/xml; charset=utf-8", soap.getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			String fault = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
					+ "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + zEscape(String.valueOf(e))
					+ "</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>";
			zSend(ex, 500, "text/xml; charset=utf-8", fault.getBytes("UTF-8"));
		}
	}

	/**
	 * Request: int n, then n times (UTF name, int length, bytes). Reply: int n, then n times (UTF
	 * name, int error, and when the error is zOK: int length, bytes), in the request's order.
	 */
	private byte[] zFrame(byte[] frame, String ids, String base) throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		int n = in.readInt();
		dos.writeInt(n);
		while (n-- > 0)
		{
			String name = in.readUTF();
			byte[] body = new byte[in.readInt()];
			in.readFully(body);
			byte[] answer = null;
			int err;
			try
			{
				ZPackage p = mAnswers.zAnswer(name, body, ids, base);
				if (p == null)
					err = ZPackageDef.zErrID_NONE;
				else
				{
					answer = p.zGetResponsePackage().zSerialize();
					err = answer == null ? ZPackageDef.zErrID_NULL : ZPackageDef.zOK;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				err = ZPackageDef.zErrID_BUSY;
			}
			dos.writeUTF(name);
			dos.writeInt(err);
			if (err == ZPackageDef.zOK)
			{
				dos.writeInt(answer.length);
				dos.write(answer);
			}
		}
		dos.close();
		return out.toByteArray();
	}

	private void zGet(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getQuery();
		File file = null;
		String type = "application/octet-stream";
		if (path.startsWith("/files/") && path.indexOf('/', 7) < 0 && !path.contains(".."))
		{
			file = new File(new File(mData.mDir, "files"), path.substring(7));
			type = path.endsWith(".apk") ? "application/vnd.android.package-archive"
					: path.endsWith(".htm") ? "text/html; charset=utf-8" : "application/zip";
		}
		else if (path.endsWith("/cloud/bookImg"))
		{
			String ids = query != null && query.startsWith("ids=") ? query.substring(4) : "";
			file = new File(new File(mData.mDir, "covers"), ids + ".jpg");
			if (!ids.matches("[0-9-]+") || !file.isFile())
				file = new File(new File(mData.mDir, "covers"), "default.jpg");
			type = "image/jpeg";
		}
		else if (path.endsWith("/appLog/name"))
		{
			File log = zNewestLog();
			String name = log == null ? "null" : log.getName().substring(0, log.getName().length() - 4);
			ZAnswers.zLog("appLog/name", null, query + " -> " + name);
			zSend(ex, 200, "application/json; charset=utf-8", ("{\"name\":\"" + name + "\"}").getBytes("UTF-8"));
			return;
		}
		else if (path.endsWith("/appLog/down"))
		{
			file = zNewestLog();
			type = "text/plain; charset=utf-8";
		}
		else if (path.equals("/getip.aspx"))
		{
			// the keep-awake fetch of zBooksGet: the caller's address
			zSend(ex, 200, "text/html; charset=utf-8", ex.getRemoteAddress().getAddress().getHostAddress().getBytes("UTF-8"));
			return;
		}
		if (file == null || !file.isFile())
		{
			zSend(ex, 404, "text/plain", ("not found: " + path).getBytes("UTF-8"));
			return;
		}
		ZAnswers.zLog("GET", null, path);
		zSend(ex, 200, type, Files.readAllBytes(file.toPath()));
	}

	/** The newest ".log" file of the data folder's log/, or null. */
	private File zNewestLog()
	{
		File newest = null;
		File[] logs = new File(mData.mDir, "log").listFiles();
		if (logs != null)
			for (File f : logs)
				if (f.isFile() && f.getName().endsWith(".log") && (newest == null || f.lastModified() > newest.lastModified()))
					newest = f;
		return newest;
	}

	/** The text inside the first element of this local name (any prefix), or null. */
	private static String zElement(String xml, String name)
	{
		Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + name + "(?:\\s[^>]*)?(?:/>|>(.*?)</(?:[\\w.-]+:)?" + name + "\\s*>)",
				Pattern.DOTALL).matcher(xml);
		return m.find() ? (m.group(1) == null ? "" : m.group(1)) : null;
	}

	private static String zUnescape(String s)
	{
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	private static String zEscape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static byte[] zReadAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static void zSend(HttpExchange ex, int code, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
