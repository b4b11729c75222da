package com.prirarix.bridge.socket;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.bank.BankGateway;

/**
 * Test helpers: the bank stand-in with the shipped settings pointed at it, programs in their own
 * JVMs, and one exchange with a bridge.
 */
public class Bridges {

	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/** Starts the stand-in and writes dir/B2CMerchant.xml, saving settlement files in dir/settlement. */
	public static String settings(Path dir) throws Exception {
		int bankPort = freePort();
		BankGateway.main(new String[] { String.valueOf(bankPort) });
		Path root = Paths.get("..").toAbsolutePath().normalize();
		Path settlement = Files.createDirectories(dir.resolve("settlement"));
		String xml = Files.readString(root.resolve("001_prirarix/src/main/resources/B2CMerchant.xml"))
				.replace("localhost:8899", "localhost:" + bankPort)
				.replace("stubs/merchants.p12", root.resolve("stubs/merchants.p12").toString())
				.replace("001_prirarix/target", settlement.toString());
		return Files.writeString(dir.resolve("B2CMerchant.xml"), xml).toString();
	}

	/** Runs mainClass in a JVM of its own with the test classpath, its output going to out. */
	public static Process start(Path out, String mainClass, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), mainClass));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out.toFile()).start();
	}

	public static String read(Path file) throws Exception {
		return Files.exists(file) ? new String(Files.readAllBytes(file), "UTF-8") : "";
	}

	/** Waits until file holds text, as a bridge's start line. */
	public static void await(Path file, String text) throws Exception {
		for (int i = 0; i < 200 && !read(file).contains(text); i++) {
			Thread.sleep(50);
		}
		if (!read(file).contains(text)) {
			throw new AssertionError(file + " never said " + text + ": " + read(file));
		}
	}

	public static String send(int port, String tranCode, String tranFlag, String msgContent) throws Exception {
		String message = "<?xml version='1.0' encoding='UTF-8'?><Message><TranCode>" + tranCode + "</TranCode>"
				+ tranFlag + "<MsgContent>" + msgContent + "</MsgContent></Message>";
		return send(port, message, 0);
	}

	/** Sends message, its bytes from split on after a pause when split > 0, and returns the answer. */
	public static String send(int port, String message, int split) throws Exception {
		byte[] bytes = message.getBytes("GBK");
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			socket.getOutputStream().write(bytes, 0, split);
			Thread.sleep(split > 0 ? 300 : 0);
			socket.getOutputStream().write(bytes, split, bytes.length - split);
			return new String(socket.getInputStream().readAllBytes(), "UTF-8");
		}
	}

	public static String operation(String opName, String reqParam) {
		return "<BOCOMB2C><opName>" + opName + "</opName><reqParam>" + reqParam + "</reqParam></BOCOMB2C>";
	}

	public static String field(String reply, String name) {
		return reply.substring(reply.indexOf("<" + name + ">") + name.length() + 2, reply.indexOf("</" + name + ">"));
	}
}
