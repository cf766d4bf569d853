package com.eldatix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.eldatix.app.data.EldatixUser
import com.eldatix.app.data.LoginRequest
import com.eldatix.app.data.LoginResponse
import com.eldatix.app.data.NetworkModule
import com.eldatix.app.data.RegisterRequest
import com.eldatix.app.data.RegisterResponse
import com.google.gson.Gson
import kotlinx.coroutines.launch
import retrofit2.Response

/** The body of a reply, or its error body read as the same type. */
private inline fun <reified T> Response<T>.bodyOrError(): T? = body()
    ?: runCatching { Gson().fromJson(errorBody()?.string(), T::class.java) }.getOrNull()

/** Вход по нику и паролю; [onLoggedIn] получает токен и пользователя. */
@Composable
fun LoginScreen(onLoggedIn: (token: String, user: EldatixUser) -> Unit) {
    val scope = rememberCoroutineScope()
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    AuthForm("Вход в Eldatix", error) {
        OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("Ник") }, singleLine = true)
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Пароль") },
            singleLine = true, visualTransformation = PasswordVisualTransformation())
        Button(
            onClick = {
                busy = true
                error = null
                scope.launch {
                    val r = runCatching { NetworkModule.api.login(LoginRequest(username.trim(), password)) }
                        .getOrNull()?.bodyOrError<LoginResponse>()
                    val token = r?.token
                    if (token != null && r.id != null && r.username != null) {
                        onLoggedIn(token, EldatixUser(r.id, r.username, r.type ?: "human", r.level ?: 0))
                    } else error = r?.error ?: "Нет связи с сервером"
                    busy = false
                }
            },
            enabled = !busy && username.isNotBlank() && password.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (busy) "Входим…" else "Войти") }
    }
}

/** Регистрация по приглашению: код из ссылки /i/<код> подставлен заранее. */
@Composable
fun RegisterScreen(
    initialInviteCode: String,
    onRegistered: (token: String, user: EldatixUser) -> Unit,
    onSwitchToLogin: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var username by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf(initialInviteCode) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    AuthForm("Регистрация", error) {
        OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("Ник") }, singleLine = true)
        OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("Телефон") }, singleLine = true)
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Пароль") },
            singleLine = true, visualTransformation = PasswordVisualTransformation())
        OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = { Text("Код приглашения") }, singleLine = true)
        Button(
            onClick = {
                busy = true
                error = null
                scope.launch {
                    val r = runCatching {
                        NetworkModule.api.register(RegisterRequest(username.trim(), phone.trim(), password, code.trim()))
                    }.getOrNull()?.bodyOrError<RegisterResponse>()
                    val token = r?.token
                    if (token != null && r.id != null && r.username != null) {
                        onRegistered(token, EldatixUser(r.id, r.username, "human", r.level ?: 0))
                    } else error = r?.error ?: "Нет связи с сервером"
                    busy = false
                }
            },
            enabled = !busy && username.isNotBlank() && password.isNotEmpty() && code.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (busy) "Регистрируем…" else "Зарегистрироваться") }
        TextButton(onClick = onSwitchToLogin, modifier = Modifier.fillMaxWidth()) { Text("Уже есть аккаунт? Войти") }
    }
}

@Composable
private fun AuthForm(title: String, error: String?, fields: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        fields()
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
