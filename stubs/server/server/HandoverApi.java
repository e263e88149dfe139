// Replacement, on this machine, for the company's REST API that the app calls
// (service/retrofit/HandoverRetrofitService: /TrackerTaxi/webapi/handover/{tenant}/{user}/...) and for
// its upload servlet (/TrackerTaxi/UploadFileServlet/{tenant}). It works on its own in-memory copy
// of the data file, as Gson trees that use the field names of the app's beans.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class HandoverApi implements HttpHandler {

    private static final String API = "/TrackerTaxi/webapi/handover/";
    private static final String UPLOAD = "/TrackerTaxi/UploadFileServlet/";
    /** The app's Gson date format. */
    private static final String DATE = "yyyy-MM-dd'T'HH:mm:ss";

    private final Gson gson = new Gson();
    private final Path uploadDir;
    private final String tenant;
    private final JsonObject pessoas;          // device IMEI -> Pessoa
    private final JsonArray corridas;          // Corrida
    private final JsonArray rotas;             // Rota with visitas; a visit's "corrida" ties the route to a ride
    private final JsonArray formularios;       // Formulario with perguntas; chosen by the visit's tipoevento
    private final JsonArray statusDocumento;   // StatusDocumento
    private final JsonArray motivoDespesas;    // DespesasMotivo
    private final JsonObject receitas;         // device IMEI -> list of Receita
    private final Map<String, Map<Integer, JsonObject>> despesas = new LinkedHashMap<>(); // IMEI -> id -> Despesas
    private final List<JsonObject> formulariosAplicados = new ArrayList<>();

    HandoverApi(JsonObject data, Path uploadDir) {
        this.uploadDir = uploadDir;
        tenant = data.get("tenant").getAsString();
        pessoas = data.getAsJsonObject("pessoas");
        corridas = data.getAsJsonArray("corridas");
        rotas = data.getAsJsonArray("rotas");
        formularios = data.getAsJsonArray("formularios");
        statusDocumento = data.getAsJsonArray("statusDocumento");
        motivoDespesas = data.getAsJsonArray("motivoDespesas");
        receitas = data.getAsJsonObject("receitas");
    }

    Path uploadDir() {
        return uploadDir;
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith(UPLOAD) && path.substring(UPLOAD.length()).equals(tenant) && "POST".equals(ex.getRequestMethod())) {
                upload(ex);
                return;
            }
            String[] p = path.startsWith(API) ? path.substring(API.length()).split("/") : new String[0];
            if (p.length < 3 || p.length > 4 || !p[0].equals(tenant)) {
                send(ex, 404, null);
                return;
            }
            String call = ex.getRequestMethod() + " " + p[2] + (p.length == 4 ? "/{}" : "");
            String arg = p.length == 4 ? p[3] : null;
            JsonElement body = "POST".equals(ex.getRequestMethod())
                    ? JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
            api(ex, call, p[1], arg, body);
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
            send(ex, 400, null);
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String call, String user, String arg, JsonElement body) throws IOException {
        JsonObject pessoa = pessoas.has(user) ? pessoas.getAsJsonObject(user) : null;
        if (call.equals("GET pessoa")) {
            send(ex, 200, pessoa); // empty body for a device it does not know: the app logs out
            return;
        }
        if (call.equals("POST invista") || call.equals("POST upinvista")) {
            send(ex, 403, null); // the token server stand-in never issues or updates a token
            return;
        }
        if (pessoa == null) {
            send(ex, 403, null); // "IMEI não cadastrado"
            return;
        }
        int me = num(pessoa, "id");
        switch (call) {
            case "GET corridasdisp" -> send(ex, 200, corridas(c -> num(c, "idMotorista") == 0 && status(c, "D", "P", "R")));
            case "GET corridasac" -> send(ex, 200, corridas(c -> num(c, "idMotorista") == me && status(c, "C", "E")));
            case "GET corridasag" -> send(ex, 200, corridas(c -> (num(c, "idMotorista") == me || num(c, "idMotorista") == 0) && status(c, "A")));
            case "GET corridashist" -> send(ex, 200, corridas(c -> num(c, "idMotorista") == me && status(c, "F")));
            case "GET corridas/{}" -> {
                JsonObject c = corrida(Integer.parseInt(arg));
                send(ex, 200, c != null && (num(c, "idMotorista") == 0 || num(c, "idMotorista") == me) ? c : null);
            }
            case "GET corridasaceita/{}" -> {
                JsonObject c = corrida(Integer.parseInt(arg));
                send(ex, 200, c != null && num(c, "idMotorista") == me ? c : null);
            }
            case "POST setmotoristacorr" -> {
                JsonObject c = corrida(num(body.getAsJsonObject(), "id"));
                if (c == null) {
                    send(ex, 404, null);
                } else if (num(c, "idMotorista") == me || (num(c, "idMotorista") == 0 && status(c, "D", "P", "R", "A"))) {
                    c.addProperty("idMotorista", me);
                    c.addProperty("statusCorrida", has(body, "statusCorrida") ? str(body, "statusCorrida") : "C");
                    send(ex, 200, null);
                } else {
                    send(ex, 409, null); // another driver has it, or it is no longer open
                }
            }
            case "POST setcorrida" -> {
                JsonObject c = corrida(num(body.getAsJsonObject(), "id"));
                if (c == null) {
                    send(ex, 404, null);
                } else if (num(c, "idMotorista") != me) {
                    send(ex, 409, null);
                } else {
                    for (String field : new String[] {"statusCorrida", "valor"}) {
                        if (has(body, field)) {
                            c.add(field, body.getAsJsonObject().get(field));
                        }
                    }
                    send(ex, 200, null);
                }
            }
            case "POST setpessoa" -> {
                JsonObject posted = body.getAsJsonObject().deepCopy();
                posted.add("id", pessoa.get("id"));
                fixDates(posted, "dtnascimento", "tempoUltimaPosicao");
                pessoas.add(user, posted);
                send(ex, 200, null);
            }
            case "GET setpessoa/{}" -> {
                if (Arrays.asList("ONLINE", "OFFLINE", "OCUPADO").contains(arg)) {
                    pessoa.addProperty("statusApp", arg);
                    send(ex, 200, null);
                } else {
                    send(ex, 400, null);
                }
            }
            case "POST status_tracker" -> {
                JsonObject ponte = body.getAsJsonObject();
                JsonObject last = has(ponte, "lastStatus") ? ponte.getAsJsonObject("lastStatus") : null;
                if (has(ponte, "status")) {
                    for (JsonElement st : ponte.getAsJsonArray("status")) {
                        if (last == null || num(st.getAsJsonObject(), "timestamp") > num(last, "timestamp")) {
                            last = st.getAsJsonObject();
                        }
                    }
                }
                if (last != null && has(last, "point")) {
                    JsonObject point = last.getAsJsonObject("point");
                    pessoa.add("latitude", point.get("latitude"));
                    pessoa.add("longitude", point.get("longitude"));
                    pessoa.addProperty("tempoUltimaPosicao", new SimpleDateFormat(DATE).format(new Date(last.get("timestamp").getAsLong())));
                }
                send(ex, 200, null);
            }
            case "POST rota" -> {
                JsonObject c = corrida(num(body.getAsJsonObject(), "id"));
                send(ex, 200, c != null && num(c, "idMotorista") == me ? rotaDaCorrida(num(c, "id")) : null);
            }
            case "POST visita" -> {
                for (JsonElement v : body.getAsJsonArray()) {
                    mergeVisita(v.getAsJsonObject());
                }
                send(ex, 200, null);
            }
            case "GET distmotocorr/{}" -> {
                JsonObject c = corrida(Integer.parseInt(arg));
                if (c == null) {
                    send(ex, 200, null);
                } else {
                    double lat = dbl(pessoa, "latitude"), lng = dbl(pessoa, "longitude");
                    JsonObject dist = new JsonObject();
                    dist.addProperty("id", num(c, "id"));
                    dist.addProperty("idCorrida", num(c, "id"));
                    dist.addProperty("idMotorista", me);
                    // no position posted yet (0,0): distance 0, which the app shows as blank
                    dist.addProperty("distancia", lat == 0 && lng == 0 ? 0 : Directions.metres(lat, lng, dbl(c, "latitude"), dbl(c, "longitude")));
                    dist.addProperty("sequencia", 0);
                    send(ex, 200, dist);
                }
            }
            case "GET extrato" -> {
                JsonArray despesa = sorted(despesas.getOrDefault(user, Map.of()).values(),
                        d -> has(d, "status") ? d.getAsJsonObject("status").get("timestamp").getAsLong() : 0L);
                List<JsonObject> income = new ArrayList<>();
                if (receitas.has(user)) {
                    receitas.getAsJsonArray(user).forEach(r -> income.add(r.getAsJsonObject()));
                }
                JsonObject extrato = new JsonObject();
                extrato.add("id", pessoa.get("id"));
                extrato.add("despesa", despesa);
                extrato.add("receita", sorted(income, r -> r.get("timestamp").getAsLong()));
                send(ex, 200, extrato);
            }
            case "POST finalizar_rota" -> {
                JsonObject posted = body.getAsJsonObject();
                JsonObject rota = rota(Math.abs(num(posted, "id"))); // the app sends a route not yet reported with a negative id
                if (rota == null) {
                    send(ex, 404, null);
                    return;
                }
                for (Map.Entry<String, JsonElement> e : posted.entrySet()) {
                    if (!e.getKey().equals("id") && !e.getKey().equals("visitas") && !e.getValue().isJsonNull()) {
                        rota.add(e.getKey(), e.getValue());
                    }
                }
                fixDates(rota, "dataInicio", "dataConclusao");
                if (has(posted, "visitas")) {
                    posted.getAsJsonArray("visitas").forEach(v -> mergeVisita(v.getAsJsonObject()));
                }
                send(ex, 200, null);
            }
            case "GET status_documento" -> send(ex, 200, statusDocumento);
            case "GET motivo_despesas" -> send(ex, 200, motivoDespesas);
            case "POST formularios" -> {
                JsonObject posted = body.getAsJsonObject();
                int visitaId = Math.abs(num(posted, "id"));
                JsonObject visita = visita(visitaId) != null ? visita(visitaId) : posted;
                JsonArray forms = new JsonArray();
                for (JsonElement e : formularios) {
                    JsonObject f = e.getAsJsonObject();
                    if (num(f, "tipoEvento") == num(visita, "tipoevento")) {
                        JsonObject copy = f.deepCopy();
                        copy.addProperty("aplicado", formulariosAplicados.stream().anyMatch(fa -> num(fa, "formulario") == num(f, "id")
                                && (Math.abs(num(fa, "atividade")) == visitaId || Math.abs(num(fa, "visita")) == visitaId)));
                        forms.add(copy);
                    }
                }
                send(ex, 200, forms);
            }
            case "POST formulario_aplicado" -> {
                body.getAsJsonArray().forEach(fa -> formulariosAplicados.add(fa.getAsJsonObject()));
                send(ex, 200, null);
            }
            case "POST despesas" -> {
                Map<Integer, JsonObject> mine = despesas.computeIfAbsent(user, k -> new LinkedHashMap<>());
                body.getAsJsonArray().forEach(d -> mine.put(num(d.getAsJsonObject(), "id"), d.getAsJsonObject()));
                send(ex, 200, null);
            }
            default -> send(ex, 404, null);
        }
    }

    /** Stores what a posted visit carries: arrival, exit, photo, receipt and its documents' statuses. */
    private void mergeVisita(JsonObject posted) {
        JsonObject v = visita(Math.abs(num(posted, "id")));
        if (v == null) {
            return;
        }
        for (String field : new String[] {"chegada", "saida", "foto", "recibo"}) {
            if (has(posted, field)) {
                v.add(field, posted.get(field));
            }
        }
        if (has(posted, "documentos") && has(v, "documentos")) {
            for (JsonElement pd : posted.getAsJsonArray("documentos")) {
                for (JsonElement d : v.getAsJsonArray("documentos")) {
                    if (num(d.getAsJsonObject(), "id") == num(pd.getAsJsonObject(), "id") && has(pd, "status")) {
                        d.getAsJsonObject().add("status", pd.getAsJsonObject().get("status"));
                    }
                }
            }
        }
    }

    private JsonArray corridas(Predicate<JsonObject> which) {
        JsonArray out = new JsonArray();
        corridas.forEach(c -> {
            if (which.test(c.getAsJsonObject())) {
                out.add(c);
            }
        });
        return out;
    }

    private JsonObject corrida(int id) {
        return find(corridas, id);
    }

    private JsonObject rota(int id) {
        return find(rotas, id);
    }

    private JsonObject rotaDaCorrida(int corrida) {
        for (JsonElement r : rotas) {
            for (JsonElement v : r.getAsJsonObject().getAsJsonArray("visitas")) {
                if (num(v.getAsJsonObject(), "corrida") == corrida) {
                    return r.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** The visit the app posts under its positive id; an event visit is kept under a negative one. */
    private JsonObject visita(int id) {
        for (JsonElement r : rotas) {
            for (JsonElement v : r.getAsJsonObject().getAsJsonArray("visitas")) {
                if (Math.abs(num(v.getAsJsonObject(), "id")) == id) {
                    return v.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static JsonObject find(JsonArray list, int id) {
        for (JsonElement e : list) {
            if (num(e.getAsJsonObject(), "id") == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonArray sorted(Collection<JsonObject> items, ToLongFunction<JsonObject> key) {
        JsonArray out = new JsonArray();
        items.stream().sorted(Comparator.comparingLong(key)).forEach(out::add);
        return out;
    }

    private static boolean status(JsonObject corrida, String... letters) {
        return Arrays.asList(letters).contains(str(corrida, "statusCorrida"));
    }

    private static boolean has(JsonElement o, String field) {
        return o.getAsJsonObject().has(field) && !o.getAsJsonObject().get(field).isJsonNull();
    }

    private static int num(JsonObject o, String field) {
        return has(o, field) ? o.get(field).getAsInt() : 0;
    }

    private static double dbl(JsonObject o, String field) {
        return has(o, field) ? o.get(field).getAsDouble() : 0;
    }

    private static String str(JsonElement o, String field) {
        return has(o, field) ? o.getAsJsonObject().get(field).getAsString() : null;
    }

    /**
     * Some of the app's RestAdapters post without its date format, so Gson's default
     * ("Jan 5, 2026 8:10:00 AM") arrives; keep every date in the app's format.
     */
    private static void fixDates(JsonObject o, String... fields) {
        for (String field : fields) {
            if (has(o, field)) {
                String text = o.get(field).getAsString().replace('\u202f', ' ');
                for (DateFormat format : new DateFormat[] {new SimpleDateFormat(DATE), new SimpleDateFormat("MMM d, yyyy h:mm:ss a", Locale.US),
                        DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT)}) {
                    try {
                        o.addProperty(field, new SimpleDateFormat(DATE).format(format.parse(text)));
                        break;
                    } catch (ParseException notThisOne) {
                        // try the next format
                    }
                }
            }
        }
    }

    /** Multipart upload with parts "user" (the IMEI) and "file"; kept as uploadDir/user/fileName. */
    private void upload(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!b.find()) {
            send(ex, 400, null);
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] delimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        String user = null, fileName = null;
        byte[] file = null;
        // a leading CRLF is added so that every delimiter, the first one too, reads "\r\n--boundary"
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        int at = indexOf(all, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2; // past the boundary and its CRLF (or "--" at the end)
            int next = indexOf(all, delimiter, start);
            int headersEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(all, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            byte[] content = Arrays.copyOfRange(all, headersEnd + 4, next);
            String name = param(headers, "name");
            if ("user".equals(name)) {
                user = new String(content, StandardCharsets.UTF_8);
            } else if ("file".equals(name)) {
                fileName = param(headers, "filename");
                file = content;
            }
            at = next;
        }
        if (user == null || fileName == null) {
            send(ex, 400, null);
            return;
        }
        Path dir = uploadDir.resolve(Path.of(user).getFileName().toString());
        Files.createDirectories(dir);
        Files.write(dir.resolve(Path.of(fileName).getFileName().toString()), file);
        send(ex, 200, null);
    }

    private static String param(String headers, String key) {
        Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** A null body answers HTTP code with Content-Length 0 (Retrofit then gives null on 200). */
    private void send(HttpExchange ex, int code, JsonElement body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
