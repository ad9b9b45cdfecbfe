/*
 * Exception raised by Accessorio validation. It is tagged with the "accessorio_exception" key and
 * one of the numeric codes below, each naming the field whose check failed.
 */
package it.ct.glicemia_base.java;

import it.ct.common.java.ExceptionT;

public class AccessorioException extends ExceptionT {
	
	public AccessorioException(int code) {
		super("accessorio_exception", code);
	}

	public static final int AC_ERR_INVALID_NOME = 1001;
	public static final int AC_ERR_INVALID_CONSUMO = 2002;
	public static final int AC_ERR_INVALID_CAPACITA = 3004;
	public static final int AC_ERR_INVALID_CAPACITA_ZERO = 3005;
	public static final int AC_ERR_INVALID_RESIDUO = 5006;
	public static final int AC_ERR_INVALID_CONSUMATO = 4007;
	public static final int AC_ERR_INVALID_DOSAGGIO_GIORNALIERO = 6008;
	public static final int AC_ERR_INVALID_DURATA = 7009;
}
