/*
 * Runs a PackageInstaller install of a downloaded APK and keeps its progress in private shared
 * preferences, readable through state. submit abandons any earlier session, then creates a new one
 * and streams the file in. It commits with a broadcast PendingIntent that carries a fresh random
 * token. receive handles the result broadcast and ignores it unless both the token and the session
 * ID match the stored ones; it then maps the status to a phase and message. When Android asks for
 * user action, receive stores the confirmation intent as a URI, and confirm must be called
 * afterwards to launch it.
 */
package cz.talmeno.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

import java.io.File
import java.net.URISyntaxException
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * System installation is a two-phase flow. Submitting an APK creates a
 * PackageInstaller session whose state is kept in preferences; Android's
 * confirmation UI is stored when it arrives and launched later by [confirm].
 */
object InstallSession {
    /**
     * Snapshot of the stored fields. phase is one of preparing, submitted, failed, confirm,
     * confirming or success. It is empty, with version 0, when nothing was ever submitted.
     */
    data class State(
        val phase: String,
        val message: String,
        val version: Long,
    )

    private fun prefs(context: Context) =
        context.getSharedPreferences("encore-install-session", Context.MODE_PRIVATE)

    fun state(context: Context): State {
        val p = prefs(context)
        return State(
            p.getString("phase", "").orEmpty(),
            p.getString("message", "").orEmpty(),
            p.getLong("version", 0L),
        )
    }

    suspend fun submit(context: Context, file: File, version: Long) =
        withContext(Dispatchers.IO) {
            // A missing or empty file throws IllegalArgumentException before any session or
            // preference is touched, so an earlier session is left alone.
            require(file.isFile && file.length() > 0L)
            val installer = context.packageManager.packageInstaller
            val p = prefs(context)
            val previous = p.getInt("session", -1)
            // Only one session is tracked. The previous one is abandoned, with any error ignored,
            // before its ID is overwritten below.
            if (previous >= 0) {
                runCatching { installer.abandonSession(previous) }
            }

            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL,
            ).apply {
                setAppPackageName("cz.talmeno.tv")
                setSize(file.length())
                // On Android 12 (S) and later this asks for the user confirmation step, which
                // reaches receive as STATUS_PENDING_USER_ACTION.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setRequireUserAction(
                        PackageInstaller.SessionParams.USER_ACTION_REQUIRED,
                    )
                }
            }
            val sessionId = installer.createSession(params)
            // Each submission gets a new token. Broadcasts from an abandoned session carry an
            // older token and session ID, so receive drops them.
            val token = UUID.randomUUID().toString()
            // commit() writes synchronously, so the token and session ID are stored before any
            // result broadcast can be checked against them. Removing confirmation drops a window
            // left from an earlier attempt.
            p.edit()
                .putInt("session", sessionId)
                .putLong("version", version)
                .putString("token", token)
                .putString("phase", "preparing")
                .remove("confirmation")
                .putString(
                    "message",
                    "Připravuji systémovou instalaci…",
                ).commit()
            try {
                installer.openSession(sessionId).use { session ->
                    session.openWrite(
                        "Encore-TV.apk",
                        0L,
                        file.length(),
                    ).use { out ->
                        file.inputStream().use { input ->
                            input.copyTo(out, DEFAULT_BUFFER_SIZE * 8)
                        }
                        // Flushes the written bytes into the session before the session is
                        // committed.
                        session.fsync(out)
                    }
                    val intent = Intent(
                        context,
                        InstallStatusReceiver::class.java,
                    ).setAction(
                        "${context.packageName}.INSTALL_RESULT",
                    ).putExtra("encoreSessionToken", token)
                    // Using the session ID as request code gives each session its own
                    // PendingIntent. FLAG_MUTABLE on S and later lets the installer add its status
                    // and session-ID extras.
                    val pending: PendingIntent =
                        PendingIntent.getBroadcast(
                            context,
                            sessionId,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT or
                                if (Build.VERSION.SDK_INT >=
                                    Build.VERSION_CODES.S
                                ) PendingIntent.FLAG_MUTABLE
                                else 0,
                        )
                    // Written synchronously before session.commit, so a fast result written by
                    // receive is not overwritten by submitted.
                    p.edit()
                        .putString("phase", "submitted")
                        .putString(
                            "message",
                            "Čekám na potvrzení instalace Androidem…",
                        ).commit()
                    session.commit(pending.intentSender)
                }
            } catch (e: Exception) {
                // Any failure while writing or committing abandons the new session, marks the
                // phase failed and rethrows. The stored session ID still names it, so the next
                // submit abandons it again inside runCatching.
                runCatching { installer.abandonSession(sessionId) }
                p.edit()
                    .putString("phase", "failed")
                    .putString(
                        "message",
                        "Systém instalaci nepřijal. Zkuste ruční instalaci z Download.",
                    ).commit()
                throw e
            }
        }

    @Throws(URISyntaxException::class)
    fun confirm(context: Context) {
        val p = prefs(context)
        val encoded = p.getString("confirmation", null)
            ?: error("Android zatím neposlal okno instalace.")
        val intent = Intent.parseUri(encoded, Intent.URI_INTENT_SCHEME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        // confirmation is kept, so calling confirm again relaunches the same window until a final
        // result clears it.
        p.edit()
            .putString("phase", "confirming")
            .putString("message", "Potvrďte instalaci v okně Androidu.")
            .apply()
    }

    internal fun receive(context: Context, intent: Intent) {
        val p = prefs(context)
        // The defaults -1 and -2 differ, so a broadcast without a session ID never matches. For
        // example, with no stored session the check compares -1 against -2 and returns.
        if (
            intent.getStringExtra("encoreSessionToken") !=
            p.getString("token", null) ||
            intent.getIntExtra(
                PackageInstaller.EXTRA_SESSION_ID,
                -1,
            ) != p.getInt("session", -2)
        ) {
            return
        }
        // A missing status extra counts as STATUS_FAILURE and ends in the generic message with its
        // code.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )
        when (status) {
            PackageInstaller.STATUS_SUCCESS ->
                p.edit()
                    .putString("phase", "success")
                    .putString("message", "Instalace byla dokončena.")
                    .remove("confirmation")
                    .apply()
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // From Android 13 (TIRAMISU) the typed getParcelableExtra is used; older releases
                // use the deprecated untyped call.
                val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(
                        Intent.EXTRA_INTENT,
                        Intent::class.java,
                    )
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_INTENT)
                }
                if (confirm == null) {
                    p.edit()
                        .putString("phase", "failed")
                        .putString(
                            "message",
                            "Android neposlal potvrzovací okno. Použijte ruční instalaci.",
                        ).apply()
                } else {
                    // Stored as an intent: URI string because preferences hold only strings.
                    // confirm parses it back with the same URI_INTENT_SCHEME.
                    p.edit()
                        .putString("confirmation", confirm.toUri(Intent.URI_INTENT_SCHEME))
                        .putString("phase", "confirm")
                        .putString(
                            "message",
                            "Instalace je připravená k potvrzení.",
                        ).commit()
                }
            }
            else -> {
                // Known failure statuses get specific messages. Any other status shows its numeric
                // code in the generic message.
                val message = when (status) {
                    PackageInstaller.STATUS_FAILURE_ABORTED ->
                        "Instalace byla zrušená. Stažené APK zůstává připravené."
                    PackageInstaller.STATUS_FAILURE_STORAGE ->
                        "Android nemá dost volného místa pro instalaci."
                    PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                        "Tato verze APK není kompatibilní se zařízením."
                    PackageInstaller.STATUS_FAILURE_CONFLICT ->
                        "V zařízení je jiná instalace Encore s nekompatibilním podpisem. " +
                            "Nepřepisujte ji bez zálohy dat."
                    PackageInstaller.STATUS_FAILURE_BLOCKED ->
                        "Android instalaci zablokoval. Zkontrolujte omezení instalací v zařízení."
                    else ->
                        "Systém instalaci nedokončil (kód $status). " +
                            "Můžete ji zopakovat nebo uložit APK do Download."
                }
                // Clearing confirmation makes confirm throw instead of relaunching the window of a
                // failed session.
                p.edit()
                    .putString("phase", "failed")
                    .putString("message", message)
                    .remove("confirmation")
                    .apply()
            }
        }
    }
}
