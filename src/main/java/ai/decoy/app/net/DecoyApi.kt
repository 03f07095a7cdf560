package ai.decoy.app.net

import ai.decoy.app.billing.FamilyPlan
import ai.decoy.app.billing.LinkResult
import ai.decoy.app.billing.StatusResult
import ai.decoy.app.data.Blocklist
import ai.decoy.app.data.CheckResult
import ai.decoy.app.data.IncomingMessage
import ai.decoy.app.data.ProtectionStats
import ai.decoy.app.data.StatsResult
import ai.decoy.app.data.Verdict
import ai.decoy.app.data.optStringOrNull
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Thin client for the Decoy backend. Every network call is suspend and runs on IO.
 */
class DecoyApi(private val baseUrl: String) {

    /**
     * POST /v1/check. Throws on a transport error or a non-2xx response.
     */
    suspend fun check(deviceId: String, message: IncomingMessage): CheckResult =
        parseCheck(post("/v1/check", checkBody(deviceId, message)))

    /**
     * GET /v1/testbench/next. Returns the HTTP code plus the raw body, so the caller can act on
     * the code rather than only a parsed object.
     */
    suspend fun testbenchNext(deviceId: String): Pair<Int, String> = withContext(Dispatchers.IO) {
        // addQueryParameter percent-encodes deviceId.
        val url = "$baseUrl/v1/testbench/next".toHttpUrlOrThrow().newBuilder()
            .addQueryParameter("deviceId", deviceId)
            .build()
        // A non-2xx does not throw here; only transport errors and an invalid URL do, and the
        // caller acts on the code.
        client.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
            resp.code to (resp.body?.string().orEmpty())
        }
    }

    /**
     * POST /v1/guardian/link → the new [deviceId]. Throws if the response carries none.
     */
    suspend fun linkGuardian(parentName: String, guardianPhone: String): String {
        val body = JSONObject().put("parentName", parentName).put("guardianPhone", guardianPhone)
        // optString returns "" for a missing key, so an absent, empty or whitespace-only deviceId
        // all throw.
        return post("/v1/guardian/link", body).optString("deviceId").ifBlank {
            throw IOException("link response had no deviceId")
        }
    }

    // ---------- family plan ----------
    //
    // The response parsing lives in FamilyPlan; this class only does the HTTP.

    /**
     * POST /v1/family/link. Returns the structured outcome; a transport error is
     * [LinkResult.Failed] rather than an exception.
     */
    suspend fun linkFamily(
        familyCode: String, deviceId: String, parentName: String,
        guardianName: String, guardianPhone: String,
    ): LinkResult = withContext(Dispatchers.IO) {
        val body = familyLinkBody(familyCode, deviceId, parentName, guardianName, guardianPhone)
        try {
            client.newCall(
                Request.Builder().url("$baseUrl/v1/family/link".toHttpUrlOrThrow())
                    .post("$body".toRequestBody(JSON)).build(),
            ).execute().use { resp -> FamilyPlan.parseLink(resp.code, resp.body?.string().orEmpty()) }
        } catch (_: IOException) {
            // Any IOException lands here, including a timeout or an invalid baseUrl.
            LinkResult.Failed("Couldn't reach Decoy. Check the internet connection and try again.")
        }
    }

    /**
     * GET /v1/family/status. A transport error is [StatusResult.Unavailable]; everything else is
     * parsed by [FamilyPlan.parseStatus].
     */
    suspend fun familyStatus(deviceId: String): StatusResult = withContext(Dispatchers.IO) {
        try {
            val url = "$baseUrl/v1/family/status".toHttpUrlOrThrow().newBuilder()
                .addQueryParameter("deviceId", deviceId)
                .build()
            client.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                FamilyPlan.parseStatus(resp.code, resp.body?.string().orEmpty())
            }
        } catch (_: IOException) {
            // Timeouts and an invalid baseUrl also end up as Unavailable.
            StatusResult.Unavailable
        }
    }

    /**
     * GET /v1/blocklist[?since=]. Pass the returned `cursor` back as [since]; a null or blank
     * [since] is left off the query.
     */
    suspend fun blocklist(since: String?): Blocklist = withContext(Dispatchers.IO) {
        val url = "$baseUrl/v1/blocklist".toHttpUrlOrThrow().newBuilder().apply {
            // A blank cursor is treated like null, so the request fetches from the start.
            if (!since.isNullOrBlank()) addQueryParameter("since", since)
        }.build()
        // Goes through execute, so a non-2xx or unparseable body throws rather than yielding an
        // empty Blocklist.
        val json = execute(Request.Builder().url(url).get().build())
        Blocklist(
            domains = json.optJSONArray("domains").toStringSet(),
            numbers = json.optJSONArray("numbers").toStringSet(),
            cursor = json.optStringOrNull("cursor"),
        )
    }

    /**
     * POST /v1/decoy/inbound with [body], authorized by [opsToken] as a Bearer token. Returns the
     * HTTP status code; throws on a transport error.
     */
    suspend fun decoyInbound(opsToken: String, body: JSONObject): Int = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("$baseUrl/v1/decoy/inbound".toHttpUrlOrThrow())
            .header("Authorization", "Bearer $opsToken")
            .post("$body".toRequestBody(JSON)).build()
        // As in testbenchNext, any HTTP status is returned; only transport errors and an invalid
        // URL throw.
        client.newCall(req).execute().use { resp -> resp.code }
    }

    /** POST /v1/blocked — a domain the device blocked. Throws on failure. */
    suspend fun reportBlocked(deviceId: String, domain: String) {
        val body = JSONObject().put("deviceId", deviceId).put("domain", domain)
        // The parsed response is discarded; the call only signals failure by throwing.
        post("/v1/blocked", body)
    }

    /** GET /v1/devices/{deviceId}/stats. Never throws: a transport failure is
     *  [StatsResult.Unreachable], and a non-2xx or unparseable body is [StatsResult.NotAvailable]. */
    suspend fun stats(deviceId: String): StatsResult = withContext(Dispatchers.IO) {
        try {
            // addPathSegment percent-encodes deviceId, so a '/' inside it stays within one path
            // segment.
            val url = "$baseUrl/v1/devices".toHttpUrlOrThrow().newBuilder()
                .addPathSegment(deviceId).addPathSegment("stats")
                .build()
            client.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext StatsResult.NotAvailable
                // An empty body gives JSONObject(""), which throws JSONException and maps to
                // NotAvailable.
                parseStats(JSONObject(resp.body?.string().orEmpty()))
            }
        } catch (_: IOException) {
            StatsResult.Unreachable
        } catch (_: JSONException) {
            StatsResult.NotAvailable
        }
    }

    // ---------- private ----------

    private suspend fun post(path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val req = Request.Builder().url((baseUrl + path).toHttpUrlOrThrow()).post("$body".toRequestBody(JSON)).build()
        execute(req)
    }

    /** Run [req], parse a JSON object, and throw on a transport error OR a non-2xx (incl. 404). */
    private fun execute(req: Request): JSONObject =
        try {
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // The status is checked after the body has been read, and the IOException thrown
                // here passes through the rethrow below unwrapped.
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} from ${req.url.encodedPath}")
                JSONObject(text)
            }
        } catch (e: IOException) {
            // Rethrow IOException unchanged so the generic catch below doesn't wrap it a second
            // time; the catch order matters.
            throw e
        } catch (e: Exception) {
            // This mostly catches JSONException from JSONObject(text), e.g. a 2xx with an empty or
            // non-object body, so callers of post and execute only ever see IOException.
            throw IOException("bad response from ${req.url.encodedPath}: ${e.message}", e)
        }

    private fun String.toHttpUrlOrThrow(): HttpUrl =
        try {
            toHttpUrl()
        } catch (e: IllegalArgumentException) {
            // A malformed baseUrl becomes an IOException, so linkFamily, familyStatus and stats
            // map it to their failure results instead of crashing; the other calls throw it.
            throw IOException("invalid backend URL: $this", e)
        }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        /**
         * One client is shared by every DecoyApi instance. callTimeout caps the whole call at 8 s,
         * connect included, and a timeout surfaces as an IOException.
         */
        private val client = OkHttpClient.Builder()
            .callTimeout(8, TimeUnit.SECONDS).connectTimeout(5, TimeUnit.SECONDS).build()

        /** The POST /v1/check body. */
        fun checkBody(deviceId: String, msg: IncomingMessage): JSONObject =
            JSONObject()
                .put("deviceId", deviceId)
                .put("channel", msg.channel)
                .put("sender", msg.sender)
                .put("text", msg.text)
                .put("ts", msg.ts)
                .put("simulated", msg.simulated)
                .apply { msg.testbenchId?.let { put("testbenchId", it) } }

        /** The POST /v1/family/link body. */
        fun familyLinkBody(
            familyCode: String, deviceId: String, parentName: String,
            guardianName: String, guardianPhone: String,
        ): JSONObject = JSONObject()
            .put("familyCode", familyCode)
            .put("deviceId", deviceId)
            .put("parentName", parentName)
            .put("guardianName", guardianName)
            .put("guardianPhone", guardianPhone)

        /**
         * Map the backend's check response onto [CheckResult]. "reasons" is an array; a missing or
         * NaN confidence becomes 0.0.
         */
        fun parseCheck(o: JSONObject): CheckResult = CheckResult(
            verdict = Verdict.fromWire(o.optString("verdict")),
            scamType = o.optStringOrNull("scamType"),
            impersonated = o.optStringOrNull("impersonated"),
            nextStepWarning = o.optStringOrNull("nextStepWarning"),
            confidence = o.optDouble("confidence", 0.0).let { if (it.isNaN()) 0.0 else it },
            caseId = o.optStringOrNull("caseId"),
            reasons = o.optJSONArray("reasons").toStringList(),
        )

        /** Map GET /v1/devices/{deviceId}/stats onto [ProtectionStats]. Fields absent from the body
         *  default to 0. */
        fun parseStats(o: JSONObject): StatsResult = StatsResult.Ok(
            ProtectionStats(
                messagesChecked = o.optInt("messagesChecked", 0),
                scamsBlocked = o.optInt("scamsBlocked", 0),
                linksBlocked = o.optInt("linksBlocked", 0),
                callsBlocked = o.optInt("callsBlocked", 0),
                decoysDispatched = o.optInt("decoysDispatched", 0),
                muleAccountsFound = o.optInt("muleAccountsFound", 0),
                since = o.optStringOrNull("since"),
            ),
        )

        /** A JSONArray of strings → List (null/absent → empty). Drops blank entries. */
        private fun JSONArray?.toStringList(): List<String> {
            if (this == null) return emptyList()
            // Blank entries are dropped; duplicates are kept here and only collapse in
            // toStringSet.
            return (0 until length()).mapNotNull { optString(it).takeIf(String::isNotBlank) }
        }

        /** A JSONArray of strings → Set (null/absent → empty). */
        private fun JSONArray?.toStringSet(): Set<String> = toStringList().toSet()
    }
}
