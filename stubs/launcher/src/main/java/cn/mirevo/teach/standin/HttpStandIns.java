/*
 * Runs one JDK HttpServer on the loopback address and routes each request by path prefix to a
 * handler, with "/" taking whatever the other three contexts do not. The handlers share static
 * maps, so a file written by export is served back by the object handler.
 */
package cn.mirevo.teach.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Plain HTTP stand-ins, each answering from what it was sent:
 * /wx the WeChat API (access token, jscode2session, phone number, url link; codes are registered
 * with POST /wx/standin/code {"code","openid","unionid","phone"}), /convert the document convert
 * service (questions or answers read from the uploaded document), /export the export service (a
 * file built from the JSON sent, served back under /files), and every other path the OSS bucket
 * (PUT stores an object, GET serves it back).
 */
final class HttpStandIns {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern HEADING = Pattern.compile("^[一二三四五六七八九十]+[、.．]\\s*(.+)$");
    private static final Pattern NUMBERED = Pattern.compile("^(\\d+)[.、．]\\s*(.*)$");
    private static final Pattern OPTION = Pattern.compile("^[A-H][.、．].*$");

    private static final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private static final Map<String, JsonNode> codes = new ConcurrentHashMap<>();
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static final List<JsonNode> links = new ArrayList<>();
    private static final AtomicInteger files = new AtomicInteger();
    private static String base;

    private HttpStandIns() {
    }

    static void start(int port) throws IOException {
        base = "http://127.0.0.1:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/wx", HttpStandIns::weChat);
        server.createContext("/convert", HttpStandIns::convert);
        server.createContext("/export", HttpStandIns::export);
        server.createContext("/", HttpStandIns::objects);
        server.start();
    }

    private static void weChat(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/wx".length());
        Map<String, String> query = query(ex);
        ObjectNode out = JSON.createObjectNode();
        if (path.equals("/standin/code")) {
            JsonNode body = JSON.readTree(ex.getRequestBody());
            codes.put(body.path("code").asText(), body);
            out.put("errcode", 0);
        } else if (path.equals("/cgi-bin/token")) {
            // WeChat checks the appid and secret and lets a token lapse after expires_in seconds.
            // Here any request gets a token, and every token issued stays valid until the process
            // ends.
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, query.getOrDefault("appid", ""));
            out.put("access_token", token).put("expires_in", 7200);
        } else if (path.equals("/sns/jscode2session")) {
            // A real WeChat login code works once and expires within minutes. A code registered
            // here can be exchanged any number of times.
            JsonNode code = codes.get(query.getOrDefault("js_code", ""));
            if (code == null) {
                out.put("errcode", "40029").put("errmsg", "invalid code");
            } else {
                out.put("openid", code.path("openid").asText()).put("session_key", UUID.randomUUID().toString());
                if (code.hasNonNull("unionid")) {
                    out.put("unionid", code.path("unionid").asText());
                }
            }
        } else if (path.startsWith("/urllink/")) {
            int index = Integer.parseInt(path.substring("/urllink/".length()));
            synchronized (links) {
                out.setAll((ObjectNode) links.get(index));
            }
        } else if (!tokens.containsKey(query.getOrDefault("access_token", ""))) {
            out.put("errcode", 40001).put("errmsg", "invalid credential");
        } else if (path.equals("/wxa/business/getuserphonenumber")) {
            JsonNode code = codes.get(JSON.readTree(ex.getRequestBody()).path("code").asText());
            if (code == null || !code.hasNonNull("phone")) {
                out.put("errcode", 40029).put("errmsg", "invalid code");
            } else {
                String phone = code.path("phone").asText();
                // countryCode is always 86 here, where WeChat gives the country code of the bound
                // number.
                out.put("errcode", 0).put("errmsg", "ok").putObject("phone_info").put("phoneNumber", phone)
                        .put("purePhoneNumber", phone).put("countryCode", "86");
            }
        } else if (path.equals("/wxa/generate_urllink")) {
            JsonNode body = JSON.readTree(ex.getRequestBody());
            int index;
            synchronized (links) {
                links.add(body);
                index = links.size() - 1;
            }
            // WeChat answers a link that opens the mini program. This link points back to this
            // server, where GET /wx/urllink/{index} answers the JSON the link was generated from.
            out.put("errcode", 0).put("errmsg", "ok").put("url_link", base + "/wx/urllink/" + index);
        } else {
            out.put("errcode", 40066).put("errmsg", "invalid url");
        }
        send(ex, 200, "application/json", JSON.writeValueAsBytes(out));
    }

    /**
     * Questions (or, under /convert/importanswer, answers) numbered "1." in the document, under
     * headings such as "一、单选题". A question's stem is its numbered line with the lines up to its
     * options "A." ...; under a heading naming 材料 the lines before a numbered question (at the
     * start or after the options of the previous one) are the material its questions share. An
     * answer is its number with "【答案】" and the answer given on the numbered line or on an
     * "答案"/"【答案】" line, with its "解析" and "知识点" lines.
     */
    private static void convert(HttpExchange ex) throws IOException {
        boolean answers = ex.getRequestURI().getPath().contains("answer");
        List<String> lines = documentLines(filePart(ex));
        ArrayNode data = JSON.createArrayNode();
        String type = null;
        String material = "";
        boolean inMaterial = false;
        ObjectNode current = null;
        for (String line : lines) {
            Matcher heading = HEADING.matcher(line);
            Matcher numbered = NUMBERED.matcher(line);
            if (heading.matches()) {
                type = heading.group(1);
                current = null;
                material = "";
                inMaterial = type.contains("材料");
            } else if (numbered.matches()) {
                current = data.addObject().put("seq", Integer.parseInt(numbered.group(1)));
                if (answers) {
                    current.put("stemtype", type).put("answer", answer(numbered.group(1), strip(numbered.group(2), "答案")))
                            .put("analy", "").put("knowage", "");
                } else {
                    inMaterial = false;
                    current.put("publictype", type).put("publicstem", material).put("stem", line);
                    current.putArray("option");
                }
            } else if (answers) {
                if (current != null && labelled(line, "答案")) {
                    current.put("answer", answer(current.path("seq").asText(), strip(line, "答案")));
                } else if (current != null && labelled(line, "解析")) {
                    current.put("analy", strip(line, "解析"));
                } else if (current != null && labelled(line, "知识点")) {
                    current.put("knowage", strip(line, "知识点"));
                }
            } else if (current != null && OPTION.matcher(line).matches()) {
                ((ArrayNode) current.get("option")).add(line);
            } else if (type != null && type.contains("材料") && (current == null || current.get("option").size() > 0)) {
                material = inMaterial && !material.isEmpty() ? material + "\n" + line : line;
                inMaterial = true;
            } else if (current != null) {
                current.put("stem", current.path("stem").asText() + "\n" + line);
            }
        }
        ObjectNode out = JSON.createObjectNode();
        out.set("data", data);
        send(ex, 200, "application/json", JSON.writeValueAsBytes(out));
    }

    private static String answer(String seq, String answer) {
        return seq + ".【答案】" + answer;
    }

    private static boolean labelled(String line, String label) {
        return line.startsWith(label) || line.startsWith("【" + label + "】");
    }

    /**
     * A Word-readable HTML file with every text of the JSON sent, URL-decoded, in order, named by
     * the file type asked for ("filetype", or "type" for papers: pdf, else word); answers its url.
     */
    private static void export(HttpExchange ex) throws IOException {
        StringBuilder html = new StringBuilder("<html><body>");
        JsonNode body = JSON.readTree(ex.getRequestBody());
        texts(body, html);
        String type = body.path("filetype").asText(body.path("type").asText());
        String name = "/files/" + files.incrementAndGet() + ("pdf".equals(type) ? ".pdf" : ".doc");
        objects.put(name, html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
        send(ex, 200, "application/json", JSON.writeValueAsBytes(JSON.createObjectNode().put("url", base + name)));
    }

    private static void objects(HttpExchange ex) throws IOException {
        String key = ex.getRequestURI().getPath();
        // Unlike OSS, no signature or credential is checked here. A POST stores its raw body under
        // the request path rather than reading a form upload.
        if ("PUT".equals(ex.getRequestMethod()) || "POST".equals(ex.getRequestMethod())) {
            byte[] body = readAll(ex.getRequestBody());
            objects.put(key, body);
            try {
                StringBuilder etag = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
                    etag.append(String.format("%02X", b));
                }
                ex.getResponseHeaders().add("ETag", "\"" + etag + "\"");
            } catch (Exception e) {
                throw new IOException(e);
            }
            ex.getResponseHeaders().add("x-oss-request-id", UUID.randomUUID().toString());
            send(ex, 200, "application/xml", new byte[0]);
        } else if (objects.containsKey(key)) {
            // OSS serves an object with the Content-Type it was stored with. Here every object
            // comes back as application/octet-stream.
            send(ex, 200, "application/octet-stream", objects.get(key));
        } else {
            send(ex, 404, "application/xml", ("<Error><Code>NoSuchKey</Code><Key>" + key + "</Key></Error>")
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void texts(JsonNode node, StringBuilder html) throws IOException {
        if (node.isValueNode() && !node.isNull() && !node.asText().isEmpty()) {
            String text = node.asText();
            try {
                text = URLDecoder.decode(text, "UTF-8");
            } catch (IllegalArgumentException e) {
                // a text sent as it is (a name with a bare %)
            }
            html.append("<p>").append(text).append("</p>");
        }
        for (JsonNode child : node) {
            texts(child, html);
        }
    }

    private static String strip(String text, String label) {
        if (text.startsWith("【" + label + "】")) {
            return text.substring(label.length() + 2).trim();
        }
        return text.startsWith(label) ? text.substring(label.length()).replaceFirst("^[:：]\\s*", "") : text;
    }

    /** The paragraphs of a .docx, or the lines of any other file read as UTF-8 text. */
    private static List<String> documentLines(byte[] file) throws IOException {
        String text = null;
        if (file.length > 1 && file[0] == 'P' && file[1] == 'K') {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    if (entry.getName().equals("word/document.xml")) {
                        text = new String(readAll(zip), StandardCharsets.UTF_8).replace("</w:p>", "\n")
                                .replaceAll("<[^>]+>", "");
                    }
                }
            }
        }
        if (text == null) {
            text = new String(file, StandardCharsets.UTF_8);
        }
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\\r?\\n")) {
            if (!line.trim().isEmpty()) {
                lines.add(line.trim());
            }
        }
        return lines;
    }

    /** The content of the first file part of a multipart/form-data body. */
    private static byte[] filePart(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return body;
        }
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        int start = raw.indexOf("\r\n\r\n", raw.indexOf(boundary)) + 4;
        int end = raw.indexOf("\r\n" + boundary, start);
        return raw.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
