/*
 * Makes and checks base64-encoded detached CMS signatures with the PKCS#12 file and password named
 * in PRIRARIXSetting, so BOCOMB2CClient.initialize must have filled those first. Callers set the
 * text with NSSetPlainText before signing and read getLastErrnum after each call: -1 for any
 * exception, -2 when no key entry has the DN, -3 when verification is refused. The key file is
 * read again on every call.
 */
package com.prirarix.netpay.b2cAPI;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/**
 * <p>Description: PKCS#7分离式签名与验签(base64)，密钥取自商户配置的PKCS#12文件</p>
 * getLastErrnum is 0 after success and negative after any failure.
 */
public class NetSignServer {
  private byte[] plainText;
  private int lastErrnum;

  public void NSSetPlainText(byte[] plain)
  {
    plainText = plain;
  }

  /**
   * Signs the plain text with the key whose certificate's subject is dn; null on failure.
   */
  public byte[] NSDetachedSign(String dn)
  {
    try
    {
      KeyStore keyStore = loadKeyStore();
      // X500Principal compares canonical forms, so DNs differing only in spacing or case still
      // match; a null or unparsable dn throws and gives -1.
      X500Principal subject = new X500Principal(dn);
      // The first key entry whose certificate subject matches is used; entries without a key are
      // skipped.
      for (String alias : Collections.list(keyStore.aliases()))
      {
        X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
        if (keyStore.isKeyEntry(alias) && cert.getSubjectX500Principal().equals(subject))
        {
          PrivateKey key = (PrivateKey) keyStore.getKey(alias, PRIRARIXSetting.KeyPassword.toCharArray());
          CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
          generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key, cert));
          generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
          // false leaves the content out of the signature, so a verifier must be handed the same
          // plain bytes.
          byte[] signed = generator.generate(new CMSProcessableByteArray(plainText), false).getEncoded();
          lastErrnum = 0;
          return Base64.getEncoder().encode(signed);
        }
      }
      lastErrnum = -2; // 没有该DN的证书
    }
    catch (Exception e)
    {
      lastErrnum = -1;
    }
    return null;
  }

  /**
   * The signature must match plain, and its signer's certificate must be held in the key file.
   */
  public void NSDetachedVerify(byte[] sign, byte[] plain)
  {
    try
    {
      KeyStore keyStore = loadKeyStore();
      CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(plain), Base64.getDecoder().decode(sign));
      // Only the first signer is checked, and its certificate comes from inside the signature
      // itself, which is why the key file must also hold it.
      SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
      X509CertificateHolder holder = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
      X509Certificate cert = new JcaX509CertificateConverter().getCertificate(holder);
      // getCertificateAlias matches the whole certificate, so one carrying a merchant's DN over
      // another key is not held and gives -3 even if its signature is sound.
      boolean held = keyStore.getCertificateAlias(cert) != null;
      lastErrnum = held && signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)) ? 0 : -3;
    }
    catch (Exception e)
    {
      lastErrnum = -1;
    }
  }

  public int getLastErrnum()
  {
    return lastErrnum;
  }

  private static KeyStore loadKeyStore() throws Exception
  {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(PRIRARIXSetting.KeyFile))
    {
      keyStore.load(in, PRIRARIXSetting.KeyPassword.toCharArray());
    }
    return keyStore;
  }
}
