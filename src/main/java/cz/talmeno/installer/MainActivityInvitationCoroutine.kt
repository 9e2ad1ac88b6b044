package cz.talmeno.installer

/**
 * Clears the pairing proof so only the invitation grant is set when accessReady runs.
 */
internal suspend fun MainActivity.invite(address: String, value: String) {
    grant = gateway.invitation(address, value)
    workerToken = null
    code?.text?.clear()
    accessReady()
}
