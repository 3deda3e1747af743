/*
 * Stand-in for the dating site's pages, which can't be reached here. It is not the site: a small
 * HTTPS server on 127.0.0.1:443 for www.dateinasia.com, written from what the app reads.
 *
 *   java stubs/dateinasia/DateInAsiaServer.java FOLDER
 *
 * FOLDER/members.txt holds one member a line, "name,online,member id,picture id" (online is 1 or
 * 0, the member id 6 or 7 characters, the picture id 18), and is read again on every request.
 * FOLDER/server.p12 (its key) and FOLDER/truststore.p12 (its certificate, for the app's JVM) are
 * made with keytool when missing; both have the password "dateinasia".
 *
 * GET /NAME ('+' for a space, any case) answers a member's page: the marker "Online now" while
 * the member is online, and the profile photo address on a line of its own. Any other name is 404.
 * GET /Members/Photos/... answers a plain JPEG whose colour comes from the picture id. It is sent
 * as application/octet-stream, because for image/jpeg the JVM's URL.getContent() returns an
 * ImageProducer where the app casts to InputStream.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DateInAsiaServer {
    static final String PASSWORD = "dateinasia";
    static final Pattern PHOTO = Pattern.compile("/Members/Photos/.{2}/.{6,7}_profile_(.{18})\\.jpg");

    public static void main(String[] args) throws Exception {
        Path folder = Paths.get(args[0]);
        Files.createDirectories(folder);
        Path keyStore = folder.resolve("server.p12");
        if (!Files.exists(keyStore)) {
            keytool("-genkeypair", "-alias", "site", "-keyalg", "RSA", "-validity", "3650",
                    "-dname", "CN=www.dateinasia.com", "-ext", "SAN=dns:www.dateinasia.com",
                    "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", PASSWORD);
            keytool("-exportcert", "-alias", "site", "-keystore", keyStore.toString(), "-storepass", PASSWORD,
                    "-file", folder.resolve("server.crt").toString());
            keytool("-importcert", "-noprompt", "-alias", "site", "-file", folder.resolve("server.crt").toString(),
                    "-storetype", "PKCS12", "-keystore", folder.resolve("truststore.p12").toString(), "-storepass", PASSWORD);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> answer(exchange, folder.resolve("members.txt")));
        server.start();
        System.out.println("DateInAsiaServer listening on 127.0.0.1:443");
    }

    static void keytool(String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 1];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IOException("keytool failed");
        }
    }

    static void answer(HttpExchange exchange, Path members) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Matcher photo = PHOTO.matcher(path);
        if (photo.matches()) {
            BufferedImage image = new BufferedImage(130, 180, BufferedImage.TYPE_INT_RGB);
            Graphics graphics = image.getGraphics();
            graphics.setColor(new Color(photo.group(1).hashCode() & 0xFFFFFF));
            graphics.fillRect(0, 0, 130, 180);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", jpeg);
            send(exchange, 200, "application/octet-stream", jpeg.toByteArray());
            return;
        }
        String name = URLDecoder.decode(path.substring(1), StandardCharsets.UTF_8);
        for (String line : Files.exists(members) ? Files.readAllLines(members) : java.util.List.<String>of()) {
            String[] member = line.split(",");
            if (member.length == 4 && member[0].trim().equalsIgnoreCase(name)) {
                String page = "<html><body>\n<h1>" + member[0].trim() + "</h1>\n"
                        + ("1".equals(member[1].trim()) ? "<p>Online now</p>\n" : "")
                        + "<img src=\"https://www.dateinasia.com/Members/Photos/" + member[2].trim().substring(0, 2) + "/"
                        + member[2].trim() + "_profile_" + member[3].trim() + ".jpg\">\n</body></html>\n";
                send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        send(exchange, 404, "text/html", "<html><body>Not found</body></html>\n".getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
