package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Stand-in for the outside servers the app talks to (podcast hosts and a SHOUTcast radio), run on
 * this machine: the app's track arrays point at {@code http://localhost:18089/}. It works from a
 * folder of audio files (stubs/media):
 * <ul>
 * <li>{@code GET /feeds/<name>.xml}: an RSS 2.0 podcast feed named {@code <name>}, one episode per
 * file (title from the file name, enclosure, pubDate from the file's time, itunes:duration);</li>
 * <li>{@code GET /audio/<file>}: the file, with Content-Length and single byte ranges (206);</li>
 * <li>{@code GET /stream}: the live station, the files in turn at their own pace, with icy headers;</li>
 * <li>{@code GET /7.html} (browser User-Agent): the station's status,
 * {@code CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE},
 * counted from its own listeners and clock; any other agent gets the stream, as from SHOUTcast v1;</li>
 * <li>{@code GET /page.html}: an ordinary web page (text/html, not even well-formed XML).</li>
 * </ul>
 * Two other kinds stand for servers that are not a station: {@link Kind#WEB_PAGE} answers that web
 * page on every path, {@link Kind#NOT_FOUND} answers 404 on every path.
 * By hand: {@code java stubs/standin/StandInServer.java [port [media folder [kind]]]}.
 */
public class StandInServer {
	public enum Kind { RADIO, WEB_PAGE, NOT_FOUND }

	public static final int PORT = 18089;
	public static final File MEDIA = new File("stubs/media");
	/**
	 * The maximum here is a fixed 32 and is never enforced on /stream, unlike a SHOUTcast server,
	 * which takes its listener limit from its configuration.
	 */
	static final int MAX_LISTENERS = 32;
	static final String PAGE = "<html><head><title>Stand-in</title></head>"
			+ "<body><h1>Hello</h1><p>An ordinary web page.<br></p></body></html>";

	private final HttpServer server;
	private final ExecutorService threads = Executors.newCachedThreadPool();
	private final File media;
	private final long startMillis = System.currentTimeMillis();
	private final AtomicInteger listeners = new AtomicInteger();
	private final Set<String> uniqueListeners = new HashSet<String>();
	private volatile int peakListeners;
	private volatile boolean running = true;

	public StandInServer(int port, File media, Kind kind) throws IOException {
		this.media = media;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
		server.setExecutor(threads);
		if (kind == Kind.RADIO) {
			server.createContext("/feeds/", this::feed);
			server.createContext("/audio/", this::audio);
			server.createContext("/stream", this::stream);
			server.createContext("/7.html", this::status);
			server.createContext("/page.html", StandInServer::page);
		} else if (kind == Kind.WEB_PAGE) {
			server.createContext("/", StandInServer::page);
		}
		server.start();
	}

	/** The station on {@link #PORT}, working from {@link #MEDIA}. */
	public static StandInServer start() throws IOException {
		return new StandInServer(PORT, MEDIA, Kind.RADIO);
	}

	public void stop() {
		running = false;
		server.stop(0);
		threads.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		File folder = args.length > 1 ? new File(args[1]) : MEDIA;
		Kind kind = args.length > 2 ? Kind.valueOf(args[2]) : Kind.RADIO;
		new StandInServer(port, folder, kind);
		System.out.println(kind + " on http://localhost:" + port + "/ from " + folder.getAbsolutePath());
	}

	/** The audio files, by name. */
	List<File> files() {
		File[] files = media.listFiles(File::isFile);
		List<File> list = new ArrayList<File>(Arrays.asList(files != null ? files : new File[0]));
		list.sort(null);
		return list;
	}

	static AudioFileFormat format(File file) {
		try {
			return AudioSystem.getAudioFileFormat(file);
		} catch (Exception e) {
			return null;
		}
	}

	static int seconds(File file) {
		AudioFileFormat format = format(file);
		return format == null ? 0 : Math.round(format.getFrameLength() / format.getFormat().getFrameRate());
	}

	static int bytesPerSecond(File file) {
		AudioFileFormat format = format(file);
		return format == null ? 16000 : Math.round(format.getFormat().getFrameRate() * format.getFormat().getFrameSize());
	}

	static String title(File file) {
		String name = file.getName().replaceFirst("\\.[^.]*$", "").replace('-', ' ').replace('_', ' ');
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	void feed(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (!path.endsWith(".xml")) {
			reply(exchange, 404, "text/plain", "No such feed");
			return;
		}
		String name = xml(path.substring("/feeds/".length(), path.length() - 4));
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n")
				.append("<title>").append(name).append("</title>\n<link>").append(base).append("</link>\n")
				.append("<description>Episodes of ").append(name).append(", one per file of the stand-in</description>\n")
				.append("<itunes:author>Stand-in server</itunes:author>\n");
		for (File file : files()) {
			int seconds = seconds(file);
			rss.append("<item>\n<title>").append(xml(title(file))).append("</title>\n")
					.append("<description><![CDATA[A tone of <b>").append(seconds).append(" seconds</b>]]></description>\n")
					.append("<enclosure url=\"").append(base).append("audio/").append(xml(file.getName()))
					.append("\" length=\"").append(file.length()).append("\" type=\"").append(contentType(file)).append("\"/>\n")
					.append("<pubDate>").append(rfc822.format(new Date(file.lastModified()))).append("</pubDate>\n")
					.append(String.format(Locale.US, "<itunes:duration>%d:%02d:%02d</itunes:duration>\n</item>\n",
							seconds / 3600, seconds / 60 % 60, seconds % 60));
		}
		reply(exchange, 200, "application/rss+xml; charset=UTF-8", rss.append("</channel>\n</rss>\n").toString());
	}

	static String contentType(File file) {
		String type = URLConnection.guessContentTypeFromName(file.getName());
		return type != null ? type : "application/octet-stream";
	}

	void audio(HttpExchange exchange) throws IOException {
		File file = new File(media, exchange.getRequestURI().getPath().substring("/audio/".length()));
		if (!file.isFile() || !file.getParentFile().equals(media)) {
			reply(exchange, 404, "text/plain", "No such file");
			return;
		}
		long length = file.length();
		long first = 0;
		long last = length - 1;
		String range = exchange.getRequestHeaders().getFirst("Range");
		int code = 200;
		if (range != null && range.matches("bytes=\\d*-\\d*") && !range.equals("bytes=-")) {
			String[] ends = range.substring(6).split("-", -1);
			first = ends[0].isEmpty() ? Math.max(0, length - Long.parseLong(ends[1])) : Long.parseLong(ends[0]);
			last = ends[0].isEmpty() || ends[1].isEmpty() ? length - 1 : Math.min(length - 1, Long.parseLong(ends[1]));
			if (first > last) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
				reply(exchange, 416, "text/plain", "Range not satisfiable");
				return;
			}
			code = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + length);
		}
		exchange.getResponseHeaders().set("Content-Type", contentType(file));
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		byte[] body = new byte[(int) (last - first + 1)];
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(first);
			in.readFully(body);
		}
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Which file is on air now, by the station's clock: the files play in turn, over and over. */
	int onAir(List<File> files) {
		int total = 0;
		for (File file : files) {
			total += Math.max(1, seconds(file));
		}
		long second = (System.currentTimeMillis() - startMillis) / 1000 % Math.max(1, total);
		for (int i = 0; i < files.size(); i++) {
			second -= Math.max(1, seconds(files.get(i)));
			if (second < 0) {
				return i;
			}
		}
		return 0;
	}

	void stream(HttpExchange exchange) throws IOException {
		List<File> files = files();
		if (files.isEmpty()) {
			reply(exchange, 503, "text/plain", "Station offline");
			return;
		}
		int now = listeners.incrementAndGet();
		synchronized (uniqueListeners) {
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		peakListeners = Math.max(peakListeners, now);
		// No icy-metaint header is sent and no titles are placed in the stream, even when a client
		// asks with Icy-MetaData: 1; a SHOUTcast server interleaves metadata blocks for such
		// clients.
		exchange.getResponseHeaders().set("Content-Type", contentType(files.get(0)));
		exchange.getResponseHeaders().set("icy-name", "Stand-in station");
		exchange.getResponseHeaders().set("icy-br", String.valueOf(bytesPerSecond(files.get(0)) * 8 / 1000));
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			for (int i = onAir(files); running; i = (i + 1) % files.size()) {
				byte[] data = Files.readAllBytes(files.get(i).toPath());
				int slice = Math.max(1, bytesPerSecond(files.get(i)) / 10);
				for (int offset = 0; offset < data.length && running; offset += slice) {
					out.write(data, offset, Math.min(slice, data.length - offset));
					out.flush();
					Thread.sleep(100);
				}
			}
		} catch (IOException | InterruptedException e) {
			// The listener left, or the server stops.
		} finally {
			listeners.decrementAndGet();
		}
	}

	void status(HttpExchange exchange) throws IOException {
		String agent = exchange.getRequestHeaders().getFirst("User-Agent");
		if (agent == null || !agent.contains("Mozilla")) {
			stream(exchange);
			return;
		}
		List<File> files = files();
		int unique;
		synchronized (uniqueListeners) {
			unique = uniqueListeners.size();
		}
		String song = files.isEmpty() ? "" : "Stand-in station - " + title(files.get(onAir(files)));
		int bitrate = files.isEmpty() ? 0 : bytesPerSecond(files.get(onAir(files))) * 8 / 1000;
		// Stream status is 1 whenever the folder has files and 0 otherwise, and the song and
		// bitrate follow the local clock, not an actual encoder.
		reply(exchange, 200, "text/html", "<html><body>" + listeners.get() + "," + (files.isEmpty() ? 0 : 1) + ","
				+ peakListeners + "," + MAX_LISTENERS + "," + unique + "," + bitrate + "," + song + "</body></html>");
	}

	static void page(HttpExchange exchange) throws IOException {
		reply(exchange, 200, "text/html", PAGE);
	}

	static void reply(HttpExchange exchange, int code, String type, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
