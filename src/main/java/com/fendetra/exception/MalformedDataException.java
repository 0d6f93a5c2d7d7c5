/*
 * A USToolkitException subclass whose constructor passes its message straight up.
 */
package com.fendetra.exception;

/**
 * 잘못된 형식의 데이터
 */
public class MalformedDataException extends USToolkitException {

	public MalformedDataException(String message) {
		super(message);
	}
}
