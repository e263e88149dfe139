/*
 * Defines seven single-letter String status codes as interface constants, each letter distinct.
 */
package br.com.lanrenor.handover.bean;

public interface StatusCorrida {
	String PENDENTE = "P";
	String DISPONIVEL = "D";
	String FINALIZADA = "F";
	String EM_ANDAMENTO = "E";
	String A_CAMINHO = "C";
	String AGENDADA = "A";
	String REENVIADA = "R";
}
