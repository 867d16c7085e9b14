/*
 * Bundles the network address, device, token and store fields as one immutable value.
 */
package br.com.brimelix.comanda.core

data class Credencial(
    val ip: String,
    val porta: Int,
    val deviceId: String,
    val token: String,
    val lojaId: String,
    val nomeLoja: String,
)
