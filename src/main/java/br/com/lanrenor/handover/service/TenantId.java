/*
 * Fixed set of three tenant identifiers; each constant's ordinal follows its declaration order.
 */
package br.com.lanrenor.handover.service;

public enum TenantId {

    HANDOVERTAXI,
    LIGMOTOTAXI,
    HDELIVERYCOMERCIAL;

}
