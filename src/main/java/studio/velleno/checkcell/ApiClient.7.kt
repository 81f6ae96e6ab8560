package studio.velleno.checkcell

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class ApiClient {
    private val client: HttpClient
    private val baseUrl: String

    // Posts a JSON body to the temporary-access endpoints and decodes the reply;
    // any non-success status is turned into an error by throwApiError.
    suspend fun consumeTemporaryAuthorization(token: String): TemporaryCredentialResponse {
        // baseUrl is joined with no separator, so it must end in a slash: "api/" gives
        // "api/temporary-authorizations/consume".
        val response = client.post("${baseUrl}temporary-authorizations/consume") {
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)
            setBody(QrConsumeRequest(token))
        }
        if (response.status.isSuccess()) return response.body()
        // This compiles with no return after it only because throwApiError returns Nothing, so it
        // must always throw.
        throwApiError(response)
    }

    suspend fun validateTemporaryAccess(id: String, secret: String): TemporaryValidationResponse {
        val response = client.post("${baseUrl}temporary-access/validate") {
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)
            setBody(TemporaryValidationRequest(id, secret))
        }
        if (response.status.isSuccess()) return response.body()
        // Non-success statuses never reach body(), since throwApiError never returns.
        throwApiError(response)
    }
}
