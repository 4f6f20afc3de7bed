/*
 * Tests PKCS7 against key material made once for the class: a self-signed RSA certificate and a
 * PKCS#12 store holding its private key, both written to temporary files. makeKeyFiles runs before
 * any test and fills the static fields that every test reads. The tests check that the certificate
 * file reads back equal to the generated certificate. They check that text with non-ASCII
 * characters survives an encrypt and decrypt round trip. They also check that decrypting with the
 * wrong store password throws IOException.
 */
package com;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

public class PKCS7Test {

	private static X509Certificate cert;
	private static String cerFileLoc;
	private static String privateCertLoc;

	@BeforeClass
	public static void makeKeyFiles() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X500Name name = new X500Name("CN=Test");
		Date now = new Date();
		// Issuer and subject share one name, so the certificate is self-signed; it is valid for
		// one day, since 86400000 ms is 24 hours.
		cert = new JcaX509CertificateConverter().getCertificate(
				new JcaX509v3CertificateBuilder(name, BigInteger.ONE, now,
						new Date(now.getTime() + 86400000L), name, kp.getPublic())
						.build(new JcaContentSignerBuilder("SHA256withRSA")
								.build(kp.getPrivate())));
		cerFileLoc = write("cer", cert.getEncoded());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Loading with nulls creates an empty store, which setKeyEntry needs first; the key
		// password matches the store password used for decryption below.
		ks.load(null, null);
		ks.setKeyEntry("test", kp.getPrivate(), "secret".toCharArray(),
				new Certificate[] { cert });
		ByteArrayOutputStream p12 = new ByteArrayOutputStream();
		ks.store(p12, "secret".toCharArray());
		privateCertLoc = write("p12", p12.toByteArray());
	}

	private static String write(String suffix, byte[] data) throws IOException {
		File file = File.createTempFile("test", "." + suffix);
		// The temporary files are deleted when the JVM exits normally.
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file.getPath();
	}

	@Test
	public void readsCertificateFile() throws Exception {
		assertEquals(cert, new PKCS7().getPublicCert(cerFileLoc));
	}

	@Test
	public void encryptedMessageDecryptsToSameText() throws Exception {
		PKCS7 pkcs7 = new PKCS7();
		String text = "Grüße, 你好";
		String encrypted = pkcs7.encryptMessage(text, pkcs7.getPublicCert(cerFileLoc));
		assertEquals(text, pkcs7.decryptMessage(encrypted, privateCertLoc, "secret"));
	}

	@Test(expected = IOException.class)
	public void wrongPasswordIsRefused() throws Exception {
		PKCS7 pkcs7 = new PKCS7();
		String encrypted = pkcs7.encryptMessage("text", cert);
		pkcs7.decryptMessage(encrypted, privateCertLoc, "wrong");
	}
}
