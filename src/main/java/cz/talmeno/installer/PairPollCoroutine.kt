package cz.talmeno.installer

import kotlinx.coroutines.delay

import org.json.JSONObject

// Polls the pairing state every three seconds until it is approved, denied or expired.
internal suspend fun MainActivity.pollPair(pair: JSONObject) {
    // Waits before the first poll as well, giving the other side time to act.
    delay(3_000)
    while (true) {
        val decision = gateway.poll(pair.getString("id"), pair.getString("secret"))
        // A missing or unknown state keeps polling; only approval returns and only denial or
        // expiry throws.
        when (decision.optString("state")) {
            "approved" -> {
                // Approval swaps the grant for the proof, so only one credential is set.
                grant = null
                workerToken = decision.getString("proof")
                accessReady()
                return
            }
            "denied", "expired" -> throw IllegalStateException("Ověření nebylo potvrzené nebo vypršelo. Zkuste to znovu.")
        }
        delay(3_000)
    }
}
