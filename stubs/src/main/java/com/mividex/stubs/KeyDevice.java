/*
 * Stand-in for the hardware key (a device): media id, client id, PIN with tries and lock, the
 * "PIN must be changed" flag, battery, screen orientation and up to 16 key pairs with
 * certificates made at run time. The transports (audio jack, Bluetooth peer, USB peer) hand it
 * command APDUs through transmit, and call powerOn when a new connection starts.
 *
 * Command set: CLA 80, then INS P1 P2, then Lc and data when there is data (Lc one byte up to
 * 255, else 00 and two bytes). Every response ends with SW1 SW2: 9000 success, 63Cx wrong PIN
 * with x tries left, 6983 PIN locked, 6982 PIN not verified on this connection, 6A82 key pair or
 * certificate not found, 6A80 wrong data, 6A86 wrong P1 P2 (a hash algorithm the key lacks),
 * 6D00 unknown instruction, 6E00 wrong class.
 *   INS 01 get media id                          -> media id, ASCII
 *   INS 02 get PIN info                          -> tries left, maximum tries
 *   INS 03 list key pairs, P1 key spec mask      -> 16 bytes, nonzero where pair i has a usage
 *                                                   in the mask (1 exchange, 2 signature)
 *   INS 04 read certificate, P1 pair index       -> DER
 *   INS 20 verify PIN, P2 PIN type (1 user, the only PIN the key has), data PIN (ASCII)
 *                                                -> nothing
 *   INS 24 change PIN, P2 PIN type, data len old, old,
 *          len new, new (ASCII)                  -> nothing
 *   INS 2A sign hash, P1 pair, P2 hash algorithm (low byte of HASH_ALG_*: 1 MD5, 2 SHA-1,
 *          3 SHA-256, 4 SHA-384, 5 SHA-512, 6 SM3), data hash
 *                                                -> signature (PIN needed): RSA PKCS#1 v1.5 over
 *                                                   the DigestInfo of the hash, SM2 over the hash
 *                                                   as e, DER (r, s)
 *   INS 2B sign message, P1 pair, P2 hash algorithm, data message
 *                                                -> signature in Base64 (PIN needed): RSA over
 *                                                   the message's hash, SM2 with Z (default id)
 *   INS 30 encrypt, P1 pair, data                -> cipher text (RSA PKCS#1, SM2 C1C2C3)
 *   INS 32 decrypt, P1 pair, data                -> plain text (PIN needed)
 *   INS 40 initialise                            -> nothing; the PIN must be verified again
 *   INS 50 battery status                        -> one byte, 0 or 1
 *   INS 52 PIN must be changed                   -> one byte, 0 or 1
 *   INS 54 reverse the screen                    -> nothing
 */
package com.mividex.stubs;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.BigIntegers;

public class KeyDevice {
	/** Key pair algorithms, as EsSlotApi's KEY_PAIR_* values. */
	public static final int RSA1024 = 0;
	public static final int RSA2048 = 1;
	public static final int SM2 = 2;
	/** Key pair usages, as EsSlotApi's KEY_SPEC_* bits. */
	public static final int EXCHANGE = 1;
	public static final int SIGNATURE = 2;

	private static final Provider BC = new BouncyCastleProvider();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final long DAY = 24L * 3600 * 1000;

	private static final class Pair {
		int algorithm;
		int usage;
		AsymmetricKeyParameter publicKey;
		AsymmetricKeyParameter privateKey;
		byte[] certificate;
	}

	/** A status word other than 9000. */
	private static final class Status extends Exception {
		final int sw;

		Status(int sw) {
			this.sw = sw;
		}
	}

	private final String mediaId;
	private final int clientId;
	private final int maxTries;
	private String pin;
	private int triesLeft;
	private boolean pinVerified = false;
	private boolean pinMustChange = true;
	private int batteryStatus = 1;
	private boolean screenReversed = false;
	private final Pair[] pairs = new Pair[16];

	/**
	 * A key with no key pairs, the PIN not yet changed (so it must be), battery status 1.
	 */
	public KeyDevice(String mediaId, int clientId, String pin, int maxTries) {
		this.mediaId = mediaId;
		this.clientId = clientId;
		this.pin = pin;
		this.maxTries = maxTries;
		this.triesLeft = maxTries;
	}

	/**
	 * Makes a key pair and its certificate (subject and issuer DNs as Java reads them, valid
	 * from a day ago for a year) in the next free slot, and returns the slot's index.
	 */
	public synchronized int addKeyPair(int algorithm, int usage, String subjectDn, String issuerDn) {
		int index = Arrays.asList(pairs).indexOf(null);
		if (index < 0) {
			throw new IllegalStateException("all 16 slots are taken");
		}
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm == SM2 ? "EC" : "RSA", BC);
			if (algorithm == SM2) {
				generator.initialize(new ECGenParameterSpec("sm2p256v1"), RANDOM);
			} else {
				generator.initialize(algorithm == RSA1024 ? 1024 : 2048, RANDOM);
			}
			KeyPair keys = generator.generateKeyPair();
			// The wall clock: Robolectric fakes System.currentTimeMillis in instrumented packages.
			long now = new Date().getTime();
			Pair pair = new Pair();
			pair.algorithm = algorithm;
			pair.usage = usage;
			pair.publicKey = PublicKeyFactory.createKey(keys.getPublic().getEncoded());
			pair.privateKey = PrivateKeyFactory.createKey(keys.getPrivate().getEncoded());
			pair.certificate = new JcaX509v3CertificateBuilder(new X500Principal(issuerDn), BigInteger.valueOf(now),
					new Date(now - DAY), new Date(now + 365 * DAY), new X500Principal(subjectDn), keys.getPublic())
					.build(new JcaContentSignerBuilder(algorithm == SM2 ? "SM3withSM2" : "SHA256withRSA")
							.setProvider(BC).build(keys.getPrivate()))
					.getEncoded();
			pairs[index] = pair;
			return index;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public int getClientId() {
		return clientId;
	}

	/** What INS 50 answers from now on (0 or 1). */
	public synchronized void setBatteryStatus(int status) {
		batteryStatus = status;
	}

	/** Whether the screen is upside down: INS 54 turns it round, it starts upright. */
	public synchronized boolean isScreenReversed() {
		return screenReversed;
	}

	/**
	 * Starts a new connection: the PIN verified on an earlier one no longer counts.
	 */
	public synchronized void powerOn() {
		pinVerified = false;
	}

	/**
	 * Answers one command APDU with its response data followed by SW1 SW2.
	 */
	public synchronized byte[] transmit(byte[] command) {
		try {
			if (command.length < 4) {
				throw new Status(0x6A80);
			}
			if ((command[0] & 0xFF) != 0x80) {
				throw new Status(0x6E00);
			}
			int p1 = command[2] & 0xFF;
			int p2 = command[3] & 0xFF;
			return answer(execute(command[1] & 0xFF, p1, p2, data(command)), 0x9000);
		} catch (Status status) {
			return answer(new byte[0], status.sw);
		} catch (Exception e) {
			// A block the key cannot process (bad cipher text, a hash too long for the modulus)
			return answer(new byte[0], 0x6A80);
		}
	}

	private byte[] execute(int ins, int p1, int p2, byte[] data) throws Exception {
		switch (ins) {
		case 0x01:
			return mediaId.getBytes(StandardCharsets.US_ASCII);
		case 0x02:
			return new byte[] { (byte) triesLeft, (byte) maxTries };
		case 0x03:
			byte[] list = new byte[pairs.length];
			for (int i = 0; i < pairs.length; i++) {
				list[i] = (byte) (pairs[i] != null && (pairs[i].usage & p1) != 0 ? 1 : 0);
			}
			return list;
		case 0x04:
			return pair(p1).certificate;
		case 0x20:
			verifyPin(new String(data, StandardCharsets.US_ASCII));
			return new byte[0];
		case 0x24:
			changePin(data);
			return new byte[0];
		case 0x2A:
			return signHash(pinVerified(pair(p1)), p2, data);
		case 0x2B:
			return Base64.getEncoder().encode(signMessage(pinVerified(pair(p1)), p2, data));
		case 0x30:
			Pair pair = pair(p1);
			return crypt(pair, true, pair.publicKey, data);
		case 0x32:
			Pair own = pinVerified(pair(p1));
			return crypt(own, false, own.privateKey, data);
		case 0x40:
			pinVerified = false;
			return new byte[0];
		case 0x50:
			return new byte[] { (byte) batteryStatus };
		case 0x52:
			return new byte[] { (byte) (pinMustChange ? 1 : 0) };
		case 0x54:
			screenReversed = !screenReversed;
			return new byte[0];
		default:
			throw new Status(0x6D00);
		}
	}

	private static byte[] data(byte[] command) throws Status {
		if (command.length == 4) {
			return new byte[0];
		}
		// Unlike ISO 7816-4, a command here may not end in Le: the byte after P2 is always read as
		// Lc. So 80 01 00 00 10 gets 6A80, because 16 data bytes do not follow.
		int lc = command[4] & 0xFF;
		int offset = 5;
		if (lc == 0 && command.length >= 7) {
			lc = ((command[5] & 0xFF) << 8) | (command[6] & 0xFF);
			offset = 7;
		}
		if (command.length != offset + lc) {
			throw new Status(0x6A80);
		}
		return Arrays.copyOfRange(command, offset, command.length);
	}

	private static byte[] answer(byte[] data, int sw) {
		byte[] response = Arrays.copyOf(data, data.length + 2);
		response[data.length] = (byte) (sw >> 8);
		response[data.length + 1] = (byte) sw;
		return response;
	}

	private Pair pair(int index) throws Status {
		if (index >= pairs.length || pairs[index] == null) {
			throw new Status(0x6A82);
		}
		return pairs[index];
	}

	private Pair pinVerified(Pair pair) throws Status {
		if (!pinVerified) {
			throw new Status(0x6982);
		}
		return pair;
	}

	private void verifyPin(String given) throws Status {
		if (triesLeft == 0) {
			throw new Status(0x6983);
		}
		if (!given.equals(pin)) {
			triesLeft--;
			pinVerified = false;
			throw new Status(0x63C0 | triesLeft);
		}
		triesLeft = maxTries;
		pinVerified = true;
	}

	private void changePin(byte[] data) throws Status {
		int oldLength = data.length > 0 ? data[0] & 0xFF : -1;
		int newAt = 1 + oldLength;
		if (oldLength < 0 || newAt >= data.length || data.length != newAt + 1 + (data[newAt] & 0xFF)
				|| data[newAt] == 0) {
			throw new Status(0x6A80);
		}
		verifyPin(new String(data, 1, oldLength, StandardCharsets.US_ASCII));
		pin = new String(data, newAt + 1, data[newAt] & 0xFF, StandardCharsets.US_ASCII);
		pinMustChange = false;
	}

	private static Digest digest(int algorithm) throws Status {
		switch (algorithm) {
		case 1: return new MD5Digest();
		case 2: return new SHA1Digest();
		case 3: return new SHA256Digest();
		case 4: return new SHA384Digest();
		case 5: return new SHA512Digest();
		case 6: return new SM3Digest();
		default: throw new Status(0x6A86);
		}
	}

	private static byte[] signHash(Pair pair, int algorithm, byte[] hash) throws Exception {
		Digest digest = digest(algorithm);
		if (pair.algorithm != SM2) {
			AlgorithmIdentifier id = new DefaultDigestAlgorithmIdentifierFinder().find(digest.getAlgorithmName());
			byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(id.getAlgorithm(), DERNull.INSTANCE), hash)
					.getEncoded();
			return rsa(true, pair.privateKey, digestInfo);
		}
		// SM2 over e = the hash as given: r = (e + x1) mod n, s = (1 + d)^-1 (k - r d) mod n
		ECPrivateKeyParameters key = (ECPrivateKeyParameters) pair.privateKey;
		ECDomainParameters domain = key.getParameters();
		BigInteger n = domain.getN(), d = key.getD(), e = new BigInteger(1, hash), k, r, s;
		do {
			k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
			r = e.add(domain.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
			s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
		} while (r.signum() == 0 || r.add(k).equals(n) || s.signum() == 0);
		return StandardDSAEncoding.INSTANCE.encode(n, r, s);
	}

	private static byte[] signMessage(Pair pair, int algorithm, byte[] message) throws Exception {
		Digest digest = digest(algorithm);
		if (pair.algorithm == SM2) {
			SM2Signer signer = new SM2Signer(digest);
			signer.init(true, new ParametersWithRandom(pair.privateKey, RANDOM));
			signer.update(message, 0, message.length);
			return signer.generateSignature();
		}
		byte[] hash = new byte[digest.getDigestSize()];
		digest.update(message, 0, message.length);
		digest.doFinal(hash, 0);
		return signHash(pair, algorithm, hash);
	}

	private static byte[] crypt(Pair pair, boolean encrypt, AsymmetricKeyParameter key, byte[] data)
			throws Exception {
		if (pair.algorithm != SM2) {
			return rsa(encrypt, key, data);
		}
		SM2Engine engine = new SM2Engine();
		engine.init(encrypt, encrypt ? new ParametersWithRandom(key, RANDOM) : key);
		return engine.processBlock(data, 0, data.length);
	}

	/** PKCS#1 v1.5: block type 1 with the private key (signing), type 2 with the public key. */
	private static byte[] rsa(boolean encrypt, CipherParameters key, byte[] data) throws Exception {
		AsymmetricBlockCipher cipher = new PKCS1Encoding(new RSABlindedEngine());
		cipher.init(encrypt, key);
		return cipher.processBlock(data, 0, data.length);
	}
}
