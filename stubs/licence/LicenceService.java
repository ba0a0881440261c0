// Stand-in for Amazon DevPay's licence service (ls.amazonaws.com) for CalviTia: refuses every activation
// (ActivateDesktopProduct) and every subscription check (VerifyProductSubscriptionByTokens) with an error document.
// Run: java stubs/licence/LicenceService.java PORT   (listens on 127.0.0.1:PORT, plain http)
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class LicenceService {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            boolean activation = query != null
                    && URLDecoder.decode(query, StandardCharsets.UTF_8).contains("Action=ActivateDesktopProduct");
            String code = activation ? "InvalidActivationKey" : "NotSubscribed";
            String message = activation ? "The activation key is not valid." : "The user is not subscribed to the product.";
            byte[] body = ("<?xml version=\"1.0\"?>\n<ErrorResponse xmlns=\"http://ls.amazonaws.com/doc/2008-04-28/\">"
                    + "<Error><Type>Sender</Type><Code>" + code + "</Code><Message>" + message + "</Message></Error>"
                    + "<RequestID>" + System.nanoTime() + "</RequestID></ErrorResponse>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(activation ? 400 : 403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Licence service stand-in refusing on 127.0.0.1:" + args[0]);
    }
}
