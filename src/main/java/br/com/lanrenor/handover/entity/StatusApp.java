/*
 * Holds the app status values OFFLINE, ONLINE and OCUPADO as string constants.
 */
package br.com.lanrenor.handover.entity;

public interface StatusApp
{
	public static final String OFFLINE = "OFFLINE";
	public static final String ONLINE = "ONLINE";
	public static final String OCUPADO = "OCUPADO";
}
