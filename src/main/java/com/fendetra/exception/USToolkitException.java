package com.fendetra.exception;

/**
 * 툴킷 예외의 기본 클래스
 */
public class USToolkitException extends Exception {

	public USToolkitException(String message) {
		super(message);
	}
}
