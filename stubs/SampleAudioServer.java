// Stand-in for the recitation server, which is not known: serves generated sample audio on this
// machine, where the playlists in src/main/res/values/playlists.xml point.
// Start it with: java stubs/SampleAudioServer.java [port]   (the playlists use port 8642)
// /reciterN/partM.wav is a short tone, a different pitch for each track; /reciterN/live is a
// longer tone sent in chunks, as a live stream would come.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SampleAudioServer {

    static final int RATE = 8000;
    static final Pattern TRACK = Pattern.compile("/reciter(\\d+)/(part(\\d+)\\.wav|live)");

    /** A 16-bit mono PCM WAV file of a sine tone. */
    static byte[] wav(double frequency, double seconds) {
        int samples = (int) (RATE * seconds);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "RIFF");
        writeInt(out, 36 + samples * 2, 4);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16, 4);
        writeInt(out, 1, 2);
        writeInt(out, 1, 2);
        writeInt(out, RATE, 4);
        writeInt(out, RATE * 2, 4);
        writeInt(out, 2, 2);
        writeInt(out, 16, 2);
        writeAscii(out, "data");
        writeInt(out, samples * 2, 4);
        for (int i = 0; i < samples; i++) {
            writeInt(out, (int) (Math.sin(2 * Math.PI * frequency * i / RATE) * 8000), 2);
        }
        return out.toByteArray();
    }

    static void writeAscii(ByteArrayOutputStream out, String text) {
        for (char c : text.toCharArray()) out.write(c);
    }

    static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write(value >> (8 * i));
    }

    static void handle(HttpExchange exchange) throws IOException {
        Matcher matcher = TRACK.matcher(exchange.getRequestURI().getPath());
        if (!matcher.matches()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int reciter = Integer.parseInt(matcher.group(1));
        boolean live = matcher.group(3) == null;
        int part = live ? 0 : Integer.parseInt(matcher.group(3));
        byte[] body = wav(220 + 55 * reciter + 110 * part, live ? 60 : 3);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, live ? 0 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int offset = 0; offset < body.length; offset += RATE * 2) {
                out.write(body, offset, Math.min(RATE * 2, body.length - offset));
                out.flush();
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", SampleAudioServer::handle);
        server.start();
        System.out.println("Serving sample audio on http://localhost:" + port + "/reciter1/part1.wav");
    }
}
