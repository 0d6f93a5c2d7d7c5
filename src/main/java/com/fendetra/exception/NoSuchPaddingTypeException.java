package com.fendetra.exception;

/**
 * 지원하지 않는 패딩 타입
 */
public class NoSuchPaddingTypeException extends USToolkitException {

	public NoSuchPaddingTypeException(String message) {
		super(message);
	}
}
