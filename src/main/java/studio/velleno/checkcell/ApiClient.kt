/*
 * Wraps the backend's auth, account and temporary-access endpoints as suspend calls over one Ktor
 * client with a normalised base URL. Each call builds a JSON request, adds a bearer token when it
 * has one, and sends it. On a 2xx status it decodes the typed reply or returns Unit. Any other
 * status goes to throwApiError, which reads the error envelope and throws an API exception. The
 * default client is set not to throw on bad statuses itself, so that single error path sees every
 * failure.
 */
package studio.velleno.checkcell

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlin.ranges.coerceAtLeast
import kotlinx.serialization.json.Json

/**
 * Exception that keeps a machine-readable code string next to its message, and is an
 * IllegalStateException subtype.
 */
class InvalidTokenException(
    message: String,
    val code: String
) : IllegalStateException(message)

/**
 * Backend client for Check/Cell.
 *
 * baseUrl is joined to paths with no separator, so it must end with "/" or the requests go to the
 * wrong paths.
 */
class ApiClient(
    private val client: HttpClient = defaultClient(),
    baseUrl: String = BuildConfig.CHECKCELL_API_BASE_URL,
) {
    /**
     * Strips every trailing slash and then adds exactly one, so a base given with no slash or with
     * several slashes ends in a single "/" before any path is appended.
     */
    private val baseUrl = baseUrl.trimEnd('/') + "/"

    init {
        // Checked after normalising; the base URL must be HTTPS, or a local loopback or Android
        // emulator host address, or construction throws IllegalArgumentException.
        require(this.baseUrl.startsWith("https://") || this.baseUrl.startsWith("http://localhost") || this.baseUrl.startsWith("http://127.0.0.1") || this.baseUrl.startsWith("http://10.0.2.2")) {
            "A URL remota do backend deve usar HTTPS."
        }
    }

    // Marker for requests that carry no body.
    private object UnitPayload

    /**
     * Posts the credentials without a session header and decodes an ApiMessage on success.
     */
    suspend fun register(email: String, password: String): ApiMessage {
        val response = client.post("${baseUrl}auth/register") {
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)
            setBody(EmailPasswordRequest(email, password))
        }
        // throwApiError returns Nothing, so the function needs no return after it and the compiler
        // accepts that the failure branch ends there.
        if (response.status.isSuccess()) return response.body()
        throwApiError(response)
    }

    /**
     * Attempts email/password login. A failed response is handed to
     * throwApiError.
     */
    suspend fun login(email: String, password: String): LoginResponse {
        val request = EmailPasswordRequest(email, password)
        val response = client.request(baseUrl + "auth/login") {
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)
            if (request != UnitPayload) {
                setBody(request)
            }
        }
        if (response.status.isSuccess()) {
            return response.body<LoginResponse>()
        }
        throwApiError(response)
    }

    /**
     * Validates an existing session token. A failed response is handed to
     * throwApiError.
     */
    suspend fun session(token: String): SessionResponse {
        val response = client.request(baseUrl + "auth/session") {
            method = HttpMethod.Get
            accept(ContentType.Application.Json)
            bearerAuth(token)
        }
        if (response.status.isSuccess()) {
            return response.body<SessionResponse>()
        }
        throwApiError(response)
    }

    /**
     * A null token sends the request with no Authorization header. On success nothing is decoded;
     * any non-2xx status still throws.
     */
    suspend fun logout(token: String?) {
        val response = client.post(baseUrl + "auth/logout") {
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)
            if (token != null) bearerAuth(token)
        }
        if (!response.status.isSuccess()) {
            throwApiError(response)
        }
    }

    /**
     * The verification token is sent in the JSON body rather than as a bearer header, so this
     * works without a session.
     */
    suspend fun verifyEmail(token: String) {
        val response = client.post(baseUrl + "auth/email/verify") {
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)
            setBody(TokenRequest(token = token))
        }
        if (!response.status.isSuccess()) {
            throwApiError(response)
        }
    }

    suspend fun resendVerification(email: String): ApiMessage {
        val request = EmailRequest(email)
        val response = client.request(baseUrl + "auth/email/resend") {
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)
            if ((request as Any) !== UnitPayload) {
                setBody(request)
            }
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        throwApiError(response)
    }

    /**
     * Same shape as resendVerification, but against the password-forgot endpoint; it returns the
     * server's ApiMessage.
     */
    suspend fun forgotPassword(email: String): ApiMessage {
        val request = EmailRequest(email)
        val response = client.request(baseUrl + "auth/password/forgot") {
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)
            if ((request as Any) !== UnitPayload) {
                setBody(request)
            }
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        throwApiError(response)
    }

    /**
     * The reset token travels in the body next to the new password, and no session header is sent.
     */
    suspend fun resetPassword(
        token: String,
        newPassword: String,
    ) {
        val response = client.post("${baseUrl}auth/password/reset") {
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)
            setBody(
                PasswordResetRequest(
                    token = token,
                    newPassword = newPassword,
                ),
            )
        }

        if (response.status.isSuccess()) {
            return
        }

        throwApiError(response)
    }

    /**
     * Only the session token is optional here; when it is null the request still goes out,
     * carrying just the two passwords.
     */
    suspend fun changePassword(
        sessionToken: String?,
        currentPassword: String,
        newPassword: String,
    ) {
        val response = client.post("${baseUrl}auth/password/change") {
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)
            sessionToken?.let { bearerAuth(it) }
            setBody(
                PasswordChangeRequest(
                    currentPassword = currentPassword,
                    newPassword = newPassword,
                ),
            )
        }

        if (response.status.isSuccess()) {
            return
        }

        throwApiError(response)
    }

    /**
     * A DELETE that still carries a JSON body, the password confirmation. The bearer header is
     * added only when a session token is given.
     */
    suspend fun deleteAccount(sessionToken: String?, password: String) {
        val response = client.delete("${baseUrl}account") {
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)
            sessionToken?.let { bearerAuth(it) }
            setBody(PasswordConfirmationRequest(password))
        }
        if (!response.status.isSuccess()) {
            throwApiError(response)
        }
    }

    /**
     * Posts with no body at all. The status is checked before decoding, so
     * TemporaryAuthorizationResponse is read only from a 2xx reply.
     */
    suspend fun createTemporaryAuthorization(sessionToken: String?): TemporaryAuthorizationResponse {
        val response = client.post("${baseUrl}temporary-authorizations") {
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)
            sessionToken?.let { bearerAuth(it) }
        }
        if (!response.status.isSuccess()) {
            throwApiError(response)
        }
        return response.body()
    }

    // Posts a JSON body to the temporary-access endpoints and decodes the reply;
    // any non-success status is turned into an error by throwApiError.
    suspend fun consumeTemporaryAuthorization(token: String): TemporaryCredentialResponse {
        val response = client.post("${baseUrl}temporary-authorizations/consume") {
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)
            // The scanned token is the only credential sent; no bearer header is added.
            setBody(QrConsumeRequest(token))
        }
        if (response.status.isSuccess()) return response.body()
        throwApiError(response)
    }

    /**
     * The temporary id and secret are posted as a body pair without a session header, and the
     * reply is decoded as TemporaryValidationResponse.
     */
    suspend fun validateTemporaryAccess(id: String, secret: String): TemporaryValidationResponse {
        val response = client.post("${baseUrl}temporary-access/validate") {
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)
            setBody(TemporaryValidationRequest(id, secret))
        }
        if (response.status.isSuccess()) return response.body()
        throwApiError(response)
    }

    /**
     * Goes through postEmpty and then request, so the authorization id is sent in the body and the
     * session as a bearer. The reply body is never read; only its status matters.
     */
    suspend fun revokeTemporaryAccess(sessionToken: String, authorizationId: String) {
        this.postEmpty(
            path = "temporary-access/revoke",
            payload = TemporaryRevocationRequest(authorizationId = authorizationId),
            bearer = sessionToken,
        )
    }
    private suspend inline fun <reified Response> get(
        path: String,
        bearer: String,
    ): Response {
        val response = this.client.get(this.baseUrl + path) {
            accept(ContentType.Application.Json)
            bearerAuth(bearer)
        }
        if (!response.status.isSuccess()) {
            throwApiError(response)
        }
        return response.body<Response>()
    }

    private suspend inline fun <reified Payload, reified Response> post(
        path: String,
        payload: Payload,
        bearer: String? = null,
    ): Response {
        val response = this.client.post(this.baseUrl + path) {
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)
            if (bearer != null) {
                bearerAuth(bearer)
            }
            if (payload != UnitPayload) {
                setBody(payload)
            }
        }
        if (!response.status.isSuccess()) {
            throwApiError(response)
        }
        return response.body<Response>()
    }

    /**
     * Sends through request, then uses also only to check the status. A failure throws and a
     * success returns Unit.
     */
    private suspend inline fun <reified RequestBody : Any> postEmpty(
        path: String,
        payload: RequestBody?,
        bearer: String? = null,
    ) {
        request(HttpMethod.Post, path, payload, bearer).also { response ->
            if (!response.status.isSuccess()) throwApiError(response)
        }
    }

    private suspend inline fun <reified RequestBody : Any> requestEmpty(
        method: HttpMethod,
        path: String,
        payload: RequestBody?,
        bearer: String? = null,
    ) {
        request(method, path, payload, bearer).also { response ->
            if (!response.status.isSuccess()) throwApiError(response)
        }
    }

    /**
     * Shared request builder for the helper methods. It sets the verb, the JSON content and accept
     * headers, and the optional bearer on one request.
     */
    private suspend inline fun <reified RequestBody : Any> request(
        requestMethod: HttpMethod,
        path: String,
        payload: RequestBody?,
        bearer: String?,
    ): HttpResponse =
        client.request(baseUrl + path) {
            // Assigns the verb from the parameter, because client.request defaults to GET.
            this.method = requestMethod
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)
            if (bearer != null) bearerAuth(bearer)
            // UnitPayload marks a request that is sent without a body.
            if (payload !== UnitPayload) {
                setBody(payload)
            }
        }

    private suspend inline fun <reified ResponseBody : Any> decode(response: HttpResponse): ResponseBody {
        if (!response.status.isSuccess()) throwApiError(response)
        return response.body()
    }

    /**
     * The error body is decoded inside runCatching, so an empty, non-JSON or differently shaped
     * body leaves body null instead of throwing. In that case the code becomes "HTTP_ERROR" and a
     * fixed fallback message is used. Retry-After is read only in its integer-seconds form: "120"
     * gives 120, "0" or "-5" are raised to 1, and a date value or a missing header gives null.
     */
    private suspend fun throwApiError(response: HttpResponse): Nothing {
        val body = runCatching { response.body<ApiErrorEnvelope>() }.getOrNull()
        throw HostingerApiException(
            status = response.status.value,
            errorCode = body?.error?.code ?: "HTTP_ERROR",
            message = body?.error?.message ?: "Não foi possível concluir a solicitação.",
            retryAfterSeconds = response.headers[HttpHeaders.RetryAfter]?.toIntOrNull()?.coerceAtLeast(1),
        )
    }

    companion object {
        /**
         * Builds the default Android-engine client. Each call on ApiClient relies on these
         * settings for its status handling and JSON decoding.
         */
        private fun defaultClient(): HttpClient =
            HttpClient(Android) {
                // Turns off Ktor's own exception on non-2xx statuses, so each method can inspect
                // response.status and route failures to throwApiError.
                expectSuccess = false
                // Allows 15 s to connect, 30 s for the whole request, and 30 s of silence between
                // socket reads; a longer wait makes the call fail with a timeout exception.
                install(HttpTimeout) {
                    connectTimeoutMillis = 15_000
                    requestTimeoutMillis = 30_000
                    socketTimeoutMillis = 30_000
                }
                install(ContentNegotiation) {
                    json(
                        Json {
                            // Extra fields in server replies are skipped instead of failing
                            // decoding. With explicitNulls off, null properties are left out when
                            // encoding, and missing nullable fields decode as null.
                            ignoreUnknownKeys = true
                            explicitNulls = false
                        },
                    )
                }
            }
    }
}
