package studio.velleno.checkcell

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class ApiClient(
    private val client: HttpClient = defaultClient(),
    baseUrl: String = "https://downloads.example/api/v1/",
) {
    /**
     * Strips any run of trailing slashes and adds exactly one, so "v1", "v1/" and "v1//" all
     * become "v1/".
     */
    private val baseUrl = baseUrl.trimEnd('/') + "/"

    init {
        // Checked after normalising; a non-https base throws IllegalArgumentException at
        // construction.
        require(this.baseUrl.startsWith("https://"))
    }

    // Marker for requests that carry no body.
    private object UnitPayload

    suspend fun register(email: String, password: String): ApiMessage {
        val response = client.post("${baseUrl}auth/register") {
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)
            setBody(EmailPasswordRequest(email, password))
        }
        if (response.status.isSuccess()) return response.body()
        throwApiError(response)
    }

}
