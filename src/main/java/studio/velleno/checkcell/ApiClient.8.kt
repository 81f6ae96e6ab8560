package studio.velleno.checkcell

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class ApiClient(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    // Marker payload: requests carrying it are sent without a body.
    private object UnitPayload

    /**
     * Sends the authorization id as JSON with the session token as bearer; the response body is
     * ignored and only the status is checked.
     */
    suspend fun revokeTemporaryAccess(sessionToken: String, authorizationId: String) {
        this.postEmpty(
            path = "temporary-access/revoke",
            payload = TemporaryRevocationRequest(authorizationId = authorizationId),
            bearer = sessionToken,
        )
    }
    /**
     * Reified inline so body<Response>() can resolve the caller's response type.
     */
    private suspend inline fun <reified Response> get(
        path: String,
        bearer: String,
    ): Response {
        // The path is appended as-is, so baseUrl needs a trailing slash for paths like
        // "temporary-access/revoke".
        val response = this.client.get(this.baseUrl + path) {
            accept(ContentType.Application.Json)
            bearerAuth(bearer)
        }
        // Non-2xx statuses reach throwApiError before any body is decoded.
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
            // A null bearer sends no Authorization header.
            if (bearer != null) {
                bearerAuth(bearer)
            }
            // Only the UnitPayload marker skips setBody.
            if (payload != UnitPayload) {
                setBody(payload)
            }
        }
        if (!response.status.isSuccess()) {
            throwApiError(response)
        }
        return response.body<Response>()
    }

    private suspend inline fun <reified Payload> postEmpty(
        path: String,
        payload: Payload,
        bearer: String?,
    ) {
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
    }

}
