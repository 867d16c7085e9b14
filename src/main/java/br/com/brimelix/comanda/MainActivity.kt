/*
 * Starts the app: builds one ComandaEstado from the saved preferences, the activity's lifecycle
 * scope, the device hardware and the installed version name, and hands it to the Compose tree.
 */
package br.com.brimelix.comanda

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import br.com.brimelix.comanda.hardware.criarHardware

/** A entrada do app: monta o estado e mostra [ComandaApp]. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val versao = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        // Because the scope is lifecycleScope, the state's coroutines are cancelled when the
        // activity is destroyed.
        val estado = ComandaEstado(Preferencias(this), lifecycleScope, criarHardware(this), versao)
        setContent { ComandaApp(estado) }
    }
}
