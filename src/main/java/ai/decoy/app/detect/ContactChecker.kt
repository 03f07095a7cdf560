/*
 * Tests whether a message sender is a saved contact. isContact rejects blank senders and a missing
 * READ_CONTACTS grant, then tries an exact display-name query and, failing that, a phone lookup on
 * the sender's digits. Any exception from either query is logged and reported as not a contact.
 */
package ai.decoy.app.detect

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.util.Log

/**
 * Checks whether a sender is in the device's contacts by matching display names
 * and phone numbers. Returns false if the READ_CONTACTS permission is missing or
 * the lookup fails.
 */
object ContactChecker {
    private const val TAG = "DecoyContacts"

    fun isContact(context: Context, sender: String): Boolean {
        if (sender.isBlank()) return false
        if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return false
        return try {
            // The phone lookup runs only when no display name matches exactly.
            matchesDisplayName(context, sender) || matchesPhone(context, sender)
        } catch (e: Exception) {
            Log.w(TAG, "contact lookup failed", e); false
        }
    }

    private fun matchesDisplayName(context: Context, sender: String): Boolean =
        context.contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            arrayOf(ContactsContract.Contacts._ID),
            "${ContactsContract.Contacts.DISPLAY_NAME} = ?",
            arrayOf(sender), null,
        )?.use { it.count > 0 } ?: false

    private fun matchesPhone(context: Context, sender: String): Boolean {
        // Keeps digits and '+', so "+1 (555) 123-4567" becomes "+15551234567".
        val digits = sender.filter { it.isDigit() || it == '+' }
        // Senders with fewer than seven digits, such as "12345", skip the lookup.
        if (digits.count { it.isDigit() } < 7) return false
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(digits))
        // A null cursor counts as no match.
        return context.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup._ID), null, null, null)
            ?.use { it.count > 0 } ?: false
    }
}
