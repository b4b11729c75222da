/*
 * Builds the request XML sent to the server. setOpName gives the operation, and addParam appends
 * parameters in call order. getXML wraps them as BOCOMB2C, opName and reqParam elements, with one
 * element per parameter. Values are escaped, but parameter names and opName are inserted as they
 * are. getXML returns null until setOpName has been called, and repeated calls give the same text
 * because params is never cleared.
 */
package com.prirarix.netpay.b2cAPI;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * <p>Description: 请求打包类</p>
 */
public class BOCOMB2COPRequest {
  /**
   * A null value is stored as "", so escapeXml never receives null and a missing field becomes an
   * empty element.
   */
  class RequestParam
  {
    public String paramName;
    public String paramValue;

    public RequestParam(String name,String value)
    {
      paramName = name;
      if (value==null)
      {
        paramValue = "";
      }
      else
      {
        paramValue = value;
      }
    }
  }

  private String opName;
  /**
   * Duplicate names are allowed, and each one becomes its own element.
   */
  private Vector params = new Vector(20);
  public BOCOMB2COPRequest()
  {
  }

  public void setOpName(String name)
  {
    opName = name;
  }

  public void addParam(String paramName,String paramValue)
  {
    params.add(new RequestParam(paramName,paramValue));
  }

  public String getXML()
  {
    if (opName==null)
    {
      return null;
    }
    return createRequestXML(opName,params);
  }

  private String createRequestXML(String opName,Vector params)
  {
    StringBuffer sBuffer = new StringBuffer();
    // The declaration names gb2312, but the method returns a String, so the bytes actually sent
    // depend on whoever encodes it.
    sBuffer.append("<?xml version=\"1.0\" encoding=\"gb2312\"?>");
    sBuffer.append("<BOCOMB2C>");
    sBuffer.append("<opName>"+opName+"</opName>");
    sBuffer.append("<reqParam>");
    for (int i=0;i<params.size();i++)
    {
      RequestParam par = (RequestParam)params.elementAt(i);
      // For example, addParam("amount", "1<2") produces <amount>1&lt;2</amount>.
      sBuffer.append("<"+par.paramName+">"+escapeXml(par.paramValue)+"</"+par.paramName+">");
    }
    sBuffer.append("</reqParam>");
    sBuffer.append("</BOCOMB2C>");
    return sBuffer.toString();
  }

  /**
   * Replaces the five XML special characters, so a<b&c becomes a&lt;b&amp;c. value must not be
   * null.
   */
  private static String escapeXml(String value)
  {
    StringBuffer out = new StringBuffer(value.length());
    for (int i=0;i<value.length();i++)
    {
      char c = value.charAt(i);
      switch (c)
      {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&apos;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }


  public static void main(String[] args) throws
      UnsupportedEncodingException {
    BOCOMB2COPRequest request = new BOCOMB2COPRequest();
    request.setOpName("TestOperation");
    request.addParam("MerchantID","12345678");
    // The bytes come from the platform default charset and are decoded as GBK, so the name stays
    // intact only where that default is GBK.
    request.addParam("name",new String("张三".getBytes(),"GBK"));
    request.addParam("age","29");
    request.addParam("sex","male");
    request.addParam("location","shanghai");
    String xmlcontent = request.getXML();
    System.out.println(xmlcontent);
  }
}
