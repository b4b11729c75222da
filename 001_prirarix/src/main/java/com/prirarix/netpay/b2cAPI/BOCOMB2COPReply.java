/*
 * Parses the server's reply XML into a return code, an error message and result objects. parseXML
 * encodes the text as GBK, parses it with a DOM parser and finds the first opRep element. It then
 * walks that element's children: the text of retCode and errMsg goes into fields, opResult becomes
 * an OpResult of name/value pairs, and opResultSet becomes an OpResultSet of such OpResults. It
 * returns 0 on success and -1 on failure, with the reason left in lastErr. The getters read
 * whatever the last parse left behind.
 */
package com.prirarix.netpay.b2cAPI;

import com.ibm.xml.parsers.DOMParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class BOCOMB2COPReply {


    /**
     * retCode and errMsg keep values from an earlier parse when a later reply lacks those
     * elements.
     */
    private String retCode;
    private String errMsg;
    private String lastErr;
    private String signData;
    String opRepData;
    /**
     * Both start out empty, so the getters return non-null objects even before any parse.
     */
    private OpResult result = new OpResult();
    private OpResultSet resultSet = new OpResultSet();

    //  Parse the xml received from server
    public int parseXML(String xmlContent) {
        DOMParser parser = new DOMParser();
        try {
            // do not resolve external entities
            try {
                // External entities are switched off. A parser that rejects these features throws
                // SAXException, which is ignored, and parsing goes ahead.
                parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (SAXException fe) {
                // parser does not support these features
            }
            try {
                // The text is turned into GBK bytes and the source is given the same encoding
                // name. UnsupportedEncodingException is an IOException, so it is handled by the
                // catch below.
                ByteArrayInputStream is = new ByteArrayInputStream(
                        xmlContent.getBytes("GBK"));
                InputSource inputSource = new InputSource();
                inputSource.setByteStream(is);
                inputSource.setEncoding("GBK");
                parser.parse(inputSource);
            }
            catch (SAXException se) {
                se.printStackTrace();
                System.out.println("Not properly parsed: " + se.toString());
                lastErr = "Not properly parsed: " + se.toString();
                parser = null;
                return -1;
            }
            catch (IOException ioe) {

                System.out.println("Not properly parsed: " + ioe.toString());
                lastErr = ioe.toString();
                parser = null;
                return -1;
            }

            Document doc = parser.getDocument();

            if (doc == null) {
                lastErr = "解析器错误";
                parser = null;
                return -1;
            }

            // The search covers the whole document in order, so opRep is found at any depth. Only
            // the first match is used.
            NodeList nodeList = doc.getElementsByTagName("opRep");
            if (nodeList == null || nodeList.getLength() == 0) {
                lastErr = "XML包格式错：找不到节点opRep";
                parser = null;
                return -1;
            }

            Node node = nodeList.item(0);

            String name = node.getNodeName();
            if (!name.equals("opRep")) {
                lastErr = "XML包格式错：找不到节点opRep";
                parser = null;
                return -1;
            }

            nodeList = node.getChildNodes();
            // Only element children count. The whitespace text between tags is skipped, and
            // element names other than the four below are ignored.
            for (int i = 0;i<nodeList.getLength();i++) {
                Node aNode = nodeList.item(i);
                if (aNode.getNodeType() == Node.ELEMENT_NODE) {
                	if (aNode.getNodeName().equals("retCode")) {
                	     // An empty element such as <retCode/> has no child, so cnode is null. The
                	     // call then throws, which the outer catch turns into a -1 return.
                	     Node cnode = aNode.getFirstChild();
                	     retCode = cnode.getNodeValue();
                	 } else if (aNode.getNodeName().equals("errMsg")) {
                	     Node cnode = aNode.getFirstChild();
                	     errMsg = cnode.getNodeValue();
                	 } else if (aNode.getNodeName().equals("opResult")) {
                	     // This empties the previously held object before replacing it, so an
                	     // OpResult obtained earlier from getOpResult is cleared as well.
                	     releaseOpResult();
                	     result = retriveOpResult(aNode);
                	 } else if (aNode.getNodeName().equals("opResultSet")) {
                	     releaseOpResultSet();
                	     resultSet = retriveOpResultSet(aNode);
                	 }
                }
            }
            // 0 only means the XML was parsed; it does not mean retCode reports business success.
            return 0;

        }
        catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.toString());
            lastErr = "未知错误";
        }
        finally {
            // The finally block also runs after the returns inside the try.
            parser = null;
        }
        return -1;
    }

    /**
     * Each element child becomes one NamedValue of tag name and first-child value, kept in
     * document order. <merchantID>x</merchantID> gives the pair (merchantID, x). Duplicate names
     * are kept.
     */
    public OpResult retriveOpResult(Node node) {
        String name,value;
        OpResult tmpResult = new OpResult();

        NodeList nodeList = node.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node aNode = nodeList.item(i);

            if (aNode.getNodeType() == Node.ELEMENT_NODE) {
                name = aNode.getNodeName();
                Node cnode = aNode.getFirstChild();
                value = cnode.getNodeValue();
                NamedValue nv = new NamedValue(name, value);
                tmpResult.addNamedValue(nv);
            }
        }
        return tmpResult;
    }

    /**
     * Every element child is read as one OpResult, whatever its tag name.
     */
    public OpResultSet retriveOpResultSet(Node node) {
        OpResultSet tmpResultSet = new OpResultSet();

        NodeList nodeList = node.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node aNode = nodeList.item(i);
            if (aNode.getNodeType() == Node.ELEMENT_NODE) {
                OpResult tmpResult = retriveOpResult(aNode);
                tmpResultSet.addOpResult(tmpResult);
            }
        }
        return tmpResultSet;
    }

    private void releaseOpResult() {
        result.releaseAll();
    }

    private void releaseOpResultSet() {
        resultSet.releaseAll();
    }

    public String getErrorMessage() {
        return errMsg;
    }

    public String getLastErr() {
        return lastErr;
    }

    public String getRetCode() {
        return retCode;
    }

    public String getSignData() {
        return signData;
    }

    public OpResult getOpResult() {
        return result;
    }

    public OpResultSet getOpResultSet() {
        return resultSet;
    }

    public static void main(String[] args) {
        BOCOMB2COPReply reply = new BOCOMB2COPReply();
        // The sample reply holds one opResult inside opResultSet. The println shows Object's
        // default toString, not the parsed fields.
        reply.parseXML(
            "<?xml version=\"1.0\" encoding = \"GB2312\"?>"+
			"<BOCOMB2C>"+
			"\t<opRep>"+
		  	"\t\t<retCode>返回码</retCode>"+
  		  	"\t\t<errMsg>错误描述</errMsg>"+
  		  	"\t\t<opResultSet><opResult>"+
			
		  	"\t\t\t<merchantID>商户号</merchantID >"+
			"\t\t\t<settAccount>结算账号</settAccount>"+
			"\t\t\t<accountName>账户名称</accountName>"+
			"\t\t\t<currType>币种</currType>"+
			"\t\t\t<currBalance>当前余额</currBalance>"+
			"\t\t\t<validBalance>可用余额</validBalance>"+
			"\t\t\t<signData>签名数据</signData> <!--对以上6项数据进行签名-->"+
			"\t\t\t<cert>证书</cert>"+
			"\t\t</opResult>"+
			"\t</opResultSet></opRep>"+
            "</BOCOMB2C>");
        
        System.out.println(reply.toString());
    }

}
