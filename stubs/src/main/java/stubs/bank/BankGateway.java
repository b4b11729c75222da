/*
 * Stand-in for the bank's B2C payment gateway (a payment service, not rebuilt): a small HTTP server on
 * the loopback port given as its argument. It keeps the orders it is sent in memory and answers the
 * operations the bridge hands on: create order, settlement download and direct refund.
 */
package stubs.bank;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BankGateway {

	/** orderID to {orderDate, amount} */
	private static final Map<String, String[]> orders = new LinkedHashMap<String, String[]>();

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", BankGateway::handle);
		server.start();
		System.out.println("bank gateway stand-in listening on 127.0.0.1:" + port);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String opRep;
		try {
			String request = new String(exchange.getRequestBody().readAllBytes(), "GBK");
			Element req = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(request))).getDocumentElement();
			opRep = answer(text(req, "opName"), req);
		} catch (Exception e) {
			opRep = error(e.toString());
		}
		byte[] body = ("<?xml version=\"1.0\" encoding=\"GBK\"?><BOCOMB2C><opRep>" + opRep + "</opRep></BOCOMB2C>")
				.getBytes("GBK");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=GBK");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static synchronized String answer(String opName, Element req) {
		String orderID = text(req, "orderID");
		String amount = text(req, "amount");
		if ("cb2210_create_orderOp".equals(opName)) {
			if (orderID.isEmpty() || amount.isEmpty()) {
				return error("orderID and amount are required");
			}
			orders.put(orderID, new String[] { text(req, "orderDate"), amount });
			return "<retCode>0</retCode><opResult><orderID>" + orderID + "</orderID><amount>" + amount
					+ "</amount></opResult>";
		}
		if ("cb2207_downLoadSettlementOp".equals(opName)) {
			String date = text(req, "date");
			int totalNum = 0;
			BigDecimal totalFee = BigDecimal.ZERO;
			StringBuilder lines = new StringBuilder("settlement|" + date + "|\n");
			for (Map.Entry<String, String[]> order : orders.entrySet()) {
				if (order.getValue()[0].equals(date)) {
					totalNum++;
					totalFee = totalFee.add(new BigDecimal(order.getValue()[1]));
					lines.append(order.getKey()).append('|').append(date).append('|').append(order.getValue()[1]).append("|\n");
				}
			}
			return "<retCode>0</retCode><opResult><totalNum>" + totalNum + "</totalNum><totalFee>" + totalFee
					+ "</totalFee><settlementFile>" + lines + "</settlementFile></opResult>";
		}
		if ("cb2211_directRefundOp".equals(opName)) {
			String[] order = orders.get(orderID);
			if (order == null) {
				return error("no such order: " + orderID);
			}
			if (new BigDecimal(order[1]).compareTo(new BigDecimal(amount)) < 0) {
				return error("refund exceeds the order's amount " + order[1]);
			}
			return "<retCode>0</retCode><opResult><orderID>" + orderID + "</orderID><amount>" + amount
					+ "</amount></opResult>";
		}
		return error("unsupported operation: " + opName);
	}

	private static String error(String errMsg) {
		return "<retCode>1</retCode><errMsg>" + errMsg.replace("&", "&amp;").replace("<", "&lt;") + "</errMsg>";
	}

	private static String text(Element req, String name) {
		NodeList nodes = req.getElementsByTagName(name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}
}
