/*
 * Reads one framed request from a socket stream and produces the XML reply for it. parseXml2
 * collects bytes until a closing Message tag appears, decodes them as GBK, and cuts out the
 * TranCode, the optional TranFlag and the MsgContent fields. It then signs the content, verifies a
 * pipe-separated signature, or forwards the request through BOCOMB2CClient: flag 0 uses
 * executeOperation and flag 1 uses executeAttachOperation. Any parse or processing exception
 * yields null, which Channel.run replaces with an error envelope.
 */
package com.prirarix.bridge.socket;

import com.prirarix.netpay.b2cAPI.BOCOMB2CClient;
import com.prirarix.netpay.b2cAPI.PRIRARIXSetting;
import com.prirarix.netpay.b2cAPI.NetSignServer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

public class ParseXml {

	private Map xmlMap = new HashMap();
	private String errMsg = "";
	private static boolean BOCOMB2C_node_exist;
	private static BOCOMB2CClient client = new BOCOMB2CClient();
	/**
	 * Config path passed to BOCOMB2CClient.initialize on every request; it is set from the second
	 * startup argument and stays null when the server starts with fewer than three arguments.
	 */
	public static String xmlPath;
	
	@SuppressWarnings("unused")
	private static void listXml(InputStream socketIn) throws IOException 
	{
		BufferedReader br = new BufferedReader(new InputStreamReader(socketIn));   
		char[] c=new char[1000];
       br.read(c);
  
       String temp= new String(c);
      
       System.out.println("xml length --"+temp);
	}
	/**
	 * 
	 * @param in
	 * @return 响应报文
	 * 读取客户端报文，按交易码进行签名、验签或调用交行接口，返回响应报文。
	 */
	public  String parseXml2(InputStream in)
	{
		// This local client shadows the static field, so each request initializes its own
		// instance.
		BOCOMB2CClient client = new BOCOMB2CClient();
		String tranType = "0";
		String repContent = null;
		try
		{
			if (in == null)
			{
				errMsg = "XML解析失败，输入流为NULL";
				System.out.println(errMsg);
				return null;
			}
			
			try
			{
				DataInputStream input=new DataInputStream(in);
				// Fixed 4 MiB buffer; a longer request is cut at the buffer end, because a read
				// with zero remaining length returns 0 and ends the loop.
				byte[]c=new byte[1024*1024*4];
				String buffer = "";
				try {
					// 报文可能分多段到达，读到</Message>或连接关闭为止
					int len = 0, n;
					// Stops when the decoded prefix holds the closing tag, or when read returns -1
					// at end of stream or 0 once the buffer is full; the whole prefix is decoded
					// again on every pass.
					while (new String(c, 0, len, "GBK").indexOf("</Message>") < 0
							&& (n = input.read(c, len, c.length - len)) > 0) {
						len += n;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				 // Decodes the entire buffer; trim drops the unused zero bytes at the tail because
				 // it removes every char up to U+0020.
				 String src=new String (c,"GBK").trim();
				 System.out.println(Tools.logInfo()+Channel.logNum+"client incoming message："+ src);
				 // Offset 10 is the length of "<TranCode>"; if either tag is missing, indexOf
				 // gives -1 and substring throws, which the catch below turns into a null reply.
				 String tranCode = src.substring(src.indexOf("<TranCode>") + 10, src.indexOf("</TranCode")).trim();
				 // TranFlag is optional and keeps the default 0 when absent; its opening tag is
				 // also 10 chars long, so "<TranFlag>1</TranFlag>" gives "1".
				 if (src.indexOf("<TranFlag>") > 0) {
						tranType = src.substring(src.indexOf("<TranFlag>") + 10, src.indexOf("</TranFlag")).trim();
			     }
				 
				 //获取消息内容
				 String  msgContent = src.substring(src.indexOf("<MsgContent>") + 12, src.indexOf("</MsgContent")).trim();
				 
				// 获取交易命令字和报文体
				System.out.println(Tools.logInfo()+Channel.logNum + "tranCode=" + tranCode);
				System.out.println(Tools.logInfo()+Channel.logNum + "msgcontent=" + msgContent);

				
				// A nonzero result is only logged, and processing continues with the client as it
				// was initialized.
				int ret = client.initialize(xmlPath);
				
				if (ret != 0) {
					System.out.println("B2CMerchant.xml 文件初始化失败："
							+ client.getLastErr());
				}
				// Any flag other than 0 or 1 matches neither branch and leaves repContent null.
				if ("0".equals(tranType)) {
				if ("cb2200_sign".equals(tranCode)) {
					String srcMsg = msgContent;
					String signMsg = "";
					String retCode = "0";
					String errMsg = "";

					NetSignServer nss = new NetSignServer();
					String merchantDN = PRIRARIXSetting.MerchantCertDN;
					nss.NSSetPlainText(srcMsg.getBytes("GBK"));

					// A negative getLastErrnum marks failure; the reply then carries EBPY0000 and
					// an empty signMsg but still includes orderUrl.
					byte[] bSignMsg = nss.NSDetachedSign(merchantDN);

					// 如果对信息域内字符串签名失败
					if (nss.getLastErrnum() < 0) {
						retCode = "EBPY0000";
						errMsg = "ERROR:商户端签名失败";
					} else { // 签名成功
						signMsg = new String(bSignMsg, "GBK");
					}

					StringBuffer temp = new StringBuffer("");
					temp.append("<BOCOMB2C><opRep><retCode>").append(retCode)
							.append("</retCode><errMsg>").append(errMsg)
							.append("</errMsg><opResult><signMsg>")
							.append(signMsg).append("</signMsg>")
							.append("<orderUrl>").append(PRIRARIXSetting.OrderURL)
							.append("</orderUrl></opResult></opRep></BOCOMB2C>");
					repContent = temp.toString();
				} else if ("cb2200_verify".equals(tranCode)) { // 验签请求
					String notifyMsg = msgContent;
					String retCode = "0";
					String errMsg = "";

					// The signature is everything after the last pipe, and the signed text keeps
					// that pipe: "a|b|SIG" gives signMsg "SIG" and srcMsg "a|b|". With no pipe,
					// lastIndex is -1, so the whole text is taken as the signature and the source
					// is empty.
					int lastIndex = notifyMsg.lastIndexOf("|");
					String signMsg = notifyMsg.substring(lastIndex + 1,
							notifyMsg.length());
					String srcMsg = notifyMsg.substring(0, lastIndex + 1);

					int verifyCode = -1;

					NetSignServer nss = new NetSignServer();
					nss.NSDetachedVerify(signMsg.getBytes("GBK"), srcMsg.getBytes("GBK"));
					verifyCode = nss.getLastErrnum();

					if (verifyCode < 0) {
						retCode = "EBPY0000";
						errMsg = "商户端验证签名失败："
								+ "return code:" + verifyCode;
					}

					StringBuffer temp = new StringBuffer("");
					temp.append("<BOCOMB2C><opRep><retCode>").append(retCode)
							.append("</retCode><errMsg>").append(errMsg)
							.append("</errMsg><opResult>")
							.append("</opResult></opRep></BOCOMB2C>");
					repContent = temp.toString();
				} else { // 其他请求
					repContent = client.executeOperation(tranCode, msgContent);

					// Keeps the text from the first <BOCOMB2C> tag onward; if that tag is absent,
					// substring(-1) throws and the request returns null. A null client result is
					// only logged and passed on as the reply.
					if (repContent != null) {

					// 截取商户端需要的部分
						repContent = repContent.substring(repContent
								.indexOf("<BOCOMB2C>"));

						if (tranCode.equals("cb2207_downLoadSettlementOp")) {

							// Offset 9 is the length of "<retCode>"; only a returned code of
							// exactly "0" leads to saving the settlement file.
							String retCode = repContent.substring(repContent
									.indexOf("<retCode>") + 9, repContent
									.indexOf("</retCode>"));

							// 下载bocom返回的对帐信息，返回商户端请求成功
							if (retCode.equals("0")) {
								// 取出对帐信息
								String settlementInfo = repContent.substring(
										repContent.indexOf("<settlementFile>") + 16,
										repContent.indexOf("</settlementFile>"));
								// Offsets 16 and 6 are the lengths of "<settlementFile>" and
								// "<date>"; the date comes from the request content, not from the
								// reply.
								String date = msgContent.substring(
										msgContent.indexOf("<date>") + 6,
										msgContent.indexOf("</date>"))
										.trim();

								// 指定要保存到的文件
								String fileName = PRIRARIXSetting.SettlementFilePath;
								fileName += "//PRIRARIX_B2C_Settlement_";
								fileName += date;

								// 保存到文件中

								try {
									// 日期中不允许出现路径分隔符
									if (date.indexOf('/') >= 0 || date.indexOf('\\') >= 0) {
										// Lands in the catch below, which, as with any write
										// failure, changes only retCode to EBPY0000; the reply is
										// still built.
										throw new IOException("invalid settlement date: " + date);
									}
									try (OutputStreamWriter sow = new OutputStreamWriter(
											new FileOutputStream(fileName), "GBK")) {
										sow.write(settlementInfo);
										sow.flush();
									}
								} catch (Exception exp) {
									retCode = "EBPY0000";
									exp.printStackTrace();
								}

								// 重组结果报文，告诉客户端结果，但是不把对帐细节返回给客户了 
								String opResult = repContent.substring(repContent
										.indexOf("<opResult>"), repContent
										.indexOf("</totalFee>"));
								// opResult runs from <opResult> up to, but not including,
								// </totalFee>; the rebuilt reply closes those tags again, drops
								// whatever followed totalFee, and carries the local retCode. A
								// missing totalFee tag makes substring throw, and the reply
								// becomes null.
								StringBuffer repInfo = new StringBuffer();

								repInfo.append("<opRep><retCode>").append(retCode).append("</retCode>");
								repInfo.append(opResult);
								repInfo.append("</totalFee></opResult></opRep>");
								repContent = repInfo.toString();
							}
						
						}
					}else {
						System.out.println("通讯异常！");
					}
				}
				}
				else if("1".equals(tranType))
			    {
			         // Flag 1 handles sign and verify the same way flag 0 does; only other codes
			         // differ, going to executeAttachOperation.
			         if (tranCode.equals("cb2200_sign"))
			         {
			              String srcMsg=msgContent;
			              String signMsg = "";
			              String retCode = "0";
			              String errMsg = "";

			              
			              NetSignServer nss = new NetSignServer();
			              String merchantDN=PRIRARIXSetting.MerchantCertDN;
			              nss.NSSetPlainText(srcMsg.getBytes("GBK"));

			              byte[] bSignMsg = nss.NSDetachedSign(merchantDN);

			              // 如果对信息域内字符串签名失败
			              if (nss.getLastErrnum() < 0)
			              {
			            	  retCode = "EBPY0000";
			            	  errMsg = "ERROR:商户端签名失败";
			              }
			              // 签名成功
			              else
			              {
			            	  signMsg=new String(bSignMsg, "GBK");
			              }

			              StringBuffer temp = new StringBuffer("");
			              temp.append("<BOCOMB2C><opRep><retCode>").append(retCode).append("</retCode><errMsg>").append(errMsg).append("</errMsg><opResult><signMsg>").append(signMsg).append("</signMsg>");
			              temp.append("<orderUrl>").append(PRIRARIXSetting.OrderURL).append("</orderUrl></opResult></opRep></BOCOMB2C>");
			              repContent = temp.toString();
			          }
			          // 验签请求
			          else if(tranCode.equals("cb2200_verify"))
			          {
			        	  String notifyMsg=msgContent;
			              String retCode = "0";
			              String errMsg = "";

			              int lastIndex = notifyMsg.lastIndexOf("|");
			              String signMsg = notifyMsg.substring(lastIndex + 1, notifyMsg.length());
			              String srcMsg = notifyMsg.substring(0, lastIndex + 1);

		        		  int verifyCode = -1;

		        		  NetSignServer nss = new NetSignServer();
		        		  nss.NSDetachedVerify(signMsg.getBytes("GBK"),srcMsg.getBytes("GBK"));
		        		  verifyCode = nss.getLastErrnum();

			              if (verifyCode < 0)
			        	  {
			        		  retCode = "EBPY0000";
			        		  errMsg="商户端验证签名失败："+"return code:"+verifyCode;
			        	  }

			              StringBuffer temp = new StringBuffer("");
			              temp.append("<BOCOMB2C><opRep><retCode>").append(retCode).append("</retCode><errMsg>").append(errMsg).append("</errMsg><opResult>");
			              temp.append("</opResult></opRep></BOCOMB2C>");
			              repContent = temp.toString();
			          }
			          else
			        	  repContent = client.executeAttachOperation(tranCode,msgContent);
			    }
				System.out.println(Tools.logInfo()+Channel.logNum+"response message："+ repContent);				//响应消息内容
				return repContent;

			} catch (Exception e)
			{				
				e.printStackTrace();
				// Every exception in parsing or processing ends here as null, which Channel.run
				// turns into its error envelope.
				return null;
			}
		} catch (Exception e)
		{
			
			e.printStackTrace();
		}
		return repContent;
	}

	/**
	 * Wraps the text in a fixed bracketed prefix, so "x" gives "[parseXMLx]"; B2CDecode calls
	 * this.
	 */
	public static String parseXml(String str){
		return "[parseXML" + str + "]";
	}
	/**
	 * Same wrapping with another prefix, so "x" gives "[returnXMLx]"; B2CEncode calls this.
	 */
	public static String parseToChannel(String str){
		return "[returnXML" + str + "]";
	}
	
	public static void main(String[] s)
	{
		
	}

	
}
