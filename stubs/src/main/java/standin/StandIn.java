/*
 * Runs a loopback PKI whose services share three in-memory maps: `issued` (every certificate made,
 * including the TSA's), `revoked`, and `pending` (keyed by CMP transaction ID). The constructor
 * first builds the root, CA and TSA certificates, then seeds the LDAP tree and starts the HTTP
 * handler, which routes each request body by Content-Type to `cmp`, `tsa` or `ocsp`. An ir stores
 * its certificates in `pending`, and only a later certConf with the same transaction ID publishes
 * them to LDAP. An rr fills `revoked` and rewrites the CA entry's CRL, while OCSP and the TSA read
 * `issued` and `revoked` to decide their answers.
 */
package standin;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.cmp.CertOrEncCert;
import org.bouncycastle.asn1.cmp.CertRepMessage;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.CertifiedKeyPair;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.GenRepContent;
import org.bouncycastle.asn1.cmp.InfoTypeAndValue;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIHeader;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cmp.RevDetails;
import org.bouncycastle.asn1.cmp.RevRepContentBuilder;
import org.bouncycastle.asn1.cmp.RevReqContent;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertReqMsg;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.cmp.GeneralPKIMessage;
import org.bouncycastle.cert.cmp.ProtectedPKIMessage;
import org.bouncycastle.cert.cmp.ProtectedPKIMessageBuilder;
import org.bouncycastle.cert.crmf.CertificateRequestMessage;
import org.bouncycastle.cert.crmf.PKMACBuilder;
import org.bouncycastle.cert.crmf.jcajce.JcePKMACValuesCalculator;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.CollectionStore;

/**
 * STAND-IN: a small PKI for running and testing the toolkit replacement on one machine, not a real
 * CA. It makes a root CA and an issuing CA (writing root.der and ca.der into its folder), reads its
 * subscribers from subscribers.txt there (one per line: refNumber authcode realName IDNumber) and
 * serves on 127.0.0.1: one HTTP endpoint for the CA (CMP, application/pkixcmp), the time-stamp
 * authority (RFC 3161, application/timestamp-query) and the OCSP responder
 * (application/ocsp-request), and UnboundID's in-memory LDAP directory under c=KR holding the CA
 * entry (CA certificate, CRL, ARL) and the confirmed certificates. Everything lives in memory.
 * <br>
 * CMP: requests MAC-protected with the subscriber's authcode (senderKID = refNumber), except the
 * rr, signed with the key of the certificate it revokes; answers signed by the CA. In an ir,
 * certReqId 0 asks for a sign certificate and 1 for a KM certificate, R goes in regInfo (OID
 * 1.2.410.200004.10.1.1.3). TSA: the requester's signCert goes in the request's extension 2.5.4.36.
 * <br>
 * Usage: java standin.StandIn httpPort ldapPort folder (port 0: any free port).
 */
public final class StandIn {

	/** The issuing CA's subject DN, which is also the DN of its LDAP entry. */
	public static final String CA_DN = "cn=StandInCA,o=StandIn,c=KR";

	/** VID otherName, R in regInfo, and the time-stamp request extension that carries the signCert. */
	static final ASN1ObjectIdentifier VID = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1"), R = VID.branch("3"),
			SIGN_CERT = new ASN1ObjectIdentifier("2.5.4.36");

	/** Certificate policy and time-stamp policy: an OID under the documentation enterprise number. */
	static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("1.3.6.1.4.1.32473.1.1");

	static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();
	static final long DAY = 86400000L;

	record Revoked(Date date, int reason) {
	}

	private final SecureRandom random = new SecureRandom();
	private final JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
	private final DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
	private final Map<String, String[]> subscribers = new HashMap<>();
	private final Map<BigInteger, X509CertificateHolder> issued = new HashMap<>();
	private final Map<BigInteger, Revoked> revoked = new HashMap<>();
	private final Map<ASN1OctetString, List<X509CertificateHolder>> pending = new HashMap<>();
	private final KeyPair rootKeys = keys(), caKeys = keys(), tsaKeys = keys();
	private final X509CertificateHolder root, ca, tsa;
	private final CMPCertificate[] caPubs;
	private final TimeStampTokenGenerator tokens;
	private final InMemoryDirectoryServer ldap;
	private final HttpServer http;

	public static StandIn start(int httpPort, int ldapPort, Path folder) throws Exception {
		return new StandIn(httpPort, ldapPort, folder);
	}

	public static void main(String[] args) throws Exception {
		StandIn pki = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Path.of(args[2]));
		System.out.println("stand-in PKI: CMP, OCSP, TSA at http://" + HOST + ":" + pki.httpPort() + "/, LDAP at "
				+ HOST + ":" + pki.ldapPort() + ", CA entry " + CA_DN);
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int ldapPort() {
		return ldap.getListenPort();
	}

	public void stop() {
		http.stop(0);
		ldap.shutDown(true);
	}

	private StandIn(int httpPort, int ldapPort, Path folder) throws Exception {
		for (String line : Files.readAllLines(folder.resolve("subscribers.txt"))) {
			String[] subscriber = line.trim().split("\\s+");
			if (subscriber.length == 4) {
				subscribers.put(subscriber[0], subscriber);
			}
		}
		X500Name rootName = new X500Name(RFC4519Style.INSTANCE, "cn=StandInRoot,o=StandIn,c=KR");
		int caUsage = KeyUsage.keyCertSign | KeyUsage.cRLSign;
		root = builder(rootName, spki(rootKeys), null, caUsage).build(signer(rootKeys.getPrivate()));
		ca = builder(new X500Name(RFC4519Style.INSTANCE, CA_DN), spki(caKeys), root, caUsage).build(signer(rootKeys.getPrivate()));
		tsa = builder(new X500Name(RFC4519Style.INSTANCE, "cn=StandInTSA,o=StandIn,c=KR"), spki(tsaKeys), ca,
				KeyUsage.digitalSignature | KeyUsage.nonRepudiation)
				.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
				.build(signer(caKeys.getPrivate()));
		issued.put(tsa.getSerialNumber(), tsa);
		caPubs = new CMPCertificate[] { new CMPCertificate(root.toASN1Structure()), new CMPCertificate(ca.toASN1Structure()) };
		Files.write(folder.resolve("root.der"), root.getEncoded());
		Files.write(folder.resolve("ca.der"), ca.getEncoded());
		tokens = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC")
				.build("SHA256withRSA", tsaKeys.getPrivate(), tsa),
				digests.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)), POLICY);
		tokens.addCertificates(new CollectionStore<>(List.of(tsa, ca)));

		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("c=KR");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(),
				ldapPort, null));
		config.setSchema(null);
		ldap = new InMemoryDirectoryServer(config);
		ldap.add("dn: c=KR", "objectClass: country");
		ldap.add("dn: o=StandIn,c=KR", "objectClass: organization");
		ldap.add("dn: ou=users,o=StandIn,c=KR", "objectClass: organizationalUnit");
		Entry entry = new Entry(CA_DN);
		entry.addAttribute("objectClass", "certificationAuthority");
		entry.addAttribute("cACertificate;binary", ca.getEncoded());
		entry.addAttribute("certificateRevocationList;binary", crl(ca, caKeys.getPrivate(), revoked));
		entry.addAttribute("authorityRevocationList;binary", crl(root, rootKeys.getPrivate(), Map.of()));
		ldap.add(entry);
		ldap.startListening();

		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
		http.createContext("/", exchange -> {
			try (exchange) {
				byte[] body = exchange.getRequestBody().readAllBytes();
				String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
				byte[] answer;
				int status = 200;
				try {
					answer = switch (type) {
					case "application/pkixcmp" -> cmp(body);
					case "application/timestamp-query" -> tsa(body);
					case "application/ocsp-request" -> ocsp(body);
					default -> throw new IllegalArgumentException("unknown Content-Type " + type);
					};
				} catch (Exception e) {
					answer = e.toString().getBytes(StandardCharsets.UTF_8);
					status = 400;
				}
				exchange.getResponseHeaders().set("Content-Type", type.replace("query", "reply").replace("request", "response"));
				exchange.sendResponseHeaders(status, answer.length);
				exchange.getResponseBody().write(answer);
			}
		});
		http.start();
	}

	private static KeyPair keys() {
		try {
			if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
				Security.addProvider(new BouncyCastleProvider());
			}
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BC");
			generator.initialize(2048);
			return generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static SubjectPublicKeyInfo spki(KeyPair keys) {
		return SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded());
	}

	private static ContentSigner signer(PrivateKey key) throws Exception {
		return new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(key);
	}

	/** A certificate for subject's key issued by issuer (null: self-signed), with the extensions all carry. */
	private X509v3CertificateBuilder builder(X500Name subject, SubjectPublicKeyInfo publicKey,
			X509CertificateHolder issuer, int usage) throws Exception {
		boolean isCA = (usage & KeyUsage.keyCertSign) != 0;
		long now = System.currentTimeMillis();
		return new X509v3CertificateBuilder(issuer == null ? subject : issuer.getSubject(), new BigInteger(64, random),
				new Date(now - 3600000), new Date(now + (isCA ? 3650 : 365) * DAY), subject, publicKey)
				.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCA))
				.addExtension(Extension.keyUsage, true, new KeyUsage(usage))
				.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(publicKey))
				.addExtension(Extension.authorityKeyIdentifier, false, issuer == null
						? utils.createAuthorityKeyIdentifier(publicKey)
						: utils.createAuthorityKeyIdentifier(issuer));
	}

	/** A subscriber's sign or KM certificate: subject from realName, policies, CRL DP, OCSP URL and VID. */
	private X509CertificateHolder endEntity(String[] subscriber, SubjectPublicKeyInfo key, boolean km, byte[] r)
			throws Exception {
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		byte[] vid = sha256.digest(sha256.digest(Arrays.concatenate(subscriber[3].getBytes(StandardCharsets.UTF_8), r)));
		ASN1Encodable identifyData = new DERSequence(new ASN1Encodable[] { new DERUTF8String(subscriber[2]),
				new DERSequence(new DERSequence(new ASN1Encodable[] {
						new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), new DERBitString(vid) })) });
		X500Name subject = new X500Name(RFC4519Style.INSTANCE, "cn=" + subscriber[2] + ",ou=users,o=StandIn,c=KR");
		X509CertificateHolder cert = builder(subject, key, ca, km ? KeyUsage.keyEncipherment | KeyUsage.dataEncipherment
				: KeyUsage.digitalSignature | KeyUsage.nonRepudiation)
				.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(POLICY,
						new DERSequence(new ASN1Encodable[] { new PolicyQualifierInfo("http://" + HOST + ":" + httpPort() + "/cps"),
								new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice,
										new UserNotice(null, "시험용 인증서입니다. - stand-in test certificate")) }))))
				.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
						new DistributionPoint(new DistributionPointName(new GeneralNames(new GeneralName(
								GeneralName.uniformResourceIdentifier, "ldap://" + HOST + ":" + ldapPort() + "/" + CA_DN))),
								null, null) }))
				.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
						X509ObjectIdentifiers.ocspAccessMethod,
						new GeneralName(GeneralName.uniformResourceIdentifier, "http://" + HOST + ":" + httpPort() + "/")))
				.addExtension(Extension.subjectAlternativeName, false,
						new GeneralNames(new GeneralName(GeneralName.otherName, new OtherName(VID, identifyData))))
				.build(signer(caKeys.getPrivate()));
		issued.put(cert.getSerialNumber(), cert);
		return cert;
	}

	private byte[] crl(X509CertificateHolder issuer, PrivateKey key, Map<BigInteger, Revoked> entries) throws Exception {
		Date now = new Date();
		X509v2CRLBuilder builder = new X509v2CRLBuilder(issuer.getSubject(), now).setNextUpdate(new Date(now.getTime() + DAY));
		entries.forEach((serial, entry) -> builder.addCRLEntry(serial, entry.date(), entry.reason()));
		return builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(issuer))
				.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(now.getTime())))
				.build(signer(key)).getEncoded();
	}

	/* CA: a CMP answer to every request, an error message when it refuses. */

	private byte[] cmp(byte[] der) throws Exception {
		ProtectedPKIMessage request = new ProtectedPKIMessage(new GeneralPKIMessage(der));
		PKIHeader header = request.getHeader();
		PKIBody answer;
		try {
			answer = answer(request);
		} catch (Exception e) {
			answer = new PKIBody(PKIBody.TYPE_ERROR, new ErrorMsgContent(new PKIStatusInfo(PKIStatus.rejection,
					new PKIFreeText(String.valueOf(e.getMessage())), new PKIFailureInfo(PKIFailureInfo.badRequest))));
		}
		byte[] nonce = new byte[16];
		random.nextBytes(nonce);
		return new ProtectedPKIMessageBuilder(new GeneralName(ca.getSubject()), header.getSender())
				.setTransactionID(header.getTransactionID().getOctets()).setSenderNonce(nonce)
				.setRecipNonce(header.getSenderNonce().getOctets()).setBody(answer).addCMPCertificate(ca)
				.build(signer(caKeys.getPrivate())).toASN1Structure().getEncoded();
	}

	private PKIBody answer(ProtectedPKIMessage request) throws Exception {
		PKIBody body = request.getBody();
		if (body.getType() == PKIBody.TYPE_REVOCATION_REQ) {
			return revoke(request);
		}
		String[] subscriber = subscriber(request);
		ASN1OctetString transaction = request.getHeader().getTransactionID();
		switch (body.getType()) {
		case PKIBody.TYPE_GEN_MSG:
			return new PKIBody(PKIBody.TYPE_GEN_REP,
					new GenRepContent(new InfoTypeAndValue(CMPObjectIdentifiers.id_it_caCerts, new DERSequence(caPubs))));
		case PKIBody.TYPE_INIT_REQ:
			List<CertResponse> responses = new ArrayList<>();
			List<X509CertificateHolder> certs = new ArrayList<>();
			for (CertReqMsg msg : CertReqMessages.getInstance(body.getContent()).toCertReqMsgArray()) {
				CertificateRequestMessage certRequest = new CertificateRequestMessage(msg);
				SubjectPublicKeyInfo key = certRequest.getCertTemplate().getPublicKey();
				if (!certRequest.isValidSigningKeyPOP(new JcaContentVerifierProviderBuilder().setProvider("BC").build(key))) {
					throw new GeneralSecurityException("POPO 서명이 틀렸습니다. - bad POPO signature");
				}
				byte[] r = null;
				for (AttributeTypeAndValue info : msg.getRegInfo()) {
					r = info.getType().equals(R) ? ASN1OctetString.getInstance(info.getValue()).getOctets() : r;
				}
				X509CertificateHolder cert = endEntity(subscriber, key, certRequest.getCertReqId().intValueExact() == 1, r);
				certs.add(cert);
				responses.add(new CertResponse(certRequest.getCertReqId(), new PKIStatusInfo(PKIStatus.granted),
						new CertifiedKeyPair(new CertOrEncCert(new CMPCertificate(cert.toASN1Structure()))), null));
			}
			pending.put(transaction, certs);
			return new PKIBody(PKIBody.TYPE_INIT_REP, new CertRepMessage(caPubs, responses.toArray(new CertResponse[0])));
		case PKIBody.TYPE_CERT_CONFIRM:
			publish(pending.remove(transaction));
			return new PKIBody(PKIBody.TYPE_CONFIRM, DERNull.INSTANCE);
		default:
			throw new GeneralSecurityException("지원하지 않는 요청입니다. - unsupported request " + body.getType());
		}
	}

	/** The subscriber whose refNumber is the senderKID and whose authcode keys the message's MAC. */
	private String[] subscriber(ProtectedPKIMessage request) throws Exception {
		String refNumber = new String(request.getHeader().getSenderKID().getOctets(), StandardCharsets.UTF_8);
		String[] subscriber = subscribers.get(refNumber);
		if (subscriber == null) {
			throw new GeneralSecurityException("등록되지 않은 참조번호입니다. - unknown refNumber " + refNumber);
		}
		if (!request.hasPasswordBasedMacProtection() || !request.verify(
				new PKMACBuilder(new JcePKMACValuesCalculator().setProvider("BC")), subscriber[1].toCharArray())) {
			throw new GeneralSecurityException("인가코드가 틀렸습니다. - wrong authcode");
		}
		return subscriber;
	}

	/** Confirmed certificates go to the directory under their subject DN, replacing what was there. */
	private void publish(List<X509CertificateHolder> certs) throws Exception {
		String dn = X500Name.getInstance(RFC4519Style.INSTANCE, certs.get(0).getSubject()).toString();
		Entry entry = new Entry(dn);
		entry.addAttribute("objectClass", "inetOrgPerson");
		for (X509CertificateHolder cert : certs) {
			entry.addAttribute("userCertificate;binary", cert.getEncoded());
		}
		if (ldap.entryExists(dn)) {
			ldap.delete(dn);
		}
		ldap.add(entry);
	}

	/** rr signed with the key of the first certificate it names; each must be one the CA issued to the signer. */
	private PKIBody revoke(ProtectedPKIMessage request) throws Exception {
		RevDetails[] details = RevReqContent.getInstance(request.getBody().getContent()).toRevDetailsArray();
		List<X509CertificateHolder> certs = new ArrayList<>();
		for (RevDetails detail : details) {
			X509CertificateHolder cert = issued.get(detail.getCertDetails().getSerialNumber().getValue());
			if (cert == null) {
				throw new GeneralSecurityException("CA가 발급하지 않은 인증서입니다. - certificate not issued by this CA");
			}
			certs.add(cert);
		}
		if (!request.verify(new JcaContentVerifierProviderBuilder().setProvider("BC").build(certs.get(0)))) {
			throw new GeneralSecurityException("폐기 요청의 서명이 틀렸습니다. - bad signature on the revocation request");
		}
		for (X509CertificateHolder cert : certs) {
			if (!cert.getSubject().equals(certs.get(0).getSubject())) {
				throw new GeneralSecurityException("서명자의 인증서가 아닙니다. - certificate not the signer's");
			}
		}
		RevRepContentBuilder rp = new RevRepContentBuilder();
		for (int i = 0; i < details.length; i++) {
			CRLReason reason = CRLReason.getInstance(details[i].getCrlEntryDetails().getExtensionParsedValue(Extension.reasonCode));
			revoked.put(certs.get(i).getSerialNumber(), new Revoked(new Date(), reason.getValue().intValue()));
			rp.add(new PKIStatusInfo(PKIStatus.granted));
		}
		ldap.modify(CA_DN, new Modification(ModificationType.REPLACE, "certificateRevocationList;binary",
				crl(ca, caKeys.getPrivate(), revoked)));
		return new PKIBody(PKIBody.TYPE_REVOCATION_REP, rp.build());
	}

	/* OCSP: good, revoked or unknown from the CA's records, signed by the CA; the nonce echoed. */

	private byte[] ocsp(byte[] der) throws Exception {
		OCSPReq request = new OCSPReq(der);
		BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(ca.getSubject()));
		for (Req one : request.getRequestList()) {
			CertificateID id = one.getCertID();
			Revoked entry = revoked.get(id.getSerialNumber());
			builder.addResponse(id, !id.matchesIssuer(ca, digests) || !issued.containsKey(id.getSerialNumber())
					? new UnknownStatus()
					: entry == null ? CertificateStatus.GOOD : new RevokedStatus(entry.date(), entry.reason()));
		}
		Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		if (nonce != null) {
			builder.setResponseExtensions(new Extensions(nonce));
		}
		return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
				builder.build(signer(caKeys.getPrivate()), new X509CertificateHolder[] { ca }, new Date())).getEncoded();
	}

	/* TSA: a token for requests whose signCert (extension 2.5.4.36) the CA issued. */

	private byte[] tsa(byte[] der) throws Exception {
		TimeStampRequest request = new TimeStampRequest(der);
		TimeStampResponseGenerator generator = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
		Extension extension = request.getExtension(SIGN_CERT);
		X509CertificateHolder signCert = extension == null ? null
				: new X509CertificateHolder(Certificate.getInstance(extension.getParsedValue()));
		if (signCert == null || !signCert.equals(issued.get(signCert.getSerialNumber()))) {
			return generator.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badRequest,
					"CA가 발급하지 않은 인증서입니다. - signCert not issued by this CA").getEncoded();
		}
		return generator.generate(request, new BigInteger(64, random), new Date()).getEncoded();
	}
}
