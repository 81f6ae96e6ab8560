package studio.velleno.checkcell

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.accept
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.decodeFromString

class InvalidTokenException(
    message: String,
    val code: String
) : IllegalStateException(message)

class ApiClient(
    private val baseUrl: String = BuildConfig.CHECKCELL_API_BASE_URL
) {
    private val client = HttpClient(Android) {
        install(ContentNegotiation) {
            json(json)
        }
    }

    // Marks a request that is sent without a body.
    private object UnitPayload

    suspend fun resendVerification(email: String): ApiMessage {
        val request = EmailRequest(email)
        // Paths are appended to baseUrl by plain concatenation, so baseUrl must end with "/".
        val response = client.request(baseUrl + "auth/email/resend") {
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)
            // The body is sent unless the request is the UnitPayload marker.
            if ((request as Any) !== UnitPayload) {
                setBody(request)
            }
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        throwApiError(response)
    }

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
     * Returns Nothing, so callers need no return after it. Every non-2xx response ends here as
     * InvalidTokenException; if the body is not a decodable ApiErrorResponse, the message falls
     * back to "Request failed." and the code to an empty string.
     */
    private suspend fun throwApiError(response: HttpResponse): Nothing {
        val body = response.bodyAsText()
        val error = runCatching {
            json.decodeFromString<ApiErrorResponse>(body)
        }.getOrNull()
        throw InvalidTokenException(
            message = error?.error ?: "Request failed.",
            code = error?.code ?: ""
        )
    }
}
