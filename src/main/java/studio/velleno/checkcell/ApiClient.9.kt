package studio.velleno.checkcell

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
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
 * Backend client for Check/Cell.
 */
class ApiClient(
    private val client: HttpClient = defaultClient(),
    private val baseUrl: String = "",
) {
    init {
        // The base URL must be blank, HTTPS, or a local loopback or Android emulator host address.
        // When blank, each path is used as the full URL.
        require(baseUrl.isBlank() || baseUrl.startsWith("https://") || baseUrl.startsWith("http://localhost") || baseUrl.startsWith("http://127.0.0.1") || baseUrl.startsWith("http://10.0.2.2")) {
            "A URL remota do backend deve usar HTTPS."
        }
    }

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

    private suspend inline fun <reified RequestBody : Any> request(
        requestMethod: HttpMethod,
        path: String,
        payload: RequestBody?,
        bearer: String?,
    ): HttpResponse =
        client.request(baseUrl + path) {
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
        // Checked before decoding, so an error body is never parsed as ResponseBody.
        if (!response.status.isSuccess()) throwApiError(response)
        return response.body()
    }

    private suspend fun throwApiError(response: HttpResponse): Nothing {
        // The error body may not be the JSON envelope. A failed parse falls back to "HTTP_ERROR"
        // and the generic message.
        val body = runCatching { response.body<ApiErrorEnvelope>() }.getOrNull()
        // Only an integer Retry-After counts. A date value gives null, and "0" or negatives become
        // 1.
        throw HostingerApiException(
            statusCode = response.status.value,
            code = body?.error?.code ?: "HTTP_ERROR",
            userMessage = body?.error?.message ?: "Não foi possível concluir a solicitação.",
            retryAfterSeconds = response.headers[HttpHeaders.RetryAfter]?.toIntOrNull()?.coerceAtLeast(1),
        )
    }

    private object UnitPayload

    companion object {
        private fun defaultClient(): HttpClient =
            HttpClient(Android) {
                // Non-2xx responses do not throw here. The callers check the status and route
                // failures through throwApiError.
                expectSuccess = false
                install(HttpTimeout) {
                    connectTimeoutMillis = 15_000
                    requestTimeoutMillis = 30_000
                    socketTimeoutMillis = 30_000
                }
                install(ContentNegotiation) {
                    json(
                        Json {
                            // Lets responses carry fields that the models don't declare.
                            ignoreUnknownKeys = true
                            // Null properties are left out when encoding, and absent nullable keys
                            // decode as null.
                            explicitNulls = false
                        },
                    )
                }
            }
    }
}
