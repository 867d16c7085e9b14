package br.com.brimelix.comanda

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * A partida do README (`mvn -B -q -Papp test`): o PDV de teste no namespace, o aparelho pareado com
 * ele e a MainActivity aberta em Robolectric. Grava a tela em target/comanda.png e imprime o que ela mostra.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Iniciar : AppTeste() {

    @Test fun iniciar() {
        val pdv = subirPdv()
        println("PDV de teste em $IP_PDV:${pdv.porta}, código de pareamento ${pdv.codigo}")
        abrirPareado()
        no("Toque para escolher")
        val png = File("target/comanda.png")
        png.outputStream().use { regra.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Tela gravada em ${png.absolutePath}. Ela mostra:")
        regra.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .forEach { println("  $it") }
    }
}
