/*
 * Stores the gateway invitation grant, drops workerToken, clears the code field, then calls
 * accessReady.
 */
package cz.talmeno.installer

internal suspend fun MainActivity.invite(address: String, invitationCode: String) {
    grant = gateway.invitation(address, invitationCode)
    workerToken = null
    code?.text?.clear()
    accessReady()
}
