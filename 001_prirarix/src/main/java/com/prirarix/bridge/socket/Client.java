/*
 * Sends one sample order request to a bridge on localhost port 8080 and prints every line the
 * server sends back. The message is rebuilt by reading it line by line, trimming each line and
 * joining the results, and is then terminated by a single zero character. The print loop ends when
 * the server closes the socket, which Channel.run does after writing its reply.
 */
package com.prirarix.bridge.socket;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class Client {
	
	 private void use() throws Exception {
		  Socket socket = null;
		  int port = 8080;
		  try 
		  {
			   socket = new Socket("localhost", port);
			   OutputStream socketOut = socket.getOutputStream(); //输出流
			   BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socketOut));
			   //添加输出内容...........
			   String str = "<?xml version='1.0' encoding='UTF-8'?><Message><TranCode>cb2210_create_orderOp</TranCode>" +
			   		"<MsgContent><BOCOMB2C><opName>cb2210_create_orderOp</opName><reqParam><merchantID>000000000000000</merchantID><interfaceVersion>1.0.0.0</interfaceVersion>" +
			   		"<merID>000000000000000</merID><orderID>20120719120937</orderID><orderDate>20120719</orderDate><orderTime>120937</orderTime><tranType>0</tranType>" +
			   		"<amount>1.00</amount><curType>CNY</curType><orderContent></orderContent><orderMono></orderMono><phone></phone><period>20120719110937</period>" +
			   		"<phdFlag></phdFlag><notifyType>0</notifyType><merURL></merURL><goodsURL></goodsURL><jumpSeconds></jumpSeconds><payBatchNo></payBatchNo>" +
			   		"<proxyMerName></proxyMerName><proxyMerType></proxyMerType><proxyMerCredentials></proxyMerCredentials><netType>0</netType></reqParam></BOCOMB2C>" +
			   		"</MsgContent></Message>";
			   ByteArrayInputStream stream = new ByteArrayInputStream(str.getBytes());
			   BufferedReader bfr = new BufferedReader(new InputStreamReader(stream));
			   StringBuffer fileStr = new StringBuffer();
			   String line = "";
			   while((line = bfr.readLine()) != null)
			   {
				   fileStr.append(line.trim());
			   }
			   System.out.println("file content:"+fileStr.toString());
			   bw.write(fileStr.toString());
			   // Writes one char with value 0 after the message; the server stops reading at the
			   // closing Message tag and trims trailing zero chars, so this char does not affect
			   // parsing.
			   bw.write(0);
			   bw.flush();
			   
			   BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			   String msg = null;
			   // The reply carries no line break, so readLine returns it only once the server
			   // closes the connection.
			   while ((msg = br.readLine()) != null) {
			    System.out.println(msg);
			   }
		  } catch (IOException e) {
		   e.printStackTrace();
		  }
	 }
	 
	 public static void main(String[] args) throws Exception {
		  Client c = new Client();
		  c.use();
	 }
}
