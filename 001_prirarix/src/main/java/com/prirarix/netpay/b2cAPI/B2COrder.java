/*
 * Collects order fields as name/value strings and turns them into the request document for the
 * "cb2210_create_orderOp" operation. Callers store fields with setElement and read them back with
 * getElement. getReqXml then copies a fixed list of keys into a BOCOMB2COPRequest in a set order
 * and returns that request's XML. A key that was never set comes out as an empty element, because
 * the map yields null and the request stores null as "". Two private checks test date and string
 * fields against a pattern or a length rule.
 */
package com.prirarix.netpay.b2cAPI;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * <p>
 * Title: 网银商户
 * </p>
 */

public class B2COrder {
    /**
     * Keyed by field name. setElement only ever stores Strings, which is why the casts in
     * getElement and getReqXml hold.
     */
    private HashMap order = null;

    static {
    	System.out.println("*****in B2COrder*****");
    }

    public B2COrder() {
        order = new HashMap();
    }

    /**
     * A later call with the same name replaces the earlier value. A null value is stored as null
     * and is later sent as an empty element.
     */
    public void setElement(String name, String value) {
        order.put(name, value);
    }

    public String getElement(String name) {
        return (String) order.get(name);
    }

    /**
     * The order of the addParam calls decides the element order in the XML. Any key stored under a
     * name outside this list is left out of the request.
     */
    public String getReqXml() {
        BOCOMB2COPRequest req = new BOCOMB2COPRequest();
        req.setOpName("cb2210_create_orderOp");
        req.addParam("interfaceVersion", (String) order.get("interfaceVersion"));
        req.addParam("sessionID", (String) order.get("sessionID"));
        req.addParam("accNo", (String) order.get("accNo"));
        req.addParam("accName", (String) order.get("accName"));
        req.addParam("agreeNo", (String) order.get("agreeNo"));
        req.addParam("merAgreeNo", (String) order.get("merAgreeNo"));
        req.addParam("merID", (String) order.get("merID"));
        req.addParam("orderID", (String) order.get("orderID"));
        req.addParam("orderDate", (String) order.get("orderDate"));
        req.addParam("orderTime", (String) order.get("orderTime"));
        req.addParam("tranType", (String) order.get("tranType"));
        req.addParam("amount", (String) order.get("amount"));
        req.addParam("curType", (String) order.get("curType"));
        req.addParam("orderContent", (String) order.get("orderContent"));
        req.addParam("orderMono", (String) order.get("orderMono"));
        req.addParam("phone", (String) order.get("phone"));
        req.addParam("period", (String) order.get("period"));
        req.addParam("phdFlag", (String) order.get("phdFlag"));
        req.addParam("notifyType", (String) order.get("notifyType"));
        req.addParam("merURL", (String) order.get("merURL"));
        req.addParam("goodsURL", (String) order.get("goodsURL"));
        req.addParam("jumpSeconds", (String) order.get("jumpSeconds"));
        req.addParam("payBatchNo", (String) order.get("payBatchNo"));
        req.addParam("proxyMerName", (String) order.get("proxyMerName"));
        req.addParam("proxyMerType", (String) order.get("proxyMerType"));
        req.addParam("proxyMerCredentials", (String) order.get("proxyMerCredentials"));
        req.addParam("netType", (String) order.get("netType"));
        return req.getXML();
    }

    //  判断是否是有效的日期字符串
    private boolean isValidDate(String dateStr, String pattern) {
        // dateStr must not be null. Before parsing, it must match the pattern's length and contain
        // only digits. So "20120718" against "yyyyMMdd" passes, but "2012-07-18" against
        // "yyyy-MM-dd" fails because '-' is not a digit.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);

        String digits = "0123456789";
        if (dateStr.length() != pattern.length()) {
            return false;
        }
        for (int i = 0; i < dateStr.length(); i++) {
            if (digits.indexOf(dateStr.substring(i, i + 1)) == -1) {
                return false;
            }
        }
        try {
            // With leniency off, "20121332" throws on month 13 instead of rolling over into the
            // next year, so the method returns false.
            sdf.setLenient(false);
            sdf.parse(dateStr);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }
    //  判断字符串是否有效
    //  参数 str - 被检查的字符串，length-允许字符串长度最大值，empty-是否可以为空，fixed-是否定长。

    private boolean isValidString(String str, int length, boolean empty, boolean fixed) {
        // Null counts as empty, and trimming means surrounding spaces don't count. For example, ("
        // ab ", 2, false, true) trims to "ab" of length 2 and passes the fixed-length rule.
        if (str != null) {
            str = str.trim();
        } else {
            str = "";
        }
        int len = str.length();
        // The maximum length is checked first, so an over-long value fails even when empty is
        // allowed.
        if (len > length) {
            return false;
        }
        if ((empty) && (str.length() == 0))
            //可能为空
        {
            return true;
        }

        if ((!empty) && (str.length() == 0))
            //不能为空
        {
            return false;
        }

        if ((fixed) && (str.length() != length))
            //一定定长
        {
            return false;
        }

        return true;
    }

    public static void main(String[] args) {
        String order = "acb";
        // The substring keeps as many spaces as the literal has beyond order's length, so order
        // grows to the literal's length before CR LF is appended.
        String blank = "                              ".substring(order.length());
        order += blank;
        order += "\r\n";
    }
}
