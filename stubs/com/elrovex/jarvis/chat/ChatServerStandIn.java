/*
 * Stand-in for the chat server that the Personality command posts to (an outside service that
 * can't be reached from here). An HTTP server on 127.0.0.1 that takes the posted form (botid,
 * input, custid) and answers in the XML that Personality reads: a reply made from the input in
 * the first "that" element, and the conversation id as the custid attribute of "result", given on
 * the first reply of a conversation. No chatbot logic beyond that.
 */
package com.elrovex.jarvis.chat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ChatServerStandIn {

	/** The forms received, in order. */
	public final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
	/** Whether replies carry the conversation id. */
	public volatile boolean giveCustid = true;
	private final HttpServer server;

	public ChatServerStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/talk-xml";
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
		}
		synchronized (requests) {
			requests.add(form);
		}
		String custid = form.containsKey("custid") ? form.get("custid") : UUID.randomUUID().toString();
		String input = escape(form.getOrDefault("input", ""));
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result status=\"0\" botid=\""
				+ escape(form.getOrDefault("botid", "")) + "\""
				+ (giveCustid ? " custid=\"" + escape(custid) + "\"" : "") + "><input>" + input
				+ "</input><that>You said " + input + ".</that></result>";
		byte[] reply = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
