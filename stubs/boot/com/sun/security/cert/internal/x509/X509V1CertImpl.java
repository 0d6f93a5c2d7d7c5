/*
 * Adapts the JDK's java.security.cert X.509 parser to the older javax.security.cert certificate
 * type. Each accessor reads the wrapped certificate, and each java.security.cert exception is
 * rethrown as its javax.security.cert namesake with the same message.
 */
package com.sun.security.cert.internal.x509;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Date;

import javax.security.cert.CertificateEncodingException;
import javax.security.cert.CertificateException;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;

/**
 * STAND-IN: the class javax.security.cert.X509Certificate.getInstance loads by this name, which
 * JDK 17 no longer ships. A small replacement (not the JDK's) that wraps the JDK's own
 * java.security.cert.X509Certificate. getInstance loads it through the boot class loader, so it
 * is compiled on its own into target/boot and added with -Xbootclasspath/a:target/boot.
 */
public class X509V1CertImpl extends javax.security.cert.X509Certificate {

	private final java.security.cert.X509Certificate cert;

	public X509V1CertImpl(byte[] encoded) throws CertificateException {
		this(new ByteArrayInputStream(encoded));
	}

	public X509V1CertImpl(InputStream in) throws CertificateException {
		try {
			cert = (java.security.cert.X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
					.generateCertificate(in);
		} catch (java.security.cert.CertificateException e) {
			throw new CertificateException(e.getMessage());
		}
	}

	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		checkValidity(new Date());
	}

	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		try {
			cert.checkValidity(date);
		} catch (java.security.cert.CertificateExpiredException e) {
			throw new CertificateExpiredException(e.getMessage());
		} catch (java.security.cert.CertificateNotYetValidException e) {
			throw new CertificateNotYetValidException(e.getMessage());
		}
	}

	public int getVersion() {
		return cert.getVersion() - 1;
	}

	public BigInteger getSerialNumber() {
		return cert.getSerialNumber();
	}

	public Principal getIssuerDN() {
		return cert.getIssuerX500Principal();
	}

	public Principal getSubjectDN() {
		return cert.getSubjectX500Principal();
	}

	public Date getNotBefore() {
		return cert.getNotBefore();
	}

	public Date getNotAfter() {
		return cert.getNotAfter();
	}

	public String getSigAlgName() {
		return cert.getSigAlgName();
	}

	public String getSigAlgOID() {
		return cert.getSigAlgOID();
	}

	public byte[] getSigAlgParams() {
		return cert.getSigAlgParams();
	}

	public byte[] getEncoded() throws CertificateEncodingException {
		try {
			return cert.getEncoded();
		} catch (java.security.cert.CertificateEncodingException e) {
			throw new CertificateEncodingException(e.getMessage());
		}
	}

	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		verify(key, null);
	}

	public void verify(PublicKey key, String provider) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		try {
			if (provider == null) {
				cert.verify(key);
			} else {
				cert.verify(key, provider);
			}
		} catch (java.security.cert.CertificateException e) {
			throw new CertificateException(e.getMessage());
		}
	}

	public String toString() {
		return cert.toString();
	}

	public PublicKey getPublicKey() {
		return cert.getPublicKey();
	}
}
