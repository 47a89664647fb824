/*
 * Stand-in for the event organiser's web service, which can't be had here. It answers
 * loginvalidador.asp and validaingresso.asp with JSON in windows-1252, computed from the events,
 * gates and tickets in a data file (stubs/eventos.txt) and from the tickets admitted since it
 * started. Run: java stubs/servidor/ServidorValidador.java [porta] [arquivo]
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ServidorValidador {

    // "evento;portaria" -> nome da portaria
    private final Map<String, String> portarias = new HashMap<>();
    // "evento;código" -> portaria, inscrição, nome, país, foto
    private final Map<String, String[]> ingressos = new HashMap<>();
    // "evento;código" -> quando o ingresso foi liberado
    private final Map<String, String> utilizados = new HashMap<>();

    public static HttpServer iniciar(int porta, String arquivo) throws IOException {
        ServidorValidador dados = new ServidorValidador();
        for (String linha : Files.readAllLines(Paths.get(arquivo), StandardCharsets.UTF_8)) {
            String[] c = linha.split(";", -1);
            if (c[0].equals("P")) dados.portarias.put(c[1] + ";" + c[2], c[3]);
            if (c[0].equals("I")) dados.ingressos.put(c[1] + ";" + c[2], new String[]{c[3], c[4], c[5], c[6], c[7]});
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        server.createContext("/", dados::responder);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = iniciar(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "stubs/eventos.txt");
        System.out.println("Servidor em http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private synchronized void responder(HttpExchange troca) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = troca.getRequestURI().getRawQuery();
        if (query != null) {
            for (String par : query.split("&")) {
                String[] kv = par.split("=", 2);
                p.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        String caminho = troca.getRequestURI().getPath();
        String json;
        if (caminho.endsWith("/loginvalidador.asp")) {
            json = login(p.get("eve_cod"), p.get("por_id"));
        } else if (caminho.endsWith("/validaingresso.asp")) {
            json = validar(p.get("eve_cod"), p.get("por_id"), p.get("ing_cod"),
                    "http://" + troca.getRequestHeaders().getFirst("Host") + "/");
        } else {
            troca.sendResponseHeaders(404, -1);
            troca.close();
            return;
        }
        byte[] corpo = json.getBytes("windows-1252");
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=windows-1252");
        troca.sendResponseHeaders(200, corpo.length);
        try (OutputStream out = troca.getResponseBody()) {
            out.write(corpo);
        }
    }

    private boolean eventoExiste(String evento) {
        for (String chave : portarias.keySet()) {
            if (chave.startsWith(evento + ";")) return true;
        }
        return false;
    }

    private String login(String evento, String portaria) {
        if (!eventoExiste(evento)) return json("1", "Evento " + evento + " não encontrado");
        String nome = portarias.get(evento + ";" + portaria);
        if (nome == null) return json("2", "Portaria " + portaria + " não cadastrada#no evento " + evento);
        return json("0", nome);
    }

    private String validar(String evento, String portaria, String codigo, String base) {
        if (!eventoExiste(evento)) return json("1", "Evento " + evento + " não encontrado");
        String chave = evento + ";" + codigo;
        String[] i = ingressos.get(chave);
        if (i == null) return json("2", "Ingresso " + codigo + " não encontrado");
        String usado = utilizados.get(chave);
        if (usado != null) return json("3", "Ingresso já utilizado em " + usado, i[1], i[2], i[3], base + i[4]);
        if (!i[0].equals(portaria)) return json("8", "Ingresso válido para a portaria#" + portarias.get(evento + ";" + i[0]));
        utilizados.put(chave, new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        return json("0", "Liberado", i[1], i[2], i[3], base + i[4]);
    }

    private static String json(String... v) {
        String[] nomes = {"statusId", "statusMsg", "insId", "insNome", "paiNome", "strLink"};
        StringBuilder sb = new StringBuilder("{");
        for (int n = 0; n < v.length; n++) {
            sb.append(n > 0 ? "," : "").append('"').append(nomes[n]).append("\":\"")
                    .append(v[n].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return sb.append("}").toString();
    }
}
