/*
 * Sends one DirectRefund request with fixed arguments and prints the reply's opResult value named
 * retCode.
 */
package com.prirarix.netpay.b2cAPI;

public class Test {

    public static void main(String[] args) {
        BOCOMB2COPReply reply = new BOCOMB2CClient().DirectRefund("00002", "223222", "20120718","1", "aa", "1", "");
        System.out.println("******"+reply.getOpResult().getValueByName("retCode"));
    }

}
