/*
 * Encrypts and decrypts text as CMS (PKCS#7) enveloped data through Bouncy Castle. getPublicCert
 * reads a recipient's X.509 certificate from a file, and encryptMessage takes that certificate,
 * wraps a Triple-DES content key for it and returns the envelope as Base64. decryptMessage
 * reverses this. It opens a password-protected PKCS12 file, takes a private key from it,
 * Base64-decodes the envelope and unwraps the content. Both directions register the Bouncy Castle
 * provider themselves, because each names it as "BC".
 */
package com;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;

import biz.source_code.base64Coder.Base64Coder;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.KeyTransRecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OutputEncryptor;

public class PKCS7 {

	/**
	 * Reads one certificate from the file at cerFileLoc, and the finally block closes the stream
	 * even when parsing throws.
	 */
	public X509Certificate getPublicCert(String cerFileLoc)
			throws CertificateException, IOException {
		InputStream inStream = null;
		X509Certificate cert = null;
		try {
			inStream = new FileInputStream(cerFileLoc);
			CertificateFactory cf = CertificateFactory
					.getInstance("X.509");
			cert = (X509Certificate) cf
					.generateCertificate(inStream);
		} finally {
			if (inStream!=null)
				inStream.close();
		}
		return cert;
	}

	public String encryptMessage(String messageToBeEncrypted,
			X509Certificate publicCert) {

		byte[] msg = null;
		byte[] encBytes = null;
		// Registers the provider under the name "BC" used below. Security.addProvider adds nothing
		// when that name is already installed, so repeated calls are harmless.
		Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
		try {
			// The text is encoded as UTF-8 here and decoded as UTF-8 in decryptMessage, so
			// non-ASCII characters round-trip.
			msg = messageToBeEncrypted.getBytes("UTF8");

			CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();

			// Only one recipient is added, so only the holder of this certificate's private key
			// can open the envelope.
			gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(
					publicCert));
			OutputEncryptor encryptor = new JceCMSContentEncryptorBuilder(
					CMSAlgorithm.DES_EDE3_CBC).setProvider("BC").build();
			CMSEnvelopedData encData = gen.generate(
					new CMSProcessableByteArray(msg), encryptor);

			encBytes = encData.getEncoded();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The envelope's encoded bytes are turned into Base64 so the result can travel as a
		// string, which decryptMessage decodes.
		return new String(Base64Coder.encode(encBytes));
	}
	
	public String decryptMessage(String messageEncrypted,String privateCertLoc, String pass) throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException, CMSException{


		java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());


		X509Certificate cert = null;

		char[] pwdPKCS12 = pass.toCharArray();
		// Getting the public certificate and private key from the PKCS12 file.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream keyStream = new FileInputStream(privateCertLoc)) {
			// The same password opens the file here and recovers the key at the getKey call.
			ks.load(keyStream, pwdPKCS12);
		}

		Enumeration e = ks.aliases();

		String keyAlias = null;

		// The last alias holding a key entry is used for decryption.
		while (e.hasMoreElements()) {
			String alias = (String) e.nextElement();
			if (ks.isKeyEntry(alias))
				keyAlias = alias;
			cert = (X509Certificate) ks.getCertificate(alias);
		}

		PrivateKey privKey = (PrivateKey) ks.getKey(keyAlias, pwdPKCS12);

		byte[] decBytes = Base64Coder.decode(messageEncrypted);

		CMSEnvelopedData parser = null;

		parser = new CMSEnvelopedData(decBytes);

		Collection recip = parser.getRecipientInfos().getRecipients();

		JceKeyTransRecipient recipient = new JceKeyTransEnvelopedRecipient(
				privKey).setAlgorithmMapping(CMSAlgorithm.DES_EDE3_CBC, "")
				.setProvider("BC");

		KeyTransRecipientInformation rinfo;

		// Only the first recipient in the envelope is tried, which matches the single recipient
		// added by encryptMessage.
		rinfo = (KeyTransRecipientInformation) recip.iterator().next();

		byte[] contents = rinfo.getContent(recipient);

		return new String(contents, "utf-8");
	}

}
