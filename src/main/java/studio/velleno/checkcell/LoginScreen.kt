/*
 * Draws a technician's sign-in screen with e-mail and password fields and buttons to log in,
 * create an account, resend a confirmation e-mail and recover a password. Every field is kept in a
 * remembered MutableState holder. Each button runs a local function that checks the typed input,
 * then launches a helper on the screen's coroutine scope and hands it the holders it may read or
 * set. Only the login helper receives onAuthenticated. A one-second countdown drives the resend
 * button, which appears under the form and inside the signup result dialog, and the action buttons
 * are disabled while loading is true.
 */
package studio.velleno.checkcell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(
    apiClient: ApiClient,
    onAuthenticated: (StoredPermanentSession) -> Unit
) {
    // Each field lives in a MutableState object, so the perform* helpers can read and set it.
    val emailState = remember { mutableStateOf("") }
    // The holder is kept alongside its delegate because the helpers need the holder itself, while
    // the layout reads and writes through the delegated var.
    var email by emailState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    // No helper receives this flag, so only the delegate is kept; it affects only how the password
    // field draws its text.
    var passwordVisible by remember { mutableStateOf(false) }
    val errorMessageState = remember { mutableStateOf("") }
    var errorMessage by errorMessageState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    // This stays null until a signup or an unconfirmed login reports an address to resend to.
    val reenvioEmailState = remember { mutableStateOf<String?>(null) }
    val reenvioEmail by reenvioEmailState
    // Counts the seconds left before another resend is allowed; 0 means the resend button can be
    // clicked.
    val cooldownState = remember { mutableIntStateOf(0) }
    var cooldown by cooldownState
    // A non-null value opens the dialog at the end of the layout, and setting it back to null
    // closes it.
    val avisoState = remember { mutableStateOf<AvisoCadastro?>(null) }
    var aviso by avisoState
    // Coroutines launched here belong to the composition and are cancelled when this screen leaves
    // it.
    val scope = rememberCoroutineScope()

    // The resend button shows only while the typed e-mail, trimmed and compared
    // case-insensitively, matches the address awaiting confirmation. Editing the field hides
    // it, and a null reenvioEmail always hides it.
    val podeReenviar = reenvioEmail?.equals(email.trim(), ignoreCase = true) == true

    // Contagem regressiva do cooldown do reenvio.
    LaunchedEffect(cooldown > 0) {
        // The effect is keyed on the boolean, so it restarts only when cooldown goes from 0 to a
        // positive value. The loop reads the state on each pass, so a new value set mid-count just
        // continues the same loop. Example: cooldown set to 30 counts down over 30 one-second
        // steps to 0. The loop then exits and the key flips to false. The relaunched effect finds
        // 0 and does nothing.
        while (cooldown > 0) {
            delay(1000)
            cooldown -= 1
        }
    }

    // The five-argument call inside cannot match this no-argument local function, so it resolves
    // to the helper of the same name.
    fun solicitarReenvio() {
        scope.launch {
            // The helper reads and sets the screen's state through the holders passed in.
            solicitarReenvio(apiClient, loadingState, errorMessageState, emailState, cooldownState)
        }
    }

    fun tentarLogin() {
        // The check runs before launching, so an empty field only sets the message and starts no
        // request. A password made only of spaces counts as blank.
        if (email.isBlank() || password.isBlank()) {
            errorMessage = "Digite o e-mail e a senha."
            return
        }
        scope.launch {
            // An unconfirmed account sets reenvioEmail, which shows the resend button. Login
            // never changes cooldown.
            performLogin(
                apiClient, onAuthenticated, loadingState, errorMessageState,
                emailState, passwordState, reenvioEmailState
            )
        }
    }

    fun tentarCadastro() {
        if (email.isBlank() || password.isBlank()) {
            errorMessage = "Digite o e-mail e a senha."
            return
        }
        // Length is checked after the blank check and counts raw characters, spaces included. For
        // example, "abc1234" (7) gets this message, while "abcd1234" (8) goes on to the request.
        if (password.length < 8) {
            errorMessage = "A senha precisa ter pelo menos 8 caracteres."
            return
        }
        scope.launch {
            performRegister(
                apiClient, loadingState, errorMessageState, emailState, passwordState,
                reenvioEmailState, cooldownState, avisoState
            )
        }
    }

    fun tentarRecuperacao() {
        // Recovery needs only the e-mail, so the password may be empty here.
        if (email.isBlank()) {
            errorMessage = "Digite seu e-mail acima."
            return
        }
        scope.launch {
            performForgotPassword(apiClient, loadingState, errorMessageState, emailState)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "Check Cell",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 38.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 0.5.sp
        )
        Spacer(Modifier.height(8.dp))
        Text("Acesso do técnico", fontSize = 18.sp)

        Spacer(Modifier.height(32.dp))

        // The raw typed text is stored; only the resend check above compares a trimmed copy.
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("E-mail") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            textStyle = TextStyle(color = Color.Black)
        )

        Spacer(Modifier.height(14.dp))

        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Senha") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            trailingIcon = {
                IconButton(onClick = { passwordVisible = !passwordVisible }) {
                    // The icon shows what a tap will do. The crossed eye appears while the
                    // password is visible, and the plain eye appears while it is hidden.
                    Icon(
                        imageVector = if (passwordVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        contentDescription = if (passwordVisible) "Ocultar senha" else "Mostrar senha",
                        tint = Color.DarkGray
                    )
                }
            },
            textStyle = TextStyle(color = Color.Black)
        )

        Spacer(Modifier.height(24.dp))

        // This button, the signup button and the recovery button are all disabled while loading is
        // true. No second request can start from them until loading is false again.
        Button(
            onClick = { tentarLogin() },
            enabled = !loading,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Entrar")
        }

        Spacer(Modifier.height(12.dp))

        Button(
            onClick = { tentarCadastro() },
            enabled = !loading,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Criar conta")
        }

        if (podeReenviar) {
            // The button is disabled while a countdown runs, and its label shows the seconds left.
            // For example, a cooldown of 42 reads "REENVIAR EM 42s", and at 0 the button becomes
            // clickable again.
            TextButton(onClick = { solicitarReenvio() }, enabled = !loading && cooldown == 0) {
                Text(if (cooldown > 0) "REENVIAR EM ${cooldown}s" else "REENVIAR E-MAIL")
            }
        }

        TextButton(onClick = { tentarRecuperacao() }, enabled = !loading) {
            Text("ESQUECI A SENHA")
        }

        Text(
            "Desenvolvido por Lumen Works",
            color = Color.Gray,
            fontSize = 12.sp,
            modifier = Modifier.align(Alignment.CenterHorizontally)
        )

        // The spinner sits below the footer and shows only while loading is true.
        if (loading) {
            Spacer(Modifier.height(20.dp))
            CircularProgressIndicator()
        }

        // The initial empty message hides this text. A message stays on screen until a check or
        // helper sets the message again.
        if (errorMessage.isNotBlank()) {
            Spacer(Modifier.height(20.dp))
            Text(
                errorMessage,
                fontSize = 15.sp
            )
        }

        // Aviso com o resultado do cadastro; o botão de reenvio só aparece
        // quando o aviso permite reenviar o e-mail.
        aviso?.let { a ->
            AlertDialog(
                onDismissRequest = { aviso = null },
                title = { Text(a.titulo) },
                text = { Text(a.mensagem) },
                confirmButton = {
                    TextButton(onClick = { aviso = null }) { Text("OK") }
                },
                dismissButton = if (a.permitirReenvio) {
                    {
                        // Tapping closes the dialog first and then starts the same resend as the
                        // button under the form. It uses the same cooldown and loading checks and
                        // the same label.
                        TextButton(
                            onClick = { aviso = null; solicitarReenvio() },
                            enabled = !loading && cooldown == 0
                        ) { Text(if (cooldown > 0) "REENVIAR EM ${cooldown}s" else "REENVIAR E-MAIL") }
                    }
                } else {
                    // With null here, the dialog offers only the OK button.
                    null
                }
            )
        }
    }
}
