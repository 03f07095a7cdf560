/*
 * Renders a full-screen warning for a flagged message, and picks one of two palettes from the
 * verdict: SCAM gets ScamPalette, and every other verdict gets SuspiciousPalette. WarningScreen
 * reads WarningData once and passes the chosen palette to each private section, so every section
 * takes its colours from the same object. The headline, impersonation, next-step and sender
 * sections sit in a weighted, scrollable column. ActionButtons sits below that column, outside the
 * scroll, so the buttons stay at the bottom. Taps are not handled here; they are forwarded through
 * onCallGuardian and onDismiss.
 */
package ai.decoy.app.warn

import ai.decoy.app.data.Verdict
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each ink colour is paired with the surface it is drawn on: ink and inkSoft on the top/bottom
 * gradient, signInk on sign, and cardInk on card.
 */
private val ScamPalette = WarningPalette(
    top = Color(0xFF8A1C16), bottom = Color(0xFF4E0D0A),
    ink = Color(0xFFFFF4E6), inkSoft = Color(0xCCFFF4E6),
    sign = Color(0xFFFFF4E6), signInk = Color(0xFF2A0B08),
    card = Color(0xFFFFF4E6), cardInk = Color(0xFF8A1C16),
)

/**
 * WarningScreen uses this palette for every verdict that is not SCAM, so it must keep the same
 * ink-on-surface pairings as ScamPalette.
 */
private val SuspiciousPalette = WarningPalette(
    top = Color(0xFFF6C453), bottom = Color(0xFFE59A1C),
    ink = Color(0xFF241602), inkSoft = Color(0xCC241602),
    sign = Color(0xFF241602), signInk = Color(0xFFFFF1D0),
    card = Color(0xFF241602), cardInk = Color(0xFFF6C453),
)

@Composable
fun WarningScreen(
    data: WarningData,
    parentName: String,
    guardianName: String,
    hasGuardianPhone: Boolean,
    onCallGuardian: () -> Unit,
    onDismiss: () -> Unit,
) {
    val p = if (data.verdict == Verdict.SCAM) ScamPalette else SuspiciousPalette
    // The background is applied before safeDrawingPadding, so the gradient extends under the
    // system bars while the content is inset from them. Reversing that order would leave bare
    // strips at the screen edges.
    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(p.top, p.bottom)))
            .safeDrawingPadding()
            .padding(horizontal = 24.dp),
    ) {
        // weight(1f) gives this column only the height left after ActionButtons is measured.
        // verticalScroll lets long content scroll here instead of pushing the buttons off screen.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Spacer(Modifier.height(12.dp))

            // A test-bench message shows only TestBenchTag. PracticeBanner appears only for
            // simulated messages that are not test-bench ones, so the two labels never appear
            // together.
            if (data.testbench) TestBenchTag(p)
            WatermarkRow(parentName, p)
            if (data.simulated && !data.testbench) PracticeBanner(p)

            Row(verticalAlignment = Alignment.CenterVertically) {
                StopSign(isScam = data.verdict == Verdict.SCAM, p)
                Spacer(Modifier.width(18.dp))
                Column {
                    // lineHeight equals fontSize, both 64 sp, so the one-word headline adds no
                    // extra leading beside the sign.
                    Text(
                        text = if (data.verdict == Verdict.SCAM) "STOP." else "WAIT.",
                        color = p.ink,
                        fontSize = 64.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = FontFamily.Serif,
                        lineHeight = 64.sp,
                    )
                    Text(
                        text = if (data.verdict == Verdict.SCAM) "This message is a scam."
                               else "This message looks like a scam.",
                        color = p.ink,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 30.sp,
                    )
                }
            }

            // The section appears whenever impersonated is non-null, so even an empty string
            // produces the heading and the sentence.
            data.impersonated?.let { name -> Impersonation(name, p) }
            // A null nextStepWarning falls back to the generic text inside NextStepCard.
            NextStepCard(data.nextStepWarning, p)
            SenderBlock(data, p)

            Text(
                "You did nothing wrong. Don't reply, don't tap the link, don't call them back.",
                color = p.ink,
                fontSize = 21.sp,
                lineHeight = 28.sp,
            )
            Spacer(Modifier.height(4.dp))
        }

        // This call is placed outside the scrolling column, which keeps the call and dismiss
        // buttons visible however long the message content is.
        ActionButtons(guardianName, hasGuardianPhone, p, onCallGuardian, onDismiss)
    }
}

@Composable
private fun WatermarkRow(parentName: String, p: WarningPalette) {
    // ifBlank means an empty or whitespace-only parentName reads "WATCHING OUT FOR YOU".
    // Uppercasing is applied after the fallback, so the fallback is capitalised too.
    Text(
        "DECOY  ·  WATCHING OUT FOR ${parentName.ifBlank { "you" }.uppercase()}",
        color = p.inkSoft,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 2.sp,
    )
}

@Composable
private fun PracticeBanner(p: WarningPalette) {
    Text(
        "PRACTICE  ·  This is a demo message, not a real scam.",
        modifier = Modifier
            .fillMaxWidth()
            .background(p.sign, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        color = p.signInk,
        fontSize = 16.sp,
        fontWeight = FontWeight.Black,
        letterSpacing = 1.sp,
    )
}

/** Marks a screen shown for a test-bench message with a simulated sender. */
@Composable
private fun TestBenchTag(p: WarningPalette) {
    Text(
        "TEST BENCH  ·  simulated sender",
        modifier = Modifier
            .background(p.ink.copy(alpha = 0.12f), RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = p.inkSoft,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.5.sp,
    )
}

@Composable
private fun StopSign(isScam: Boolean, p: WarningPalette) {
    // The scale runs from 1 to 1.06 over 1400 ms, then reverses, so one full breath takes 2800 ms.
    val breathe by rememberInfiniteTransition(label = "breathe").animateFloat(
        initialValue = 1f, targetValue = 1.06f,
        animationSpec = infiniteRepeatable(
            animation = tween(1400, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "scale",
    )
    // The animation changes the box's actual size, from 84 dp up to 84 × 1.06 = 89.04 dp. Because
    // of this, the headline column beside it shifts by about 5 dp each cycle, rather than the sign
    // only being drawn larger.
    Box(
        modifier = Modifier
            .size((84 * breathe).dp)
            .background(p.sign, OctagonShape),
        contentAlignment = Alignment.Center,
    ) {
        // A SCAM verdict shows a hand glyph; any other verdict shows an exclamation mark.
        Text(if (isScam) "✋" else "!", color = p.signInk, fontSize = 40.sp, fontWeight = FontWeight.Black)
    }
}

@Composable
private fun Impersonation(who: String, p: WarningPalette) {
    Column {
        Text(
            "PRETENDING TO BE",
            color = p.inkSoft,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.5.sp,
        )
        Text(who, color = p.ink, fontSize = 38.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 42.sp)
        // The same string fills both the large name line and this sentence, so a long name wraps
        // in both places.
        Text(
            "The real $who will never message you like this.",
            color = p.ink,
            fontSize = 19.sp,
            lineHeight = 25.sp,
        )
    }
}

@Composable
private fun NextStepCard(nextStep: String?, p: WarningPalette) {
    // The elvis operator only replaces null; an empty string renders an empty card body under the
    // heading.
    val text = nextStep ?: "They will try to rush you into paying, logging in, or giving a code. Don't."
    Column(
        Modifier
            .fillMaxWidth()
            .background(p.card, RoundedCornerShape(22.dp))
            .padding(22.dp),
    ) {
        Text(
            "WHAT THEY'LL TRY NEXT",
            color = p.cardInk.copy(alpha = 0.7f),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.5.sp,
        )
        Spacer(Modifier.height(8.dp))
        Text(text, color = p.cardInk, fontSize = 27.sp, fontWeight = FontWeight.Bold, lineHeight = 34.sp)
    }
}

@Composable
private fun SenderBlock(data: WarningData, p: WarningPalette) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(p.ink.copy(alpha = 0.10f), RoundedCornerShape(18.dp))
            .padding(18.dp),
    ) {
        Text("From ${data.sender}", color = p.ink, fontSize = 21.sp, fontWeight = FontWeight.Bold)
        Text("on ${channelLabel(data.channel)}", color = p.inkSoft, fontSize = 17.sp)
        // isNotBlank skips both the quote and its spacer for text that is empty or only
        // whitespace. This avoids drawing a pair of empty quote marks.
        if (data.text.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            // Message text is shown as a plain quote clamped to four lines.
            Text(
                "“${data.text}”",
                color = p.inkSoft,
                fontSize = 17.sp,
                fontStyle = FontStyle.Italic,
                lineHeight = 23.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 4,
            )
        }
        // This note appears only when data.offline is true. It sits under the channel line, or
        // under the quote if the quote is shown.
        if (data.offline) {
            Spacer(Modifier.height(8.dp))
            Text(
                "Checked on this phone — Decoy's server was unreachable.",
                color = p.inkSoft,
                fontSize = 14.sp,
            )
        }
    }
}

@Composable
private fun ActionButtons(
    guardianName: String,
    hasGuardianPhone: Boolean,
    p: WarningPalette,
    onCallGuardian: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        Modifier.padding(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Without a guardian phone the call button is not composed at all, so the dismiss button
        // becomes the only action.
        if (hasGuardianPhone) {
            Button(
                onClick = onCallGuardian,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(84.dp),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = p.card,
                    contentColor = p.cardInk,
                ),
            ) {
                // The icon has no content description because the text next to it already names
                // the action for accessibility services.
                Icon(Icons.Filled.Call, contentDescription = null, modifier = Modifier.size(32.dp))
                Spacer(Modifier.width(14.dp))
                Text("Call $guardianName", fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
        // The dismiss button is always present, so the screen can be left whether or not a
        // guardian can be called.
        OutlinedButton(
            onClick = onDismiss,
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp),
            shape = RoundedCornerShape(24.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = p.ink),
            border = BorderStroke(2.dp, p.ink.copy(alpha = 0.6f)),
        ) {
            Text("This was actually fine", fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
