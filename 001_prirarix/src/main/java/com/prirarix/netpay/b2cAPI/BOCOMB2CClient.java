/*
 * Loads merchant settings from an XML file into the static fields of PRIRARIXSetting, then posts
 * GBK-encoded request XML to the configured gateway URL and returns the reply text. initialize has
 * to run first, because the send methods read ApiURL and the merchant-checked overload reads
 * dnmap. Failures are reported, not thrown: initialize returns -1 and the send methods return
 * null, each leaving a reason in lastErr.
 */
package com.prirarix.netpay.b2cAPI;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>Description: 商户端接口，读取商户配置并与网关交换报文</p>
 */
public class BOCOMB2CClient {
  private static final String DIRECT_REFUND_OP = "cb2211_directRefundOp";
  /**
   * Overwritten by each failure and never cleared on success, so it describes the latest call only
   * when that call returned -1 or null.
   */
  private String lastErr;

  /**
   * Reads B2CMerchant.xml into PRIRARIXSetting; returns 0, or -1 with the reason in getLastErr.
   */
  public int initialize(String xmlPath)
  {
    try
    {
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new File(xmlPath)).getDocumentElement();
      HashMap<String, String> dnmap = new HashMap<String, String>();
      NodeList merchants = root.getElementsByTagName("Merchant");
      for (int i=0;i<merchants.getLength();i++)
      {
        Element merchant = (Element) merchants.item(i);
        // A second Merchant with the same MerchantID replaces the first one's DN; a Merchant
        // lacking either element makes text throw, so initialize returns -1.
        dnmap.put(text(merchant, "MerchantID"), text(merchant, "CertDN"));
      }
      // With no Merchant elements item(0) is null and text throws, so such a file is refused with
      // -1.
      String merchantCertDN = text((Element) merchants.item(0), "CertDN");
      String apiURL = text(root, "ApiURL");
      String orderURL = text(root, "OrderURL");
      String settlementFilePath = text(root, "SettlementFilePath");
      String keyFile = text(root, "KeyFile");
      String keyPassword = text(root, "KeyPassword");
      // Nothing is assigned until every read above has succeeded, so a file that fails leaves
      // earlier settings in place.
      PRIRARIXSetting.ApiURL = apiURL;
      PRIRARIXSetting.OrderURL = orderURL;
      PRIRARIXSetting.SettlementFilePath = settlementFilePath;
      PRIRARIXSetting.KeyFile = keyFile;
      PRIRARIXSetting.KeyPassword = keyPassword;
      PRIRARIXSetting.MerchantCertDN = merchantCertDN;
      PRIRARIXSetting.dnmap = dnmap;
      return 0;
    }
    catch (Exception e)
    {
      lastErr = "cannot read " + xmlPath + ": " + e;
      return -1;
    }
  }

  private static String text(Element parent, String name)
  {
    return parent.getElementsByTagName(name).item(0).getTextContent().trim();
  }

  public String getLastErr()
  {
    return lastErr;
  }

  /**
   * Posts the request XML to the gateway and returns its reply, or null with getLastErr set.
   */
  public String executeOperation(String tranCode, String msg)
  {
    try
    {
      // If initialize has not run, ApiURL is null and this throws, which the catch reports as a
      // communication failure.
      HttpURLConnection conn = (HttpURLConnection) new URL(PRIRARIXSetting.ApiURL).openConnection();
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "text/xml; charset=GBK");
      try (OutputStream out = conn.getOutputStream())
      {
        out.write(msg.getBytes("GBK"));
      }
      // HttpURLConnection throws here for statuses of 400 and up, so those also come back as null;
      // the body is decoded as GBK whatever charset the server names.
      return new String(conn.getInputStream().readAllBytes(), "GBK");
    }
    catch (Exception e)
    {
      // tranCode is never sent to the gateway; it only labels this message.
      lastErr = tranCode + " 与网关通讯失败: " + e;
      return null;
    }
  }

  public String executeOperation(String merchantID, String tranCode, String msg)
  {
    // The merchant ID only gates the call; it is not added to msg, and every merchant goes to the
    // same ApiURL.
    if (PRIRARIXSetting.dnmap.get(merchantID) == null)
    {
      lastErr = "未配置的商户号: " + merchantID;
      return null;
    }
    return executeOperation(tranCode, msg);
  }

  public String executeAttachOperation(String tranCode, String msg)
  {
    return executeOperation(tranCode, msg);
  }

  public String executeAttachOperation(String merchantID, String tranCode, String msg)
  {
    return executeOperation(merchantID, tranCode, msg);
  }

  /**
   * Always returns a reply; when the gateway cannot be reached it is empty and getLastErr says why.
   */
  public BOCOMB2COPReply DirectRefund(String orderID, String refundNo, String orderDate, String amount,
      String memo, String refundType, String reserved)
  {
    BOCOMB2COPRequest req = new BOCOMB2COPRequest();
    req.setOpName(DIRECT_REFUND_OP);
    req.addParam("orderID", orderID);
    req.addParam("refundNo", refundNo);
    req.addParam("orderDate", orderDate);
    req.addParam("amount", amount);
    req.addParam("memo", memo);
    req.addParam("refundType", refundType);
    req.addParam("reserved", reserved);
    // Created before sending, so a failed exchange still yields an unparsed reply object; only
    // getLastErr tells that case apart.
    BOCOMB2COPReply reply = new BOCOMB2COPReply();
    String xml = executeOperation(DIRECT_REFUND_OP, req.getXML());
    if (xml != null)
    {
      reply.parseXML(xml);
    }
    return reply;
  }
}
