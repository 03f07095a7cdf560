/*
 * Stores app settings, identity, cached logs, a local blocklist mirror and plan details in one
 * private SharedPreferences file named "decoy". Each property reads its own key and falls back to
 * a fixed default when the key is absent. Each write goes through apply(), which updates the
 * in-memory copy right away and saves to disk in the background. Key names live in the companion
 * object, and reads and writes must use the same key.
 */
package ai.decoy.app.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * The application context is used, so the instance does not keep a reference to the context passed
 * in.
 */
class Prefs(context: Context) {
    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences("decoy", Context.MODE_PRIVATE)

    var baseUrl: String
        // A stored legacy emulator address falls back to the default URL.
        get() = (sp.getString(K_BASE_URL, DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL)
            .takeIf { it != LEGACY_EMULATOR_URL } ?: DEFAULT_BASE_URL
        set(v) = sp.edit().putString(K_BASE_URL, v.trim().trimEnd('/')).apply()

    /**
     * As with the other name fields, the value is trimmed on write and reads as "" when unset.
     */
    var parentName: String
        get() = sp.getString(K_PARENT, "") ?: ""
        set(v) = sp.edit().putString(K_PARENT, v.trim()).apply()

    var guardianName: String
        get() = sp.getString(K_GUARDIAN, "") ?: ""
        set(v) = sp.edit().putString(K_GUARDIAN, v.trim()).apply()

    /**
     * Stored as typed after trimming; the format is not checked.
     */
    var guardianPhone: String
        get() = sp.getString(K_GUARDIAN_PHONE, "") ?: ""
        set(v) = sp.edit().putString(K_GUARDIAN_PHONE, v.trim()).apply()

    var consentGiven: Boolean
        get() = sp.getBoolean(K_CONSENT, false)
        set(v) = sp.edit().putBoolean(K_CONSENT, v).apply()

    var onboarded: Boolean
        get() = sp.getBoolean(K_ONBOARDED, false)
        set(v) = sp.edit().putBoolean(K_ONBOARDED, v).apply()

    /**
     * Defaults to true until something writes false.
     */
    var skipContacts: Boolean
        get() = sp.getBoolean(K_SKIP_CONTACTS, true)
        set(v) = sp.edit().putBoolean(K_SKIP_CONTACTS, v).apply()

    /**
     * Like skipContacts, this is on by default.
     */
    var sendEverything: Boolean
        get() = sp.getBoolean(K_SEND_ALL, true)
        set(v) = sp.edit().putBoolean(K_SEND_ALL, v).apply()

    /**
     * On the first read with nothing stored, a random UUID is created and saved through the
     * setter, so later reads return the same id.
     */
    var deviceId: String
        get() = sp.getString(K_DEVICE_ID, null) ?: UUID.randomUUID().toString().also { deviceId = it }
        set(v) = sp.edit().putString(K_DEVICE_ID, v).apply()

    // Recent checks log, stored as JSON.
    var recentChecksJson: String
        get() = sp.getString(K_RECENT, "[]") ?: "[]"
        set(v) = sp.edit().putString(K_RECENT, v).apply()

    // Local Blocklist mirror
    var blocklist: Blocklist
        get() = Blocklist(
            domains = sp.getStringSet(K_BL_DOMAINS, emptySet())?.toSet() ?: emptySet(),
            numbers = sp.getStringSet(K_BL_NUMBERS, emptySet())?.toSet() ?: emptySet(),
            cursor = sp.getString(K_BL_CURSOR, null),
        )
        set(v) = sp.edit()
            .putStringSet(K_BL_DOMAINS, v.domains)
            .putStringSet(K_BL_NUMBERS, v.numbers)
            .putString(K_BL_CURSOR, v.cursor)
            .apply()

    var operatorMode: Boolean
        get() = sp.getBoolean(K_OPERATOR, false)
        set(v) = sp.edit().putBoolean(K_OPERATOR, v).apply()

    /**
     * Trimmed on write; "" means no token is stored.
     */
    var opsToken: String
        get() = sp.getString(K_OPS_TOKEN, "") ?: ""
        set(v) = sp.edit().putString(K_OPS_TOKEN, v.trim()).apply()

    /**
     * Holds a JSON array as raw text; "[]" is returned when unset, and the content is not
     * validated here.
     */
    var forwardLogJson: String
        get() = sp.getString(K_FORWARD_LOG, "[]") ?: "[]"
        set(v) = sp.edit().putString(K_FORWARD_LOG, v).apply()

    /**
     * Defaults to true, unlike operatorMode.
     */
    var testBench: Boolean
        get() = sp.getBoolean(K_TESTBENCH, true)
        set(v) = sp.edit().putBoolean(K_TESTBENCH, v).apply()

    // Local blocked-call count + blocklist sync watermark
    var callsBlockedLocal: Int
        get() = sp.getInt(K_CALLS_BLOCKED, 0)
        set(v) = sp.edit().putInt(K_CALLS_BLOCKED, v).apply()

    /**
     * Reads 0 when no sync has ever been recorded.
     */
    var lastSyncTs: Long
        get() = sp.getLong(K_LAST_SYNC, 0L)
        set(v) = sp.edit().putLong(K_LAST_SYNC, v).apply()

    // ── family / paywall ──
    var familyCode: String
        get() = sp.getString(K_FAMILY_CODE, "") ?: ""
        set(v) = sp.edit().putString(K_FAMILY_CODE, v.trim()).apply()

    /**
     * Unlike familyCode, this value is stored without trimming.
     */
    var planStatus: String
        get() = sp.getString(K_PLAN_STATUS, "") ?: ""
        set(v) = sp.edit().putString(K_PLAN_STATUS, v).apply()

    var profilesUsed: Int
        get() = sp.getInt(K_PROFILES_USED, 0)
        set(v) = sp.edit().putInt(K_PROFILES_USED, v).apply()

    /**
     * Reads 0 when unset, the same as profilesUsed.
     */
    var profilesAllowed: Int
        get() = sp.getInt(K_PROFILES_ALLOWED, 0)
        set(v) = sp.edit().putInt(K_PROFILES_ALLOWED, v).apply()

    /**
     * Reads 0 when no trial start has been saved.
     */
    var trialStartedAt: Long
        get() = sp.getLong(K_TRIAL_START, 0L)
        set(v) = sp.edit().putLong(K_TRIAL_START, v).apply()

    /**
     * These key strings name the saved data, so renaming one makes its stored value unreadable and
     * the getter returns the default.
     */
    companion object {
        const val DEFAULT_BASE_URL = "https://api.example"
        // Only the baseUrl getter uses this, and it treats the value as unset.
        const val LEGACY_EMULATOR_URL = "http://10.0.2.2:8787"
        private const val K_BASE_URL = "base_url"
        private const val K_PARENT = "parent_name"
        private const val K_CONSENT = "consent"
        private const val K_ONBOARDED = "onboarded"
        private const val K_DEVICE_ID = "device_id"
        private const val K_RECENT = "recent_checks"
        private const val K_SKIP_CONTACTS = "skip_contacts"
        private const val K_SEND_ALL = "send_everything"
        private const val K_BL_DOMAINS = "bl_domains"
        private const val K_BL_NUMBERS = "bl_numbers"
        private const val K_BL_CURSOR = "bl_cursor"
        private const val K_OPERATOR = "operator_mode"
        private const val K_OPS_TOKEN = "ops_token"
        private const val K_FORWARD_LOG = "forward_log"
        private const val K_TESTBENCH = "testbench"
        private const val K_GUARDIAN = "guardian_name"
        private const val K_GUARDIAN_PHONE = "guardian_phone"
        private const val K_CALLS_BLOCKED = "calls_blocked_local"
        private const val K_LAST_SYNC = "bl_last_sync"
        private const val K_FAMILY_CODE = "family_code"
        private const val K_PLAN_STATUS = "plan_status"
        private const val K_PROFILES_USED = "profiles_used"
        private const val K_PROFILES_ALLOWED = "profiles_allowed"
        private const val K_TRIAL_START = "trial_started_at"
    }
}
