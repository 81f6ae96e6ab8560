package studio.velleno.checkcell

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * baseUrl is joined to paths with no separator, so it must end with "/" or the requests go to the
 * wrong paths.
 */
class ApiClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    suspend fun deleteAccount(sessionToken: String?, password: String) {
        val response = client.delete("${baseUrl}account") {
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)
            // A null token sends the request with no Authorization header.
            sessionToken?.let { bearerAuth(it) }
            // The password confirmation goes in the JSON body of the DELETE.
            setBody(PasswordConfirmationRequest(password))
        }
        if (!response.status.isSuccess()) {
            throwApiError(response)
        }
    }

    suspend fun createTemporaryAuthorization(sessionToken: String?): TemporaryAuthorizationResponse {
        val response = client.post("${baseUrl}temporary-authorizations") {
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)
            sessionToken?.let { bearerAuth(it) }
        }
        // The body is decoded only after a success status.
        if (!response.status.isSuccess()) {
            throwApiError(response)
        }
        return response.body()
    }
    private object UnitPayload
}
