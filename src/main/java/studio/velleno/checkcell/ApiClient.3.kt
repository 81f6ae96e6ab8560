package studio.velleno.checkcell

import io.ktor.client.HttpClient
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

// The logout and email verification calls send a request, return on success,
// and otherwise hand the response to the error handler.
class ApiClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    // Marks a request that carries no body.
    private object UnitPayload

    suspend fun logout(token: String?) {
        val response = client.post(baseUrl + "auth/logout") {
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)
            // A null token sends the logout request without an Authorization header instead of
            // skipping the call.
            if (token != null) bearerAuth(token)
        }
        // Any non-2xx status goes to the error handler; on success the body is never read.
        if (!response.status.isSuccess()) {
            throwApiError(response)
        }
    }

    suspend fun verifyEmail(token: String) {
        val response = client.post(baseUrl + "auth/email/verify") {
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)
            // The verification token travels in the JSON body, not as a bearer header.
            setBody(TokenRequest(token = token))
        }
        if (!response.status.isSuccess()) {
            throwApiError(response)
        }
    }

}
