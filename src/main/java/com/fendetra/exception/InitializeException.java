package com.fendetra.exception;

/**
 * 툴킷 인스턴스(justoolkit.oJustoolkit)가 생성되지 않았을 때 발생
 */
public class InitializeException extends USToolkitException {

	public InitializeException() {
		super("Toolkit is not initialized. - 툴킷이 초기화되지 않았습니다.");
	}
}
