package com.fendetra.exception;

/**
 * 인증서 경로 검증 오류
 */
public class CertPathValidateException extends USToolkitException {

	public CertPathValidateException(String message) {
		super(message);
	}
}
