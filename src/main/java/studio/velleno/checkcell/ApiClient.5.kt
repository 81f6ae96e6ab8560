package studio.velleno.checkcell

import io.ktor.client.HttpClient
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class ApiClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {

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

        // Any 2xx status counts as success, and the response body is not read.
        if (response.status.isSuccess()) {
            return
        }

        throwApiError(response)
    }

    suspend fun changePassword(
        sessionToken: String?,
        currentPassword: String,
        newPassword: String,
    ) {
        val response = client.post("${baseUrl}auth/password/change") {
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)
            // A null session token sends the request without an Authorization header instead of
            // failing here.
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

    // Marker for requests that carry no body.
    private object UnitPayload
}
