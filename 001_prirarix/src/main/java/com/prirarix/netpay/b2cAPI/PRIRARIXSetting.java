/*
 * Public static fields shared across the JVM: BOCOMB2CClient.initialize writes them together, and
 * the send methods and NetSignServer read them, so one process holds one configuration.
 */
package com.prirarix.netpay.b2cAPI;

import java.util.HashMap;

/**
 * <p>Description: 商户配置，由BOCOMB2CClient.initialize从B2CMerchant.xml读入</p>
 */
public class PRIRARIXSetting {
  /** 网关地址 */
  public static String ApiURL;
  /** 订单提交地址 */
  public static String OrderURL;
  /** 对帐文件保存目录 */
  public static String SettlementFilePath;
  /** 商户证书及私钥文件(PKCS#12)和密码 */
  public static String KeyFile;
  public static String KeyPassword;
  /** 第一个商户的证书DN */
  public static String MerchantCertDN;
  /** 商户号到证书DN */
  public static HashMap<String, String> dnmap = new HashMap<String, String>();
}
