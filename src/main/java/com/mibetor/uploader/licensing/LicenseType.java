/*
 * Key type codes, read from the low 4 bits of a key's first group; LicenseKey.validate switches on
 * them.
 */
package com.mibetor.uploader.licensing;

public interface LicenseType {
	public static final int Unbound =           0;
	public static final int Domain =            1;
	public static final int Ip =                2;
	public static final int DomainTree =        3;
	public static final int Trial =             4;
}
