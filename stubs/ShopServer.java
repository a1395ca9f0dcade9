/*
 * Stand-in, for tests and tries only, for the servers the app calls that can't be had here:
 * - the shop's signing service on https://www.shop.example/mobile/ (the app's own backend, not in this repo):
 *   appGetAliPaySign.htm, appGetWXPrepaySign.htm and appGetWXPaySign.htm, signing for real;
 * - WeChat Pay's unified order, https://api.mch.weixin.qq.com/pay/unifiedorder: a plain stand-in that checks the
 *   sign and answers a new prepay_id. No payment is ever made.
 * Run from the project's root in its own JVM: java stubs/ShopServer.java (127.0.0.1:443, TLS with stubs/shop.p12;
 * stubs/hosts points both host names here).
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ShopServer {
    // the app's settings (WxPayUtil) and the merchant key that the shop and WeChat Pay share
    static final String APP_ID = "wx5a1c0e3b9d7f2468";
    static final String MCH_ID = "1488211032";
    static final String NOTIFY_URL = "https://www.shop.example/mobile/wxPayNotify.htm";
    static final String MCH_KEY = "a7F3kQ9zL2mX8vR4tY6wB1nC5dE0gH3j";
    static final String ALIPAY_APP_ID = "2021000118600000";

    interface Handler {
        String answer(String body) throws Exception;
    }

    public static void main(String[] args) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        PrivateKey aliPayKey = generator.generateKeyPair().getPrivate();

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/shop.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));

        serve(server, "/mobile/appGetAliPaySign.htm", body -> {
            Map<String, String> order = form(body, "subject", "out_trade_no", "total_amount");
            if (order == null) {
                return null;
            }
            TreeMap<String, String> p = new TreeMap<>();
            p.put("app_id", ALIPAY_APP_ID);
            p.put("biz_content", "{\"out_trade_no\":\"" + json(order.get("out_trade_no"))
                    + "\",\"product_code\":\"QUICK_MSECURITY_PAY\",\"subject\":\"" + json(order.get("subject"))
                    + "\",\"total_amount\":\"" + json(order.get("total_amount")) + "\"}");
            p.put("charset", "utf-8");
            p.put("method", "alipay.trade.app.pay");
            p.put("sign_type", "RSA2");
            p.put("timestamp", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            p.put("version", "1.0");
            Signature rsa2 = Signature.getInstance("SHA256withRSA");
            rsa2.initSign(aliPayKey);
            rsa2.update(String.join("&", pairs(p, false)).getBytes(UTF_8));
            p.put("sign", Base64.getEncoder().encodeToString(rsa2.sign()));
            return String.join("&", pairs(p, true));
        });
        serve(server, "/mobile/appGetWXPrepaySign.htm", body -> {
            Map<String, String> order = form(body, "subject", "nonce_str", "out_trade_no", "spbill_create_ip", "total_fee");
            if (order == null) {
                return null;
            }
            Map<String, String> p = new HashMap<>(order);
            p.put("body", p.remove("subject"));
            p.put("appid", APP_ID);
            p.put("mch_id", MCH_ID);
            p.put("notify_url", NOTIFY_URL);
            p.put("trade_type", "APP");
            return wxSign(p);
        });
        serve(server, "/mobile/appGetWXPaySign.htm", body -> {
            Map<String, String> p = form(body, "noncestr", "prepayid", "timestamp");
            if (p == null) {
                return null;
            }
            p.put("appid", APP_ID);
            p.put("package", "Sign=WXPay");
            p.put("partnerid", MCH_ID);
            return wxSign(p);
        });
        serve(server, "/pay/unifiedorder", body -> {
            Map<String, String> order = new HashMap<>();
            try {
                NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(body.getBytes(UTF_8))).getDocumentElement().getChildNodes();
                for (int i = 0; i < nodes.getLength(); i++) {
                    if (nodes.item(i) instanceof Element) {
                        order.put(nodes.item(i).getNodeName(), nodes.item(i).getTextContent());
                    }
                }
            } catch (Exception e) {
                return xml(Map.of("return_code", "FAIL", "return_msg", "XML格式错误"));
            }
            // Only the sign is checked in this stub. WeChat Pay's real unified order also
            // validates the app ID, the merchant number and the required order fields, answers
            // errors for them, and creates a real payment order whose prepay_id can be paid.
            if (!wxSign(order).equals(order.get("sign"))) {
                return xml(Map.of("return_code", "SUCCESS", "return_msg", "OK", "result_code", "FAIL",
                        "err_code", "SIGNERROR", "err_code_des", "签名错误"));
            }
            Map<String, String> answer = new HashMap<>(Map.of("return_code", "SUCCESS", "return_msg", "OK",
                    "result_code", "SUCCESS", "appid", APP_ID, "mch_id", MCH_ID, "trade_type", "APP",
                    "nonce_str", UUID.randomUUID().toString().replace("-", ""),
                    "prepay_id", "wx" + UUID.randomUUID().toString().replace("-", "")));
            answer.put("sign", wxSign(answer));
            return xml(answer);
        });
        server.start();
        System.out.println("ShopServer on https://127.0.0.1:443");
    }

    /** Answers 200 with the handler's text, or 400 with no body when it gives null or fails. */
    static void serve(HttpsServer server, String path, Handler handler) {
        server.createContext(path, exchange -> {
            String answer;
            try {
                answer = handler.answer(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
                answer = null;
            }
            byte[] bytes = answer == null ? new byte[0] : answer.getBytes(UTF_8);
            exchange.sendResponseHeaders(answer == null ? 400 : 200, answer == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    /** The form's fields, or null when one of the required ones is missing or empty. */
    static Map<String, String> form(String body, String... required) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        for (String name : required) {
            if (fields.get(name) == null || fields.get(name).isEmpty()) {
                return null;
            }
        }
        return fields;
    }

    static String[] pairs(TreeMap<String, String> p, boolean encode) {
        return p.entrySet().stream()
                .map(e -> e.getKey() + "=" + (encode ? URLEncoder.encode(e.getValue(), UTF_8) : e.getValue()))
                .toArray(String[]::new);
    }

    /** WeChat Pay's MD5 sign: the non-empty parameters but sign, sorted by name, as k=v&...&key=merchant key. */
    static String wxSign(Map<String, String> p) throws Exception {
        StringBuilder text = new StringBuilder();
        new TreeMap<>(p).forEach((k, v) -> {
            if (!k.equals("sign") && v != null && !v.isEmpty()) {
                text.append(k).append('=').append(v).append('&');
            }
        });
        text.append("key=").append(MCH_KEY);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(UTF_8))) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    static String xml(Map<String, String> p) {
        StringBuilder sb = new StringBuilder("<xml>");
        new TreeMap<>(p).forEach((k, v) -> sb.append('<').append(k).append("><![CDATA[").append(v).append("]]></").append(k).append('>'));
        return sb.append("</xml>").toString();
    }

    static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
