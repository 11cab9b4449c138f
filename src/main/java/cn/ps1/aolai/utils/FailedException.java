/*
 * Unchecked, so services can throw it without declaring it.
 */
package cn.ps1.aolai.utils;

/**
 * 请求参数错误，应答 status 2
 */
public class FailedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

}
