/*
 * Keeps the device settings in the private "comanda" SharedPreferences file. Each property reads
 * the stored value on every get and writes it back with apply on every set, so this class holds no
 * copy of its own. The pairing is spread over six keys and rebuilt as a Credencial on read.
 */
package br.com.brimelix.comanda

import android.content.Context
import br.com.brimelix.comanda.core.Credencial

/** O que o aparelho guarda entre um uso e outro (SharedPreferences). */
class Preferencias(contexto: Context) {

    private val sp = contexto.getSharedPreferences("comanda", Context.MODE_PRIVATE)

    var escuro: Boolean
        get() = sp.getBoolean("escuro", false)
        set(v) = sp.edit().putBoolean("escuro", v).apply()

    var demonstracao: Boolean
        get() = sp.getBoolean("demonstracao", false)
        set(v) = sp.edit().putBoolean("demonstracao", v).apply()

    var ultimoVendedor: String
        get() = sp.getString("ultimoVendedor", "").orEmpty()
        set(v) = sp.edit().putString("ultimoVendedor", v).apply()

    var ultimoVendedorId: String
        get() = sp.getString("ultimoVendedorId", "").orEmpty()
        set(v) = sp.edit().putString("ultimoVendedorId", v).apply()

    /** Pareamento com o PDV; null quando o aparelho não está pareado. */
    var credencial: Credencial?
        get() {
            // Only the token decides whether the device counts as paired; the other five fields
            // fall back to empty text or 0 when they are missing.
            val token = sp.getString("token", null) ?: return null
            return Credencial(
                sp.getString("ip", "").orEmpty(),
                sp.getInt("porta", 0),
                sp.getString("deviceId", "").orEmpty(),
                token,
                sp.getString("lojaId", "").orEmpty(),
                sp.getString("nomeLoja", "").orEmpty(),
            )
        }
        set(c) {
            val ed = sp.edit()
            // Null removes all six keys in one edit, so the next read finds no token and returns
            // null.
            if (c == null) {
                listOf("ip", "porta", "deviceId", "token", "lojaId", "nomeLoja").forEach(ed::remove)
            } else {
                ed.putString("ip", c.ip).putInt("porta", c.porta).putString("deviceId", c.deviceId)
                    .putString("token", c.token).putString("lojaId", c.lojaId).putString("nomeLoja", c.nomeLoja)
            }
            // apply updates the in-memory values at once and writes them to disk in the
            // background.
            ed.apply()
        }
}
