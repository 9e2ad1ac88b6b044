/*
 * Stores the gateway login grant, drops workerToken and clears the password field before
 * accessReady.
 */
package cz.talmeno.installer

internal suspend fun MainActivity.login(address: String, secret: String) {
    grant = gateway.login(address, secret)
    workerToken = null
    password?.text?.clear()
    accessReady()
}
