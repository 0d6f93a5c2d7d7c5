package com.fendetra.ust.cmp;

import com.fendetra.exception.InitializeException;
import com.fendetra.exception.MalformedDataException;
import com.fendetra.exception.USToolkitException;
import com.fendetra.justoolkit;

/**
 * There are two ways to revoke. revokeCertificate does it in one call. Otherwise, makeRr or
 * makeRrContent builds the request and stores its values, and then makeRrRp sends it with the
 * caller's signature.
 */
public class RevokeCertificate {

	/**
	 * Zero means no revocation request has been built, and makeRrRp throws until makeRr or
	 * makeRrContent returns a handle.
	 */
	private long revokeCertHandle = 0;
	/**
	 * These three fields hold the values from the last makeRr or makeRrContent call. makeRrRp
	 * sends these, not fresh arguments.
	 */
	private byte[] baSignCert = null;
	private byte[] baKMCert = null;
	private int iRevokeReason = 0;

	public RevokeCertificate() throws InitializeException {
		if (justoolkit.oJustoolkit == null) {
			throw new InitializeException();
		}
	}

	/**
	 * 인증서 폐기를 한 번에 요청한다.
	 *
	 * @param CAIP
	 * @param CAPort
	 * @param password
	 * @param signCert
	 * @param signEncPrikey
	 * @param kmCert
	 * @param revokeReason
	 * @return
	 * @throws USToolkitException
	 * @throws NullPointerException
	 */
	public boolean revokeCertificate(String CAIP, int CAPort, byte[] password, byte[] signCert, byte[] signEncPrikey, byte[] kmCert,												int revokeReason) throws USToolkitException, NullPointerException {
		
		if (CAIP == null) {
			throw new NullPointerException("CAIP is null. - CA IP 값이 null 입니다.");
		}
		if (CAPort == 0) {
			throw new NullPointerException("CAPort is null. - CA Port 값이 유효한 값이 아닙니다.");
		}
		if (password == null) {
			throw new NullPointerException("password is null. - 개인키 비밀번호 값이 null 입니다.");
		}
		if (signCert == null) {
			throw new NullPointerException("signCert is null. - 서명용 인증서 값이 null 입니다.");
		}
		if (signEncPrikey == null) {
			throw new NullPointerException("signEncPrikey is null. - 서명용 개인키 값이 null 입니다.");
		}
		// Only reasons 1301 to 1308 inclusive are accepted. Others throw MalformedDataException
		// before anything reaches the toolkit. kmCert is not checked and may be null.
		if (revokeReason != 1301 && revokeReason != 1302 && revokeReason != 1303 && revokeReason != 1304
				&& revokeReason != 1305 && revokeReason != 1306 && revokeReason != 1307 && revokeReason != 1308) {
			throw new MalformedDataException("unknown revokeReason - " + revokeReason);
		}

		// The CA IP is checked against oFendetraCA only after all the argument checks have
		// passed.
		if (justoolkit.oFendetraCA.containsValue(CAIP) == false) {
			throw new NullPointerException("CAIP is wrong. - 등록되지 않은  CA IP입니다.");
		}

		return justoolkit.oJustoolkit.CMP_RevokeCertificate(CAIP, CAPort, password, signCert, signEncPrikey, kmCert, revokeReason);
	}

	/**
	 * 폐기 요청(rr) 핸들을 만들고 그 결과 값을 반환한다.
	 *
	 * @param signCert
	 * @param kmCert
	 * @param revokeReason
	 * @return 핸들 생성 실패 시 null
	 *
	 */
	public byte[] makeRr(byte[] signCert, byte[] kmCert, int revokeReason) throws USToolkitException, NullPointerException {
		
		if (signCert == null) {
			throw new NullPointerException("signCert is null. - 서명용 인증서 값이 null 입니다.");
		}
		if (revokeReason != 1301 && revokeReason != 1302 && revokeReason != 1303 && revokeReason != 1304
				&& revokeReason != 1305 && revokeReason != 1306 && revokeReason != 1307 && revokeReason != 1308) {
			throw new MalformedDataException("unknown revokeReason - " + revokeReason);
		}
		
		// The previous request's state is cleared first. If the native call throws, the handle
		// stays 0 and makeRrRp refuses to send.
		revokeCertHandle = 0;
		baSignCert = null;
		baKMCert = null;
		iRevokeReason = 0;
		
		baSignCert = signCert;
		// A null kmCert leaves baKMCert cleared, so the previous request's KM certificate is never
		// carried over.
		if (kmCert != null) {
			baKMCert = kmCert;
		}
		iRevokeReason = revokeReason;
		revokeCertHandle = justoolkit.oJustoolkit.CMP_Revoke_Rr(signCert, kmCert, revokeReason);
		
		// A failed build returns null instead of throwing. The handle stays 0.
		if (revokeCertHandle == 0) {
			return null;
		}
		
		return justoolkit.oJustoolkit.GetCmpRetunrnValue();
	}

	/**
	 *
	 * @param signCert 서명용 인증서 값
	 * @param kmCert 암호용 인증서 값 (널값 허용)
	 * @param revokeReason 폐기 사유 (1301 ~ 1308)
	 * @return 핸들 생성 실패 시 null
	 */
	public byte[] makeRrContent(byte[] signCert, byte[] kmCert, int revokeReason) throws USToolkitException, NullPointerException {
		
		if (signCert == null) {
			throw new NullPointerException("signCert is null. - 서명용 인증서 값이 null 입니다.");
		}
		if (revokeReason != 1301 && revokeReason != 1302 && revokeReason != 1303 && revokeReason != 1304
				&& revokeReason != 1305 && revokeReason != 1306 && revokeReason != 1307 && revokeReason != 1308) {
			throw new MalformedDataException("unknown revokeReason - " + revokeReason);
		}

		revokeCertHandle = 0;
		baSignCert = null;
		baKMCert = null;
		iRevokeReason = 0;

		baSignCert = signCert;
		if (kmCert != null) {
			baKMCert = kmCert;
		}

		iRevokeReason = revokeReason;
		revokeCertHandle = justoolkit.oJustoolkit.CMP_Revoke_MakeRrContent(signCert, kmCert, revokeReason);
		
		if (revokeCertHandle == 0) {
			return null;
		}
		
		return justoolkit.oJustoolkit.GetCmpRetunrnValue();
	}

	/**
	 * makeRr 또는 makeRrContent 로 만든 폐기 요청을 서명값과 함께 CA 로 보내고 응답(rp)을 처리한다.
	 * 등록되지 않은 CA IP 는 오류 처리된다.
	 *
	 * @param CAIP CA IP
	 * @param CAPort CA 포트 번호
	 * @param protectionSigned 폐기 요청 서명값
	 * @return 성공 여부
	 */
	public boolean makeRrRp(String CAIP, int CAPort, byte[] protectionSigned) throws USToolkitException, NullPointerException {

		// makeRr or makeRrContent must have returned a non-null value first.
		if (revokeCertHandle == 0) {
			throw new NullPointerException("CMP handle is null. - CMP handle 값이 null 입니다.");
		}
		if (CAIP == null) {
			throw new NullPointerException("CAIP is null. - CA IP 값이 null 입니다.");
		}
		if (CAPort == 0) {
			throw new NullPointerException("CAPort is null. - CA Port 값이 유효한 값이 아닙니다.");
		}
		if (protectionSigned == null) {
			throw new NullPointerException("protectionSigned is null. - 서명값이 null 입니다.");
		}

		if (justoolkit.oFendetraCA.containsValue(CAIP) == false) {
			throw new NullPointerException("CAIP is wrong. - 등록되지 않은  CA IP입니다.");
		}

		// The certificate, KM certificate and reason come from the build step, so they match the
		// handle they were built with.
		return justoolkit.oJustoolkit.CMP_Revoke_Rp(revokeCertHandle, CAIP, CAPort, baSignCert, baKMCert, iRevokeReason, protectionSigned);
	}

	/*Error Handling*/
	public int getErrorCode() {
		return justoolkit.oJustoolkit.API_GetLastErrorCode();
	}

	public String getErrorMSG() throws Exception {
		return justoolkit.oJustoolkit.API_GetLastError();
	}

	public String getDebugErrorMSG() throws Exception {
		return justoolkit.oJustoolkit.API_GetLastDebugError();
	}

}
