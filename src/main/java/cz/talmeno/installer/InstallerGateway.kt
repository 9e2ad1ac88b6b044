/*
 * Groups JSON-returning login, pairing, polling, invitation and latest calls with ticket issuance;
 * close ends the gateway's use.
 */
package cz.talmeno.installer

import org.json.JSONException
import org.json.JSONObject

interface InstallerGateway {
    suspend fun login(email: String, password: String): JSONObject
    suspend fun pair(email: String): JSONObject
    /**
     * The annotation declares JSONException as checked for Java callers.
     */
    @Throws(JSONException::class)
    suspend fun poll(id: String, secret: String): JSONObject
    /**
     * Grant and worker token are both nullable.
     */
    suspend fun ticket(grant: JSONObject?, workerToken: String?): DownloadTicket
    suspend fun invitation(email: String, code: String): JSONObject
    suspend fun latest(): JSONObject
    fun close()
}
