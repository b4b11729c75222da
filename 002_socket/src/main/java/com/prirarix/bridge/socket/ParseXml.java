/*
 * Turns one raw request read from a socket stream into a reply string. parseXml2 reads bytes until
 * the closing Message tag appears and decodes them as GBK. It then cuts TranCode, merchantID,
 * TranFlag and MsgContent out with plain index arithmetic rather than an XML parser. For the sign
 * and verify codes it signs or checks MsgContent locally and builds the reply XML itself; for
 * other codes it forwards the request through a client configured from xmlPath. Any exception is
 * printed, and whatever reply was set so far, possibly null, is returned.
 */
package com.prirarix.bridge.socket;

import com.prirarix.netpay.b2cAPI.BOCOMB2CClient;
import com.prirarix.netpay.b2cAPI.PRIRARIXSetting;
import com.prirarix.netpay.b2cAPI.NetSignServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class ParseXml {
	/**
	 * Set only when the input stream is null; nothing in this class reads it back.
	 */
	private String errMsg = "";
	/**
	 * Config file path passed to client.initialize; Server.main sets it only when given three
	 * arguments, otherwise it stays null.
	 */
	public static String xmlPath;
    

	/**
	 * 从SocketServer获取请求数据，并调用银行的外联包。
	 * 
	 * @return 返回的xml
	 */
	public String parseXml2(InputStream in) {

		BOCOMB2CClient client = new BOCOMB2CClient();
		String tranCode = "";
		String tranType = "0"; // 1: 带保留域 0: 不带
		String msgContent = "";
		String repContent = null;// 返回的xml
		StringBuffer temp = null;
		
		try {
			if (in == null) {
				errMsg = "XML解析失败，输入流为NULL";
				System.out.println(errMsg);
				return null;
			}
			DataInputStream datain = new DataInputStream(in);
			// Fixed 4 MiB buffer: a larger request is cut off, because once no space is left read
			// is asked for zero bytes, returns 0 and the loop stops.
			byte[] c = new byte[4 * 1024 * 1024];
			try {
				// 报文可能分多段到达，读到</Message>或连接关闭为止
				int len = 0, n;
				// Re-decodes the whole received prefix on each pass, so a request split across
				// several reads is still recognized; the loop also ends at end of stream, when
				// read returns -1.
				while (new String(c, 0, len, "GBK").indexOf("</Message>") < 0
						&& (n = datain.read(c, len, c.length - len)) > 0) {
					len += n;
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// Decodes the full buffer, trailing zero bytes included; trim() below removes them
			// because it strips every char up to a space.
			String src = new String(c, "GBK");
			src = src.trim();
			System.out.println(Tools.logInfo() + Channel.logNum + "client incoming message：" + src);
			int tranindex = src.indexOf("<TranCode>");
			int tranendindex = src.indexOf("</TranCode");

			// 10 is the length of "<TranCode>"; if either tag is missing, substring throws and the
			// outer catch returns null.
			tranCode = src.substring(tranindex + 10, tranendindex).trim();
			String merchantID = "";
			if(tranCode.equals("cb2200_sign")) {
				int startIndex = src.indexOf("<MsgContent>");
				int endIndex = src.indexOf("</MsgContent");
				String plainText = src.substring(startIndex + 12, endIndex).trim();
			 
				// The merchant ID is the second '|'-separated field, e.g. "A|M001|B" gives "M001";
				// content with no '|' throws here and ends in a null reply.
				merchantID = plainText.split("\\|")[1];
			}else {
				int sindex = src.indexOf("<merchantID>");
				int eindex = src.indexOf("</merchantID");
				// 12 is the length of "<merchantID>".
				merchantID = src.substring(sindex + 12, eindex).trim();
			}
			
			System.out.println(Tools.logInfo() + Channel.logNum + "MerchantID=" + merchantID);

			// Without a TranFlag tag, tranType stays "0"; a value other than "0" or "1" matches
			// neither branch below and leaves repContent null.
			if (src.indexOf("<TranFlag>")>0) {
				int tranFlagIndex = src.indexOf("<TranFlag>");
				int tranFlagendindex = src.indexOf("</TranFlag");
				tranType = src.substring(tranFlagIndex + 10, tranFlagendindex).trim();
			} 

			int msgindex = src.indexOf("<MsgContent>");
			int msgindexend = src.indexOf("</MsgContent");

			msgContent = src.substring(msgindex + 12, msgindexend).trim();

			System.out.println(Tools.logInfo() + Channel.logNum + "tranCode=" + tranCode);

			System.out.println(Tools.logInfo() + Channel.logNum + "msgcontent=" + msgContent);

			// An initialization failure is only logged, and the request is still processed with
			// whatever state the client has.
			int ret = client.initialize(xmlPath);
			if (ret != 0) {
				System.out.println("B2CMerchant.xml 文件初始化失败：" + client.getLastErr());
			}
			if ("0".equals(tranType)) {
				if ("cb2200_sign".equals(tranCode)) {
					String srcMsg = msgContent;
					String signMsg = "";
					String retCd = "0";
					String errMg = "";
					

					NetSignServer nss = new NetSignServer();
					// Here the signing certificate DN is looked up per merchant, whereas the
					// TranFlag "1" branch uses the single MerchantCertDN.
					String merchantDN = PRIRARIXSetting.dnmap.get(merchantID);
					nss.NSSetPlainText(srcMsg.getBytes("GBK"));
					byte[] bSignMsg = nss.NSDetachedSign(merchantDN);
					// A negative error number means signing failed; the reply then carries
					// EBPY0000 and an empty signMsg.
					if (nss.getLastErrnum() < 0) {
						retCd = "EBPY0000";
						errMg = "ERROR:商户端签名失败";
					}
					else {
						signMsg = new String(bSignMsg, "GBK");
					}
					temp = new StringBuffer("");
					temp.append("<BOCOMB2C><opRep><retCode>").append(retCd).append("</retCode><errMsg>").append(errMg)
							.append("</errMsg><opResult><signMsg>").append(signMsg).append("</signMsg>")
							.append("<MerchID>").append(merchantID).append("</MerchID>").append("<orderUrl>")
							.append(PRIRARIXSetting.OrderURL).append("</orderUrl></opResult></opRep></BOCOMB2C>");
					repContent = temp.toString();
			   } else if ("cb2200_verify".equals(tranCode)) {
					String notifyMsg = msgContent;
					String retCd = "0";
					String errMg = "";
					// The signature is the text after the last '|', and the signed data keeps that
					// pipe: "a|b|SIG" gives srcMsg "a|b|" and signMsg "SIG". With no '|', the
					// whole content is the signature and srcMsg is empty.
					int lastIndex = notifyMsg.lastIndexOf("|");
					String signMsg = notifyMsg.substring(lastIndex + 1, notifyMsg.length());
					String srcMsg = notifyMsg.substring(0, lastIndex + 1);
					int verifyCode = -1;
					NetSignServer nss = new NetSignServer();// B2C网关验签MsgContent中的信息
					nss.NSDetachedVerify(signMsg.getBytes("GBK"), srcMsg.getBytes("GBK"));
					verifyCode = nss.getLastErrnum();
					if (verifyCode < 0) {
						retCd = "EBPY0000";
						errMg = "商户端验证签名失败：" + "return code:" + verifyCode;
					}
					temp = new StringBuffer("");
					temp.append("<BOCOMB2C><opRep><retCode>").append(retCd).append("</retCode><errMsg>").append(errMg)
							.append("</errMsg><opResult>").append("</opResult></opRep></BOCOMB2C>");

					repContent = temp.toString();
				} 
				else {
					repContent = client.executeOperation(merchantID, tranCode, msgContent);
					if (repContent != null) {
						// Drops anything before the root tag; if that tag is absent, substring
						// throws before the assignment, so the catch returns the untrimmed reply.
						repContent = repContent.substring(repContent.indexOf("<BOCOMB2C>"));
						
						if (tranCode.equals("cb2207_downLoadSettlementOp")) {
							String retCode = repContent.substring(repContent.indexOf("<retCode>") + 9,
									repContent.indexOf("</retCode>"));
							// Only a successful download is rewritten; any other retCode returns
							// the trimmed reply as is.
							if (retCode.equals("0")) {
								int reIndex = repContent.indexOf("<settlementFile>");
								int reEndIndex = repContent.indexOf("</settlementFile>");
								// 16 is the length of "<settlementFile>", and the file body is
								// taken verbatim from between the tags.
								String settlementInfo = repContent.substring(reIndex + 16, reEndIndex);
								// The date comes from the request, not the reply, and becomes the
								// file name suffix.
								String date = msgContent.substring(msgContent.indexOf("<date>") + 6,
										msgContent.indexOf("</date>")).trim();
								String fileName = PRIRARIXSetting.SettlementFilePath;
								fileName += "//PRIRARIX_B2C_Settlement_";
								fileName += date;
								try {
									File settlementDir = new File(PRIRARIXSetting.SettlementFilePath + "//").getCanonicalFile();
									File settlementFile = new File(fileName).getCanonicalFile();
									// Both paths are canonicalized, so a date containing
									// separators or ".." resolves outside the settlement directory
									// and is refused. That IOException, like a write failure, is
									// caught below and only changes retCode to EBPY0000.
									if (!settlementDir.equals(settlementFile.getParentFile())) {
										throw new IOException("Invalid settlement date: " + date);
									}
									try (OutputStreamWriter sow = new OutputStreamWriter(new FileOutputStream(settlementFile),
											"GBK")) {
										sow.write(settlementInfo);
										sow.flush();
									}
								} catch (Exception e) {
									retCode = "EBPY0000";
									e.printStackTrace();
								}
								// Keeps the original text from <opResult> up to, but not
								// including, </totalFee>. The new reply has no root tag or errMsg
								// and ends with the re-added closing tags, so anything after
								// </totalFee> in the original is dropped.
								String opResult = repContent.substring(repContent.indexOf("<opResult>"),
										repContent.indexOf("</totalFee>"));
								StringBuffer repInfo = new StringBuffer();
								repInfo.append("<opRep><retCode>").append(retCode).append("</retCode>");
								repInfo.append(opResult);
								repInfo.append("</totalFee></opResult></opRep>");
								repContent = repInfo.toString();
							}
						}
						
					}
					else {
						System.out.println("通讯异常！");
					}
				}
			}
			else if ("1".equals(tranType)) {
				// Same local signing as the TranFlag "0" branch, but using MerchantCertDN for
				// every merchant.
				if ("cb2200_sign".equals(tranCode)) {
					String srcMsg = msgContent;
					String signMsg = "";
					String retCd = "0";
					String errMg = "";
					

					NetSignServer nss = new NetSignServer();
					String merchantDN = PRIRARIXSetting.MerchantCertDN;
					
					nss.NSSetPlainText(srcMsg.getBytes("GBK"));
					byte[] bSignMsg = nss.NSDetachedSign(merchantDN);
					if (nss.getLastErrnum() < 0) {
						retCd = "EBPY0000";
						errMg = "ERROR:商户端签名失败";
					}
					else {
						signMsg = new String(bSignMsg, "GBK");
					}
					temp = new StringBuffer("");
					temp.append("<BOCOMB2C><opRep><retCode>").append(retCd).append("</retCode><errMsg>").append(errMg)
							.append("</errMsg><opResult><signMsg>").append(signMsg).append("</signMsg>")
							.append("<MerchID>").append(merchantID).append("</MerchID>").append("<orderUrl>")
							.append(PRIRARIXSetting.OrderURL).append("</orderUrl></opResult></opRep></BOCOMB2C>");
					repContent = temp.toString();
				} else if ("cb2200_verify".equals(tranCode)) {
					String notifyMsg = msgContent;
					String retCd = "0";
					String errMg = "";
					int lastIndex = notifyMsg.lastIndexOf("|");
					String signMsg = notifyMsg.substring(lastIndex + 1, notifyMsg.length());
					String srcMsg = notifyMsg.substring(0, lastIndex + 1);
					int verifyCode = -1;
					NetSignServer nss = new NetSignServer();// B2C网关验签MsgContent中的信息
					nss.NSDetachedVerify(signMsg.getBytes("GBK"), srcMsg.getBytes("GBK"));
					verifyCode = nss.getLastErrnum();
					if (verifyCode < 0) {
						retCd = "EBPY0000";
						errMg = "商户端验证签名失败：" + "return code:" + verifyCode;
					}
					temp = new StringBuffer("");
					temp.append("<BOCOMB2C><opRep><retCode>").append(retCd).append("</retCode><errMsg>").append(errMg)
							.append("</errMsg><opResult>").append("</opResult></opRep></BOCOMB2C>");

					repContent = temp.toString();
				} else {
					// Unlike the executeOperation reply above, this result is returned without
					// trimming or rewriting.
					repContent = client.executeAttachOperation(merchantID, tranCode, msgContent);
				}
			}
			System.out.println(Tools.logInfo() + Channel.logNum + "response message：" + repContent);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Null when the stream was null, a required tag was missing, the TranFlag was unknown or
		// the client returned nothing.
		return repContent;
	}

	/**
	 * 将报文转换成xml格式
	 * 
	 * @param str
	 * @return String
	 */
	public static String parseXml(String str) {
		// Only wraps the text in fixed markers; no conversion takes place.
		return "[parseXML" + str + "]";
	}

	/**
	 * 将xml格式转换成报文格式
	 * 
	 * @param str
	 * @return
	 */
	public static String parseToChannel(String str) {
		return "[returnXML" + str + "]";
	}
}
