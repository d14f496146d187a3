/*
 * Sustituto simple del servidor de feeds XML del fabricante (obtener-*.php en los hosts .example
 * del código), que no se puede obtener aquí. Escucha en 127.0.0.1, contesta cada ruta con el XML
 * que se le dio para ella (404 si no tiene) y guarda las direcciones que se le pidieron.
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServidorFeeds {

    private final HttpServer servidor;
    private final Map<String, String> respuestas = new ConcurrentHashMap<>();
    /** Cada pedido como "http://host/ruta?consulta", en orden de llegada. */
    public final List<String> pedidos = new CopyOnWriteArrayList<>();

    public ServidorFeeds(int puerto) throws IOException {
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        servidor.createContext("/", this::atender);
        servidor.start();
    }

    /** El XML que se devuelve para una ruta, p. ej. "/servicios/obtener-alertas.php". */
    public void responder(String ruta, String xml) {
        respuestas.put(ruta, xml);
    }

    public void detener() {
        servidor.stop(0);
    }

    private void atender(HttpExchange pedido) throws IOException {
        pedidos.add("http://" + pedido.getRequestHeaders().getFirst("Host") + pedido.getRequestURI());
        String xml = respuestas.get(pedido.getRequestURI().getPath());
        byte[] cuerpo = xml == null ? new byte[0] : xml.getBytes(StandardCharsets.UTF_8);
        pedido.getResponseHeaders().set("Content-Type", "text/xml");
        pedido.sendResponseHeaders(xml == null ? 404 : 200, cuerpo.length == 0 ? -1 : cuerpo.length);
        try (OutputStream salida = pedido.getResponseBody()) {
            salida.write(cuerpo);
        }
    }
}
