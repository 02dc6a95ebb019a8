/*
 * Stand-in, en loopback, de los dos servidores que la app llama y que aquí no se tienen:
 *  - Web3Forms (POST https://api.web3forms.com/submit), adonde FeedbackRepository manda el feedback;
 *  - el archivo de la versión publicada (GET BuildConfig.VERSION_JSON_URL, /version/gastochapin.json),
 *    que lee VersionChecker.
 * Los hosts apuntan aquí por -Djdk.net.hosts.file; el certificado es el que build/preparar.py deja en
 * stand-in/servidor.p12 (contraseña "standin").
 *
 *   java stubs/servidor/ServidorStandIn.java LLAVES.p12 ACCESS_KEY CARPETA_ENVIOS VERSION.json [PUERTO]
 *
 * Cada envío aceptado queda como CARPETA_ENVIOS/envio-N.json (el JSON tal como llegó). La versión se lee
 * de VERSION.json en cada consulta (404 si no existe). Escribe "listo" cuando ya escucha.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServidorStandIn {

    private static final char[] CLAVE = "standin".toCharArray();
    private static String accessKey;
    private static Path envios;
    private static Path version;

    public static void main(String[] args) throws Exception {
        accessKey = args[1];
        envios = Files.createDirectories(Path.of(args[2]));
        version = Path.of(args[3]);
        int puerto = args.length > 4 ? Integer.parseInt(args[4]) : 443;

        KeyStore llaves = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            llaves.load(in, CLAVE);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(llaves, CLAVE);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer servidor = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(ssl));
        servidor.createContext("/submit", ServidorStandIn::recibirFormulario);
        servidor.createContext("/version/gastochapin.json", ServidorStandIn::servirVersion);
        servidor.start();
        System.out.println("listo");
    }

    /** POST /submit: el formulario JSON de Web3Forms. */
    private static void recibirFormulario(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            responder(ex, 405, "{\"success\":false,\"message\":\"Method not allowed\"}");
            return;
        }
        String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!accessKey.equals(campo(cuerpo, "access_key"))) {
            responder(ex, 401, "{\"success\":false,\"message\":\"Invalid access key\"}");
        } else if (campo(cuerpo, "subject").isBlank() || campo(cuerpo, "message").isBlank()) {
            responder(ex, 400, "{\"success\":false,\"message\":\"Subject and message are required\"}");
        } else {
            synchronized (ServidorStandIn.class) {
                long n;
                try (var archivos = Files.list(envios)) {
                    n = archivos.count() + 1;
                }
                Files.writeString(envios.resolve("envio-" + n + ".json"), cuerpo);
            }
            responder(ex, 200, "{\"success\":true,\"message\":\"Email sent successfully!\"}");
        }
    }

    /** GET /version/gastochapin.json: el archivo que la corrida dio, o 404. */
    private static void servirVersion(HttpExchange ex) throws IOException {
        if (!Files.isRegularFile(version)) {
            responder(ex, 404, "{\"message\":\"Not found\"}");
        } else {
            responder(ex, 200, Files.readString(version));
        }
    }

    /** El valor de texto de [nombre] en un objeto JSON plano; "" si no está. */
    private static String campo(String json, String nombre) {
        Matcher m = Pattern.compile("\"" + nombre + "\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"").matcher(json);
        if (!m.find()) return "";
        Matcher esc = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        StringBuilder sb = new StringBuilder();
        while (esc.find()) {
            String e = esc.group(1);
            String c = switch (e.charAt(0)) {
                case 'n' -> "\n";
                case 't' -> "\t";
                case 'r' -> "\r";
                case 'b' -> "\b";
                case 'f' -> "\f";
                case 'u' -> String.valueOf((char) Integer.parseInt(e.substring(1), 16));
                default -> e;
            };
            esc.appendReplacement(sb, Matcher.quoteReplacement(c));
        }
        esc.appendTail(sb);
        return sb.toString();
    }

    private static void responder(HttpExchange ex, int codigo, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(codigo, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
