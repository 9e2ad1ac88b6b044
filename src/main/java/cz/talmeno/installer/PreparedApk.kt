/*
 * Holds an APK file together with its release metadata as JSON.
 */
package cz.talmeno.installer

import java.io.File

import org.json.JSONObject

data class PreparedApk(val file: File, val release: JSONObject)
