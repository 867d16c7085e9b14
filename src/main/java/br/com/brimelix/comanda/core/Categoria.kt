/*
 * Pairs a category identifier with its display name; data-class equality compares both fields.
 */
package br.com.brimelix.comanda.core

data class Categoria(val id: String, val nome: String)
