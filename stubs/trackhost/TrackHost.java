package trackhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the HTTP host of the app's tracks (res/values/arrays.xml names them under
 * http://localhost:8080/tracks/), which this machine cannot reach. It listens on this machine only,
 * on the port that the system property trackhost.port gives (8080 by default), and answers
 * GET /tracks/NAME.wav with a one-second WAV tone whose pitch follows the name; anything else is 404.
 */
public final class TrackHost
{
	private static final int SAMPLE_RATE = 8000;

	private TrackHost() {}

	public static HttpServer start() throws IOException
	{
		int port = Integer.getInteger("trackhost.port", 8080);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/tracks/", TrackHost::serve);
		server.start();
		return server;
	}

	private static void serve(HttpExchange exchange) throws IOException
	{
		String name = exchange.getRequestURI().getPath().substring("/tracks/".length());
		if (!"GET".equals(exchange.getRequestMethod()) || !name.endsWith(".wav") || name.indexOf('/') >= 0)
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] wav = tone(220 + Math.floorMod(name.hashCode(), 660));
		exchange.getResponseHeaders().set("Content-Type", "audio/wav");
		exchange.sendResponseHeaders(200, wav.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(wav);
		}
	}

	/**
	 * A one-second 8-bit mono PCM WAV file of a sine tone.
	 */
	private static byte[] tone(int hertz)
	{
		ByteBuffer wav = ByteBuffer.allocate(44 + SAMPLE_RATE).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(36 + SAMPLE_RATE).put("WAVEfmt ".getBytes());
		wav.putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1).putShort((short) 8);
		wav.put("data".getBytes()).putInt(SAMPLE_RATE);
		for (int i = 0; i < SAMPLE_RATE; i++)
		{
			wav.put((byte) (128 + 100 * Math.sin(2 * Math.PI * hertz * i / SAMPLE_RATE)));
		}
		return wav.array();
	}
}
