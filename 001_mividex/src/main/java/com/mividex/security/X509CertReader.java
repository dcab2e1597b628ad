/*
 * Wraps one X509Certificate and formats its fields for display: common names taken from the
 * subject and issuer DN strings, validity dates as yyyyMMdd text, and a validity status code.
 * checkCerValidity first has the certificate check itself against the current time. It then
 * measures the days left by formatting and re-parsing both dates at day precision through
 * compareTime.
 */
package com.mividex.security;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class X509CertReader {
	public static final int CER_VALID = 0; // 证书有效
	public static final int CER_EXPIRED = 1; // 已过有效期
	public static final int CER_NOTYETVALID = 2; // 未到有效期
	public static final int CER_DUE = 3; // 即将过期
	/**
	 * Threshold in days: fewer days than this before notAfter gives CER_DUE.
	 */
	public static final int CER_DUEDAYS = 30; // 距离过期日期
	X509Certificate mX509Cert = null;

	public X509CertReader(X509Certificate x509Cert) {
		mX509Cert = x509Cert;
	}

	public String getCnFromDn(String Dn) {
		int offset = 0, locbegin = 0, locend = 0;
		String ret = "";
		if (Dn.length() < 4)
			return "";

		// indexOf returns -1 when there is no CN=, which gives offset 2, and the next check
		// rejects it; "CN=abc,O=x" gives offset 3.
		offset = Dn.indexOf("CN=") + 3;
		if (offset < 3 || offset >= Dn.length())
			return ret;
		else
			locbegin = offset;

		// The value runs up to the next comma, or to the end of the string when there is none; for
		// "CN=abc,O=x" the result is abc.
		offset = Dn.indexOf(",", locbegin);
		if (offset == -1)
			locend = Dn.length();
		else
			locend = offset;
		ret = Dn.substring(locbegin, locend);
		return ret;
	}

	public String getHolderCn() {
		return getCnFromDn(mX509Cert.getSubjectDN().toString());
	}

	public String getIssuerCn() {
		return getCnFromDn(mX509Cert.getIssuerDN().toString());
	}

	public String getCerValidity() {
		SimpleDateFormat sdf;
		sdf = new SimpleDateFormat("yyyyMMdd");
		String c = getCerNotBefore() + " - " + getCerNotAfter();
		return c;

	}

	// 比较两个时间相差的天数
	protected long compareTime(String s1, String s2) {
		long ret = 0;
		String t1 = s1;
		String t2 = s2;
		DateFormat df = new SimpleDateFormat("yyyyMMdd");
		try {
			Date date1 = df.parse(t1);
			Date date2 = df.parse(t2);
			// Whole days come from integer division of the millisecond gap, so dates 21 days apart
			// give 21; a parse failure leaves the result at 0.
			ret = (date1.getTime() - date2.getTime()) / (24 * 3600 * 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public int checkCerValidity() {
		int ret = CER_VALID;
		long days;
		try {
			// Throws when the current time lies outside notBefore..notAfter; each case returns at
			// once, so the due check runs only for a certificate that is currently valid.
			mX509Cert.checkValidity();
		} catch (CertificateExpiredException e) {
			ret = CER_EXPIRED;
			return ret;
		} catch (CertificateNotYetValidException e) {

			ret = CER_NOTYETVALID;
			return ret;
		}
		SimpleDateFormat sdf;
		sdf = new SimpleDateFormat("yyyyMMdd");
		String nowDate = sdf.format(new Date());
		days = compareTime(getCerNotAfter(), nowDate);
		// With 29 days left the result is CER_DUE; with 30 or more it stays CER_VALID.
		if (days < CER_DUEDAYS) {
			ret = CER_DUE;
			return ret;
		}
		return ret;
	}

	public String getCerType() {
		return mX509Cert.getType();
	}

	public String getCerVersion() {
		// A certificate version of 3 yields "V3".
		return "V" + mX509Cert.getVersion();
	}

	public String getCerSigAlgName() {
		return mX509Cert.getSigAlgName();
	}

	public String getCerNotBefore() {
		SimpleDateFormat sdf;
		sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.format(mX509Cert.getNotBefore());

	}

	public String getCerNotAfter() {
		SimpleDateFormat sdf;
		sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.format(mX509Cert.getNotAfter());

	}

}
