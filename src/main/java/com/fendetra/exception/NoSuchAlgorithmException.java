/*
 * Carries only a message, handed unchanged to USToolkitException's constructor.
 */
package com.fendetra.exception;

/**
 * 지원하지 않는 알고리즘
 */
public class NoSuchAlgorithmException extends USToolkitException {

	public NoSuchAlgorithmException(String message) {
		super(message);
	}
}
