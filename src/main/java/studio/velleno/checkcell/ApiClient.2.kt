package studio.velleno.checkcell

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class ApiClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    // Marker for requests that carry no body.
    private object UnitPayload

    /**
     * Attempts email/password login. A failed response is handed to
     * throwApiError.
     */
    suspend fun login(email: String, password: String): LoginResponse {
        val request = EmailPasswordRequest(email, password)
        // Plain concatenation, so baseUrl needs a trailing slash: "api" + "auth/login" would give
        // "apiauth/login".
        val response = client.request(baseUrl + "auth/login") {
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)
            if ((request as Any) != UnitPayload) {
                setBody(request)
            }
        }
        // The body is decoded only on a 2xx status; any other status goes to throwApiError unread.
        if (response.status.isSuccess()) {
            return response.body<LoginResponse>()
        }
        // No return follows, so throwApiError must return Nothing and always throw.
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
            // Sends the token as an "Authorization: Bearer" header.
            bearerAuth(token)
        }
        if (response.status.isSuccess()) {
            return response.body<SessionResponse>()
        }
        throwApiError(response)
    }

}
