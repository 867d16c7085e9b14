/*
 * Declares an empty class in this package, with no state or behavior.
 */
package br.com.brimelix.comanda

class `Aviso$$ExternalSyntheticBackport0`
