/*
 * Reports a CMS processing failure; the message passes to USToolkitException.
 */
package com.fendetra.exception;

/**
 * CMS 처리 오류
 */
public class CMSException extends USToolkitException {

	public CMSException(String message) {
		super(message);
	}
}
