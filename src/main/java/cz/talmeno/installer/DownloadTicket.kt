/*
 * Pairs release JSON with string headers; the gateway's ticket produces it and delivery's prepare
 * consumes it.
 */
package cz.talmeno.installer

import org.json.JSONObject

data class DownloadTicket(val release: JSONObject, val headers: Map<String, String>)
