/*
 * Stand-in for the material recognition service that MaterialLiveActivity posts camera frames to;
 * the real service can't be had here. It takes a POST of
 * {"image":"data:image/jpeg;base64,…","task":"…"} on any path, decodes the JPEG, and names the
 * material whose typical colour lies nearest to the image's mean colour. It answers
 * {"material":…,"description":…,"confidence":…}, the confidence being a fraction from 0.5 (as near
 * to the second material as to the first) to 1. A body without a readable JPEG gets 400.
 *
 * Start: java stubs/MaterialServer.java <port>   (port 0 picks a free one; the first line printed
 * names the port, and each request is printed after it)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class MaterialServer {
    static final String[] NAMES = {"Beton", "Cegła", "Drewno", "Tynk", "Asfalt", "Trawa"};
    static final int[][] COLOURS = {{150, 150, 145}, {165, 70, 50}, {150, 100, 55}, {235, 232, 225}, {45, 45, 48}, {70, 130, 50}};
    static final Pattern IMAGE = Pattern.compile("\"image\"\\s*:\\s*\"data:image/jpeg;base64,([A-Za-z0-9+/=]+)\"");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) { answer(exchange, 405, "{\"error\":\"Tylko POST\"}"); return; }
            String body;
            try (InputStream in = exchange.getRequestBody()) { body = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
            Matcher m = IMAGE.matcher(body);
            BufferedImage image = null;
            try { if (m.find()) image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(m.group(1)))); } catch (IllegalArgumentException | IOException ignored) { }
            if (image == null) { answer(exchange, 400, "{\"error\":\"Brak czytelnego obrazu JPEG\"}"); return; }
            answer(exchange, 200, recognise(image));
        });
        server.start();
        System.out.println("MaterialServer listening on port " + server.getAddress().getPort());
    }

    static String recognise(BufferedImage image) {
        long r = 0, g = 0, b = 0, n = (long) image.getWidth() * image.getHeight();
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                r += (rgb >> 16) & 255; g += (rgb >> 8) & 255; b += rgb & 255;
            }
        double[] mean = {r / (double) n, g / (double) n, b / (double) n};
        int best = 0, second = -1;
        double[] distance = new double[NAMES.length];
        for (int i = 0; i < NAMES.length; i++) {
            distance[i] = Math.sqrt(Math.pow(mean[0] - COLOURS[i][0], 2) + Math.pow(mean[1] - COLOURS[i][1], 2) + Math.pow(mean[2] - COLOURS[i][2], 2));
            if (distance[i] < distance[best]) best = i;
        }
        for (int i = 0; i < NAMES.length; i++) if (i != best && (second < 0 || distance[i] < distance[second])) second = i;
        double confidence = distance[second] / (distance[best] + distance[second]);
        int brightness = (int) Math.round((0.299 * mean[0] + 0.587 * mean[1] + 0.114 * mean[2]) / 2.55);
        return String.format(Locale.ROOT, "{\"material\":\"%s\",\"description\":\"%s · jasność %d%%\",\"confidence\":%.2f}", NAMES[best], NAMES[best], brightness, confidence);
    }

    static void answer(HttpExchange exchange, int status, String json) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
