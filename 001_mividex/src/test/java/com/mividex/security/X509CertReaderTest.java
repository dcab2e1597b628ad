/*
 * Checks X509CertReader and DnWrapper against self-signed certificates built on the fly with
 * Bouncy Castle. certificate places the validity window at day offsets from now. That lets each
 * test put the current time before the window, inside it, near its end or after it. The DN tests
 * use plain strings, including one with no CN part and one with an empty CN.
 */
package com.mividex.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

public class X509CertReaderTest {
	private static final long DAY = 24L * 3600 * 1000;

	/**
	 * Offsets are whole days converted to milliseconds, so certificate(-1, 20) is valid from
	 * yesterday until 20 days from now. The subject lists CN last, so getHolderCn has to find it
	 * after the other parts.
	 */
	private static X509Certificate certificate(long fromDays, long toDays) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		long now = System.currentTimeMillis();
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
				new X500Name("CN=Issuing CA,O=Bank"), BigInteger.ONE, new Date(now + fromDays * DAY),
				new Date(now + toDays * DAY), new X500Name("C=CN,O=Bank,CN=Zhang San"), pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
	}

	@Test
	public void readsTheCnOfHolderAndIssuer() throws Exception {
		X509CertReader reader = new X509CertReader(certificate(-1, 365));
		assertEquals("Zhang San", reader.getHolderCn());
		assertEquals("Issuing CA", reader.getIssuerCn());
		// getCnFromDn returns an empty string both when CN is missing and when its value is empty.
		assertEquals("ab", reader.getCnFromDn("O=x,CN=ab,C=y"));
		assertEquals("", reader.getCnFromDn("O=x,C=y"));
		assertEquals("", reader.getCnFromDn("O=x,CN="));
	}

	@Test
	public void tellsTheValidityState() throws Exception {
		assertEquals(X509CertReader.CER_VALID, new X509CertReader(certificate(-1, 365)).checkCerValidity());
		assertEquals(X509CertReader.CER_EXPIRED, new X509CertReader(certificate(-30, -1)).checkCerValidity());
		assertEquals(X509CertReader.CER_NOTYETVALID, new X509CertReader(certificate(2, 30)).checkCerValidity());
		// A certificate that ends in 20 days counts as CER_DUE, while one ending in 365 days is
		// CER_VALID, so the due threshold lies between those two.
		assertEquals(X509CertReader.CER_DUE, new X509CertReader(certificate(-1, 20)).checkCerValidity());
	}

	@Test
	public void dnWrapperIgnoresTheOrderAndSpacesOfTheParts() {
		// Equality ignores the order of the parts and spaces, even spaces inside a value: the CN
		// written with and without its inner space compares equal. A different CN value breaks
		// equality, and comparing with null gives false.
		assertEquals(new DnWrapper("C=CN, O=Bank, CN=Zhang San"), new DnWrapper("CN=ZhangSan,C=CN,O=Bank"));
		assertNotEquals(new DnWrapper("C=CN,O=Bank,CN=Zhang San"), new DnWrapper("C=CN,O=Bank,CN=Li Si"));
		assertFalse(new DnWrapper("CN=a").equals(null));
	}
}
