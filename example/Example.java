/*
 * Reads a certificate file, encrypts the fourth argument to it, then decrypts the result with the
 * PKCS#12 file and password, printing each step.
 */
import java.security.cert.X509Certificate;

import com.PKCS7;

public class Example {

	// Usage: Example <certificate file> <PKCS#12 file> <password> <message>
	public static void main(String[] args) throws Exception {
		PKCS7 pkcs7 = new PKCS7();
		X509Certificate cert = pkcs7.getPublicCert(args[0]);
		System.out.println("Subject:   " + cert.getSubjectX500Principal());
		String encrypted = pkcs7.encryptMessage(args[3], cert);
		System.out.println("Encrypted: " + encrypted);
		System.out.println("Decrypted: " + pkcs7.decryptMessage(encrypted, args[1], args[2]));
	}
}
