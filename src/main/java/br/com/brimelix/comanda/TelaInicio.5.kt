package br.com.brimelix.comanda

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TelaConfig(e: ComandaEstado) {
    // preenche com o IP/porta anteriores pra nao ter que digitar de novo
    var ip by remember { mutableStateOf(e.ipSalvo) }
    var porta by remember { mutableStateOf(e.portaSalva) }
    var codigo by remember { mutableStateOf("") }
    var nome by remember { mutableStateOf("") }

    TelaTopica {
        Text("Comanda Móvel", color = Amber, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))

        if (e.carregando) {
            Text("Conectando…", color = Color.Gray)
            // Returns from the TelaTopica lambda, so while loading only the title and status are
            // drawn.
            return@TelaTopica
        }

        if (e.temConta) {
            // ja tem conta: pareia de novo com os dados preenchidos
            Text("Este dispositivo já está validado. Conecte como:", color = Color.Gray, fontSize = 12.sp,
                textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            // The fields are hidden in this branch, so parear gets the saved IP and porta plus
            // whatever codigo and nome still hold, which is empty if nothing was typed.
            AcaoBtn("qr_code", "VALIDAR COMANDA",
                Brush.horizontalGradient(listOf(Amber, AmberDark)), Color.Black) { e.parear(ip, porta, codigo, nome) }
            return@TelaTopica
        }

        Spacer(Modifier.height(4.dp))
        PInput("IP do PDV *", ip, { ip = it }, KeyboardType.Number)
        PInput("Porta *", porta, { porta = it }, KeyboardType.Number)
        // KeyboardType.Number only picks the keyboard. The text isn't filtered, so parear can
        // still get non-digits.
        PInput("Código da mesa *", codigo, { codigo = it }, KeyboardType.Number)
        // Only the name gets sentence capitalization. The other fields use None.
        PInput("Seu nome", nome, { nome = it }, capitalize = true)
        Spacer(Modifier.height(6.dp))
        AcaoBtn("save", "CONECTAR", Brush.horizontalGradient(listOf(Planet, PlanetDark)),
            onClick = { e.parear(ip, porta, codigo, nome) })
    }
}

@Composable
private fun PInput(label: String, value: String, onChange: (String) -> Unit,
                   type: KeyboardType = KeyboardType.Text, capitalize: Boolean = false) {
    OutlinedTextField(value = value, onValueChange = onChange, singleLine = true,
        label = { Text(label, color = Color.Gray) }, modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = type,
            capitalization = if (capitalize) KeyboardCapitalization.Sentences else KeyboardCapitalization.None),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White, unfocusedTextColor = Color.White,
            focusedBorderColor = Planet, unfocusedBorderColor = Color(0xFF333344),
            cursorColor = Planet),
        shape = RoundedCornerShape(10.dp))
}
