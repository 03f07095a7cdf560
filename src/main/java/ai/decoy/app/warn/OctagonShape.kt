package ai.decoy.app.warn

import androidx.compose.foundation.shape.GenericShape
import androidx.compose.ui.graphics.Shape
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * The stop sign: a regular octagon with flat top, bottom and sides, so its flat edges touch the
 * edges of a square box.
 */
val OctagonShape: Shape = GenericShape { size, _ ->
    // The corner radius that puts each flat edge on the box edge: half the side over cos(22.5°).
    val r = minOf(size.width, size.height) / 2 / cos(PI / 8).toFloat()
    for (i in 0 until 8) {
        val a = PI / 8 + i * PI / 4
        val x = size.width / 2 + r * cos(a).toFloat()
        val y = size.height / 2 + r * sin(a).toFloat()
        if (i == 0) moveTo(x, y) else lineTo(x, y)
    }
    close()
}
