// Stand-in for the label print service that runs on the Windows computer beside the printer.
// It serves the same HTTP calls as that service (GET health and templates, POST preview and print,
// a bearer key, JSON bodies, errors as a non-2xx status with {"error": ...}) and writes each label
// it is asked to print to a PNG file in its output folder instead of a printer.
// Run: java -cp json.jar LabelPrintService.java <port> <key> <output folder> [host the phone uses]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

public class LabelPrintService {
    static final String PRINTER = "PNG dosya yazıcısı";
    record Template(String id, String name, double widthMm, double heightMm, String revision) {}
    static final List<Template> TEMPLATES = List.of(
        new Template("raf-80x38", "Raf etiketi", 80, 38, "1"),
        new Template("kucuk-58x40", "Küçük etiket", 58, 40, "1"));

    static class Refused extends RuntimeException {
        final int status;
        Refused(int status, String message) { super(message); this.status = status; }
    }

    static String key;
    static File output;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        key = args[1];
        output = new File(args[2]);
        output.mkdirs();
        String host = args.length > 3 ? args[3] : "127.0.0.1";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", LabelPrintService::handle);
        server.start();
        System.out.println(new JSONObject().put("kind", "e3nova.print.v1").put("mode", "LABEL").put("host", host)
            .put("printer", PRINTER).put("port", port).put("apiKey", key).put("windowsTemplate", true));
        System.out.flush();
    }

    static void handle(HttpExchange exchange) {
        int status = 200;
        JSONObject answer;
        try {
            if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization")))
                throw new Refused(403, "Servis anahtarı geçersiz.");
            String path = exchange.getRequestURI().getPath();
            boolean post = exchange.getRequestMethod().equals("POST");
            JSONObject body = post ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
            if (path.equals("/health") && !post) {
                answer = new JSONObject().put("message", "Etiket servisi (yerine geçen) hazır · yazıcı: " + PRINTER + " → " + output);
            } else if (path.equals("/templates") && !post) {
                JSONArray list = new JSONArray();
                for (Template t : TEMPLATES)
                    list.put(new JSONObject().put("id", t.id).put("name", t.name).put("widthMm", t.widthMm).put("heightMm", t.heightMm));
                answer = new JSONObject().put("templates", list);
            } else if (path.equals("/preview") && post) {
                Template t = template(body);
                answer = new JSONObject().put("png", Base64.getEncoder().encodeToString(png(render(t, body))))
                    .put("templateId", t.id).put("templateRevision", t.revision).put("widthMm", t.widthMm).put("heightMm", t.heightMm);
            } else if (path.equals("/print") && post) {
                answer = new JSONObject().put("message", print(body));
            } else {
                throw new Refused(404, "Bilinmeyen istek: " + exchange.getRequestMethod() + " " + path);
            }
        } catch (Refused refused) {
            status = refused.status;
            answer = new JSONObject().put("error", refused.getMessage());
        } catch (Exception exception) {
            status = 400;
            answer = new JSONObject().put("error", "İstek okunamadı: " + exception.getMessage());
        }
        try (exchange) {
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception ignored) {
        }
    }

    static Template template(JSONObject job) {
        if (!"product-v1".equals(job.optString("format"))) throw new Refused(400, "İş biçimi product-v1 değil.");
        String id = job.optString("templateId");
        if (id.isBlank()) return TEMPLATES.get(0);
        return TEMPLATES.stream().filter(t -> t.id.equals(id)).findFirst()
            .orElseThrow(() -> new Refused(404, "Tasarım bulunamadı: " + id));
    }

    static String print(JSONObject job) throws Exception {
        int copies = job.getInt("copies");
        if (copies < 1 || copies > 100) throw new Refused(400, "Adet 1–100 arasında olmalı.");
        byte[] label;
        if (job.has("png")) {
            label = Base64.getDecoder().decode(job.getString("png"));
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(label));
            if (image == null || job.getDouble("widthMm") <= 0 || job.getDouble("heightMm") <= 0)
                throw new Refused(400, "Etiket görseli okunamadı.");
        } else {
            Template t = template(job);
            String revision = job.optString("templateRevision");
            if (!revision.isEmpty() && !revision.equals(t.revision))
                throw new Refused(409, "Tasarım önizlemeden sonra değişti; yeniden önizleyin.");
            label = png(render(t, job));
        }
        String name = job.optString("jobId", "etiket").replaceAll("[^A-Za-z0-9-]", "_");
        for (int copy = 1; copy <= copies; copy++) Files.write(new File(output, name + "-" + copy + ".png").toPath(), label);
        return copies + " etiket yazıcıya gönderildi (" + PRINTER + ").";
    }

    /** The product's fields, one line each, on a label of the template's size at 203 dpi. */
    static BufferedImage render(Template t, JSONObject job) {
        JSONObject product = job.getJSONObject("product");
        double dot = 203 / 25.4;
        BufferedImage image = new BufferedImage((int) (t.widthMm * dot), (int) (t.heightMm * dot), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        String[] lines = {product.optString("name"), product.optString("price") + " ₺", product.optString("barcode"),
            "Stok: " + product.optString("code") + "  Fiyat: " + product.optString("date")};
        int[] sizes = {26, 64, 24, 18};
        int y = 0;
        for (int i = 0; i < lines.length; i++) {
            g.setFont(new Font(Font.SANS_SERIF, i < 2 ? Font.BOLD : Font.PLAIN, sizes[i]));
            y += g.getFontMetrics().getHeight();
            g.drawString(lines[i], 16, y);
        }
        g.dispose();
        return image;
    }

    static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }
}
