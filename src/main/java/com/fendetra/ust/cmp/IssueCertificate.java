package com.fendetra.ust.cmp;

import com.fendetra.exception.InitializeException;
import com.fendetra.exception.NoSuchAlgorithmException;
import com.fendetra.exception.USToolkitException;
import com.fendetra.justoolkit;

/**
 * 인증서 발급을 위한 클래스이다.
 *
 */
public class IssueCertificate {

	/**
	 * Zero means no issuance session. Every method except issueCertificate_NoConf and makeGenmGenp
	 * throws NullPointerException while it is 0.
	 */
	private long issueCertHandle = 0;
	/**
	 * This is the array passed to the most recent makePOPOSigningInputMsg or makePOPOTbsMsg call,
	 * not a copy, and makeIrIp(byte[]) and makeIrIpWithVIDR reuse it. It stays null until one of
	 * those two methods runs.
	 */
	private byte[] baSignPublicKey = null;

	/**
	 * The toolkit must already be initialized, or this throws InitializeException. No handle is
	 * created here.
	 */
	public IssueCertificate() throws InitializeException {
		if (justoolkit.oJustoolkit == null) {
			throw new InitializeException();
		}

	}

	/**
	 * 서명용 인증서와 암호용(키관리) 인증서를 발급받는다.
	 * @param CAIP CA IP
	 * @param CAPort CA 포트 (0 이면 예외)
	 * @param refNumber 참조번호
	 * @param authcode 인가코드
	 * @param lowMedia 저보안 매체 사용 여부
	 * @param encPriKeyAlg 개인키 암호화 알고리즘 (430, 440, 460, 461 중 하나)
	 * @param password 개인키 비밀번호
	 * @return
	 * 
	 * <pre>
	 * 발급 핸들이 생성되면 true
	 * true를 반환받기 전에는 핸들이 필요한 다른 함수를 사용할 수 없다.
	 * </pre>
	 *
	 * @throws USToolkitException
	 * @throws NullPointerException
	 */
	public boolean issueCertificate_NoConf(String CAIP, int CAPort, String refNumber, String authcode,
			boolean lowMedia, int encPriKeyAlg, byte[] password) throws USToolkitException, NullPointerException {
		
		if (CAIP == null) {
			throw new NullPointerException("CAIP is null. - CA IP 값이 null 입니다.");
		}
		// Only port 0 is rejected. Any other int is passed to the toolkit unchanged.
		if (CAPort == 0) {
			throw new NullPointerException("CAPort is null. - CA Port 값이 유효한 값이 아닙니다.");
		}
		if (refNumber == null) {
			throw new NullPointerException("refNumber is null. - 참조번호 값이 null 입니다.");
		}
		if (authcode == null) {
			throw new NullPointerException("authcode is null. - 인가코드 값이 null 입니다.");
		}
		// Only 430, 440, 460 and 461 are accepted. This check runs before the password check, so a
		// bad algorithm with a null password throws NoSuchAlgorithmException rather than
		// NullPointerException.
		if (encPriKeyAlg != 430 && encPriKeyAlg != 440 && encPriKeyAlg != 460 && encPriKeyAlg != 461) {
			throw new NoSuchAlgorithmException(String.valueOf(encPriKeyAlg));
		}
		
		if (password == null) {
			throw new NullPointerException("password is null. - 개인키 비밀번호 값이 null 입니다.");
		}
		
		// The handle is cleared before the call. If the native call throws, the handle stays 0, so
		// the previous session cannot be reused by mistake.
		issueCertHandle = 0;
		issueCertHandle = justoolkit.oJustoolkit.CMP_IssueCertificate_NoConf(CAIP, CAPort, refNumber, authcode,
				lowMedia, encPriKeyAlg, password);
		
		// On failure the handle stays 0, and every handle-based call throws until a start method
		// succeeds.
		if (issueCertHandle == 0) {
			return false;
		}
		return true;
	}

	/**
	 * 사용자의 인증서 발급이 성공한 경우 호출해야 할 함수
	 * 
	 * makeConfirm 함수와 같은 동작을 한다.
	 * 
	 * @return
	 * 
	 * <pre>
	 * 클라이언트의 발급 확인 메시지를 전송한 결과
	 * </pre>
	 *
	 * @throws USToolkitException
	 * @throws NullPointerException
	 */
	public boolean issueCertificate_SendConf() throws USToolkitException, NullPointerException {
		
		// This makes the same native call as makeConfirm.
		if (issueCertHandle == 0) {
			throw new NullPointerException("CMP handle is null. - CMP handle 값이 null 입니다.");
		}
		return justoolkit.oJustoolkit.CMP_IssueCertificate_SendConf(issueCertHandle);
	}

	/**
	 * 발급받은 서명용 인증서를 가지고온다. 
	 * @return 서명용 인증서 값 (바이트 배열)
	 * @throws USToolkitException
	 */
	public byte[] getSignCert() throws USToolkitException {

		// This only checks that a session was started. No handle is passed, so the result is
		// whatever the toolkit holds from its latest issuance.
		if (issueCertHandle == 0) {
			throw new NullPointerException("CMP handle is null. - CMP handle 값이 null 입니다.");
		}
		return justoolkit.oJustoolkit.GetSignCert();
	}
	
	/**
	 * 발급받은 서명용 개인키를 가지고온다.
	 * @return 서명용 개인키 값 (바이트 배열)
	 * @throws USToolkitException
	 */
	public byte[] getSignPrikey() throws USToolkitException {

		if (issueCertHandle == 0) {
			throw new NullPointerException("CMP handle is null. - CMP handle 값이 null 입니다.");
		}
		return justoolkit.oJustoolkit.GetSignPrikey();
	}
	
	/**
	 * 발급받은 암호용 개인키를 가지고온다. 
	 * @return 암호용 개인키 값 (바이트 배열)
	 * @throws USToolkitException
	 */
	public byte[] getKMPrikey() throws USToolkitException {

		if (issueCertHandle == 0) {
			throw new NullPointerException("CMP handle is null. - CMP handle 값이 null 입니다.");
		}
		return justoolkit.oJustoolkit.GetKMPrikey();
	}
	
	/**
	 * 발급받은 암호용 인증서를 가지고온다. 
	 * @return 암호용 인증서 값 (바이트 배열)
	 * @throws USToolkitException
	 */
	public byte[] getKMCert() throws USToolkitException {

		if (issueCertHandle == 0) {
			throw new NullPointerException("CMP handle is null. - CMP handle 값이 null 입니다.");
		}
		return justoolkit.oJustoolkit.GetKMCert();
	}
	
	/**
	 * 발급 과정의 R 값을 가지고온다. 
	 * @return R 값 (바이트 배열)
	 * @throws USToolkitException
	 */
	public byte[] getRValue() throws USToolkitException {

		if (issueCertHandle == 0) {
			throw new NullPointerException("CMP handle is null. - CMP handle 값이 null 입니다.");
		}
		return justoolkit.oJustoolkit.GetCmpRValue();
	}
	
	/**
	 * CA 에서 전달된 인증서들을 가지고온다. 
	 * @return CA 에서 전달된 인증서들
	 * @throws USToolkitException
	 */
	public byte[] getCAPubs() throws USToolkitException {

		if (issueCertHandle == 0) {
			throw new NullPointerException("CMP handle is null. - CMP handle 값이 null 입니다.");
		}
		return justoolkit.oJustoolkit.GetCAPubs();
	}
		
	/**
	 * <pre>
	 * 단계별 발급을 시작하여 발급 핸들을 생성한다.
	 * 이후 makePOPOSigningInputMsg, makeIrIp, makeConfirm 등의 함수는
	 * 여기서 생성된 핸들을 사용한다.
	 * </pre>
	 * @param CAIP
	 * @param CAPort
	 * @param refNumber
	 * @param authcode
	 * @param lowMedia
	 * @return 
	 * <pre>
	 * 핸들이 생성되면 true
	 * 사용자는 해당 함수의 반환 값이 true 일때, 진행해야 한다.
	 * </pre>
	 * 
	 * 주의 : <pre> 등록된 CA IP 값 이외에는 오류 처리된다.</pre>
	 *
	 * @throws USToolkitException
	 * @throws NullPointerException
	 */
	public boolean makeGenmGenp(String CAIP, int CAPort, String refNumber, String authcode,
			boolean lowMedia) throws USToolkitException, NullPointerException {
		
		if (CAIP == null) {
			throw new NullPointerException("CAIP is null. - CA IP 값이 null 입니다.");
		}
		if (CAPort == 0) {
			throw new NullPointerException("CAPort is null. - CA Port 값이 유효한 값이 아닙니다.");
		}
		if (refNumber == null) {
			throw new NullPointerException("refNumber is null. - 참조번호 값이 null 입니다.");
		}
		if (authcode == null) {
			throw new NullPointerException("authcode is null. - 인가코드 값이 null 입니다.");
		}
		
		// The CA IP must be one of the values registered in oFendetraCA. issueCertificate_NoConf
		// does not make this check.
		if (justoolkit.oFendetraCA.containsValue(CAIP) == false) {
			throw new NullPointerException("CAIP is wrong. - 등록되지 않은  CA IP입니다.");
		}
		
		// The handle is cleared before the call for the same reason as in issueCertificate_NoConf:
		// a throwing call leaves 0 rather than the old handle.
		issueCertHandle = 0;
		issueCertHandle = justoolkit.oJustoolkit.CMP_Issue_GenmGenp(CAIP, CAPort, refNumber, authcode, lowMedia);
		System.out.println("issueCertHandle :" + issueCertHandle);
		if (issueCertHandle == 0) {
			return false;
		}
		return true;
	}

	/**
	 * 서명용 공개키를 저장하고, 해당 공개키로 POPO 서명 입력 메시지를 생성하여 반환한다.
	 * 
	 * @param signPubkey 서명용 공개키
	 * @return POPO_SIGNING_INPUT 값
	 *
	 * @throws USToolkitException
	 * @throws NullPointerException
	 */
	public byte[] makePOPOSigningInputMsg(byte[] signPubkey) throws USToolkitException, NullPointerException {
		if (issueCertHandle == 0) {
			throw new NullPointerException("CMP handle is null. - CMP handle 값이 null 입니다.");
		}
		if (signPubkey == null) {
			throw new NullPointerException("signPubkey is null. - 서명용 공개키 값이 null 입니다.");
		}
		
		// The most recent key from either POPO method replaces the stored one. makeIrIp(byte[])
		// then sends that key.
		baSignPublicKey = signPubkey;
		
		return justoolkit.oJustoolkit.CMP_Issue_MakePOPOSigningInputMsg(issueCertHandle, signPubkey);
	}
	
	/**
	 * 서명용 공개키를 저장하고, 해당 공개키로 tbs 메시지를 생성하여 반환한다.
	 * 
	 * @param signPubkey 서명용 공개키
	 * @return tbsMsg 값
	 * @throws USToolkitException
	 * @throws NullPointerException
	 */
	public byte[] makePOPOTbsMsg(byte[] signPubkey) throws USToolkitException, NullPointerException {
		if (issueCertHandle == 0) {
			throw new NullPointerException("CMP handle is null. - CMP handle 값이 null 입니다.");
		}
		if (signPubkey == null) {
			throw new NullPointerException("signPubkey is null. - 서명용 공개키 값이 null 입니다.");
		}
		
		baSignPublicKey = signPubkey;
		
		return justoolkit.oJustoolkit.CMP_Issue_MakePOPOTbsMsg(issueCertHandle, signPubkey);
	}
	
	/**
	 * 발급 요청에 추가 정보를 설정한다.
	 * @param addCardInfo
	 * @return
	 * @throws USToolkitException
	 * @throws NullPointerException
	 */
	public boolean additionalInfo(String addCardInfo) throws USToolkitException, NullPointerException {
		if (issueCertHandle == 0) {
			throw new NullPointerException("CMP handle is null. - CMP handle 값이 null 입니다.");
		}
		
		if (addCardInfo == null) {
			throw new NullPointerException("addCardInfo is null. - 값이 null 입니다.");
		}
		
		return justoolkit.oJustoolkit.CMP_Issue_AdditionalInfo(issueCertHandle, addCardInfo);
	}

	/**
	 * 서명용 공개키와 POPO 서명값으로 인증서 요청(ir)을 보내고 응답(ip)을 처리한다.
	 * 
	 * @param signPubkey 서명용 공개키
	 * @param popoSigned makePOPOSigningInputMsg에서 반환받은 값에 대한 서명값
	 * @return 성공 여부
	 *
	 * @throws USToolkitException
	 * @throws NullPointerException
	 */
	public boolean makeIrIp(byte[] signPubkey, byte[] popoSigned) throws USToolkitException, NullPointerException {
		
		// This overload uses the key given here and does not update baSignPublicKey.
		if (issueCertHandle == 0) {
			throw new NullPointerException("CMP handle is null. - CMP handle 값이 null 입니다.");
		}
		if (signPubkey == null) {
			throw new NullPointerException("signPubkey is null. - 서명용 공개키 값이 null 입니다.");
		}
		return justoolkit.oJustoolkit.CMP_Issue_IrIp(issueCertHandle, signPubkey, popoSigned);
	}
	
	/**
	 * baSignPublicKey 값은 makePOPOSigningInputMsg 또는 makePOPOTbsMsg 함수 호출시 셋팅됨.
	 * 	
	 * @param popoSigned
	 * @return
	 * @throws USToolkitException
	 * @throws NullPointerException
	 */
	public boolean makeIrIp(byte[] popoSigned) throws USToolkitException, NullPointerException {
		
		if (issueCertHandle == 0) {
			throw new NullPointerException("CMP handle is null. - CMP handle 값이 null 입니다.");
		}
		// Call makePOPOSigningInputMsg or makePOPOTbsMsg first. Otherwise the stored key is still
		// null when it is passed to the toolkit.
		return justoolkit.oJustoolkit.CMP_Issue_IrIp(issueCertHandle, this.baSignPublicKey, popoSigned);
	}
	
	/**
	 * makeIrIp(byte[]) 와 같으며, VID R 값을 함께 전달한다.
	 */
	public boolean makeIrIpWithVIDR(byte[] popoSigned, byte[] vidR) throws USToolkitException, NullPointerException {
		
		if (issueCertHandle == 0) {
			throw new NullPointerException("CMP handle is null. - CMP handle 값이 null 입니다.");
		}
		return justoolkit.oJustoolkit.CMP_Issue_IrIpWithVIDR(issueCertHandle, this.baSignPublicKey, popoSigned, vidR);
	}
	
	/**
	 * 클라이언트의 발급 확인 메시지를 전송한다.
	 * 
	 * @return 전송 성공 여부
	 * @throws USToolkitException 
	 * @throws NullPointerException 
	 */
	public boolean makeConfirm() throws USToolkitException, NullPointerException {
		
		if (issueCertHandle == 0) {
			throw new NullPointerException("CMP handle is null. - CMP handle 값이 null 입니다.");
		}
		
		// This makes the same native call as issueCertificate_SendConf.
		return justoolkit.oJustoolkit.CMP_IssueCertificate_SendConf(issueCertHandle);
	}

	/*Error Handling*/
	public int getErrorCode() {
		// No handle is passed, so this is the toolkit's last error rather than one tied to this
		// object. Read it right after the failing call.
		return justoolkit.oJustoolkit.API_GetLastErrorCode();
	}

	public String getErrorMSG() throws Exception {
		return justoolkit.oJustoolkit.API_GetLastError();
	}

	public String getDebugErrorMSG() throws Exception {
		return justoolkit.oJustoolkit.API_GetLastDebugError();
	}
	
}
