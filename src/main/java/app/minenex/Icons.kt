/*
 * Draws the app's single-tone icons on a Compose Canvas, with every coordinate given as a fraction
 * of the canvas so one shape fits any size. MinenexIcon picks a drawing for each IconKind and builds
 * it from the private helpers: offsetAt turns fractions into pixels, and drawSegment and
 * drawPolygon draw lines and paths on top of it. All strokes share one Stroke whose width grows
 * with the icon. SeekIcon puts a MinenexIcon arrow and a text label in the same Box, so the label
 * sits on top of the arrow.
 */
package app.minenex

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Vector icon identifiers used by [MinenexIcon].
 *
 * Each value corresponds to a drawing rendered at runtime via `DrawScope` primitives
 * (lines, paths, rounded rects, arcs, circles) scaled to the target icon size.
 */
enum class IconKind { Home, Compass, Tv, Film, Bookmark, Search, Play, Pause, Plus, Check, Back, ChevronRight, ChevronDown, Close, Replay, Forward, Server, Clock, Info, User }

/** Relative offset within an icon canvas, expressed as a fraction of the width/height. */
private fun offsetAt(w: Float, h: Float, x: Float, y: Float) = Offset(w * x, h * y)

/** Stroked line segment; both endpoints are fractions of the icon canvas. */
private fun DrawScope.drawSegment(
    tint: Color, stroke: Stroke, w: Float, h: Float, x1: Float, y1: Float, x2: Float, y2: Float,
) = drawLine(tint, offsetAt(w, h, x1, y1), offsetAt(w, h, x2, y2), stroke.width, StrokeCap.Round)

/**
 * Draws a polygon from [points] expressed as relative (x,y) fractions.
 * [closed] connects the last point to the first; [fill] fills instead of stroking.
 */
private fun DrawScope.drawPolygon(
    tint: Color,
    stroke: Stroke,
    w: Float,
    h: Float,
    points: Array<Pair<Float, Float>>,
    closed: Boolean = false,
    fill: Boolean = false,
) {
    // A fresh Path per call, so nothing carries over between icons; an empty points array adds no
    // segments and draws nothing.
    val path = Path()
    points.forEachIndexed { index, point ->
        val x = w * point.first
        val y = h * point.second
        // Only the first point starts the path; each later point joins the previous one, so the
        // order of the pairs is the order of the outline.
        if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    // Closing only changes stroked outlines; a fill encloses the area anyway, so open fills still
    // come out solid.
    if (closed) path.close()
    if (fill) drawPath(path, tint) else drawPath(path, tint, style = stroke)
}

/**
 * A flat, single-tone vector drawing.
 *
 * Every icon is expressed as a combination of DrawScope primitives (stroked rings,
 * dots, rounded rectangles, polylines, arcs) so it renders crisp at any size.
 * [tint] colors the strokes and fills.
 */
@Composable
fun MinenexIcon(kind: IconKind, tint: Color, size: Dp = 20.dp) {
    // Modifier.size gives a square canvas, so w equals h, and radii can be scaled by w alone.
    Canvas(modifier = Modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        // Stroke width is 8% of the width, for example 1.6 px on a 20 px canvas, so line weight
        // keeps pace with icon size.
        val stroke = Stroke(width = w * 0.08f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        when (kind) {
            IconKind.Home -> {
                drawPolygon(tint, stroke, w, h,
                    arrayOf(0.15f to 0.46f, 0.5f to 0.16f, 0.85f to 0.46f, 0.85f to 0.86f, 0.15f to 0.86f), closed = true)
                // A short vertical door line from the base at 0.86 up to 0.66.
                drawSegment(tint, stroke, w, h, 0.5f, 0.86f, 0.5f, 0.66f)
            }

            IconKind.Compass -> {
                drawCircle(tint, radius = w * 0.38f, center = offsetAt(w, h, 0.5f, 0.5f), style = stroke)
                // A filled rhombus mirrored through the centre: (0.64,0.36) and (0.36,0.64) are
                // the same distance from (0.5,0.5).
                drawPolygon(tint, stroke, w, h,
                    arrayOf(0.64f to 0.36f, 0.56f to 0.56f, 0.36f to 0.64f, 0.44f to 0.44f), closed = true, fill = true)
            }

            IconKind.Tv -> {
                drawRoundRect(
                    tint,
                    topLeft = offsetAt(w, h, 0.1f, 0.2f),
                    size = Size(w * 0.8f, h * 0.52f),
                    cornerRadius = CornerRadius(w * 0.08f),
                    style = stroke
                )
                // The stand line at 0.86 sits below the screen, whose bottom edge is at 0.2 + 0.52
                // = 0.72.
                drawSegment(tint, stroke, w, h, 0.34f, 0.86f, 0.66f, 0.86f)
            }

            IconKind.Film -> {
                drawCircle(tint, radius = w * 0.38f, center = offsetAt(w, h, 0.5f, 0.5f), style = stroke)
                // Four dots 0.2 from the centre, well inside the ring of radius 0.38.
                for ((cx, cy) in listOf(0.5f to 0.3f, 0.7f to 0.5f, 0.5f to 0.7f, 0.3f to 0.5f)) {
                    drawCircle(tint, radius = w * 0.065f, center = offsetAt(w, h, cx, cy))
                }
            }

            // The fourth point at 0.68 cuts the notch into the bottom edge between the two lower
            // corners.
            IconKind.Bookmark -> drawPolygon(tint, stroke, w, h,
                arrayOf(0.26f to 0.14f, 0.74f to 0.14f, 0.74f to 0.86f, 0.5f to 0.68f, 0.26f to 0.86f), closed = true)

            IconKind.Search -> {
                drawCircle(tint, radius = w * 0.27f, center = offsetAt(w, h, 0.43f, 0.43f), style = stroke)
                // The handle starts at (0.63,0.63), about 0.283 from the lens centre, just outside
                // the 0.27 radius, so it touches the ring without crossing it.
                drawSegment(tint, stroke, w, h, 0.63f, 0.63f, 0.85f, 0.85f)
            }

            // A filled triangle pointing right, with its tip at mid-height.
            IconKind.Play -> drawPolygon(tint, stroke, w, h, arrayOf(0.28f to 0.16f, 0.84f to 0.5f, 0.28f to 0.84f), closed = true, fill = true)
            // The two filled bars span 0.26–0.41 and 0.59–0.74, which leaves a 0.26 margin on each
            // side and keeps the pair centred.
            IconKind.Pause -> {
                drawRoundRect(
                    tint,
                    topLeft = offsetAt(w, h, 0.26f, 0.18f),
                    size = Size(w * 0.15f, h * 0.64f),
                    cornerRadius = CornerRadius(w * 0.03f)
                )
                drawRoundRect(
                    tint,
                    topLeft = offsetAt(w, h, 0.59f, 0.18f),
                    size = Size(w * 0.15f, h * 0.64f),
                    cornerRadius = CornerRadius(w * 0.03f)
                )
            }

            IconKind.Plus -> {
                drawSegment(tint, stroke, w, h, 0.5f, 0.2f, 0.5f, 0.8f)
                drawSegment(tint, stroke, w, h, 0.2f, 0.5f, 0.8f, 0.5f)
            }

            // An open two-segment polyline; the round join set on the shared stroke softens the
            // corner at (0.42,0.76).
            IconKind.Check -> drawPolygon(tint, stroke, w, h,
                arrayOf(0.2f to 0.54f, 0.42f to 0.76f, 0.82f to 0.26f))

            IconKind.Back -> {
                // The shaft ends at 0.22, just short of the head's tip at 0.2.
                drawSegment(tint, stroke, w, h, 0.8f, 0.5f, 0.22f, 0.5f)
                drawPolygon(tint, stroke, w, h,
                    arrayOf(0.46f to 0.24f, 0.2f to 0.5f, 0.46f to 0.76f))
            }

            // The open chevrons rely on the round caps and joins of the shared stroke.
            IconKind.ChevronRight -> drawPolygon(tint, stroke, w, h,
                arrayOf(0.38f to 0.22f, 0.66f to 0.5f, 0.38f to 0.78f))

            IconKind.ChevronDown -> drawPolygon(tint, stroke, w, h,
                arrayOf(0.24f to 0.38f, 0.5f to 0.64f, 0.76f to 0.38f))

            IconKind.Close -> {
                drawSegment(tint, stroke, w, h, 0.24f, 0.24f, 0.76f, 0.76f)
                drawSegment(tint, stroke, w, h, 0.76f, 0.24f, 0.24f, 0.76f)
            }

            // Both seek icons share one ring with a 60° gap and differ only in direction.
            IconKind.Replay, IconKind.Forward -> {
                val forward = kind == IconKind.Forward
                // Compose angles run clockwise from 3 o'clock. Replay starts at -110° and sweeps
                // +300° to 190°. Forward starts at -70° and sweeps -300° to -10°, which mirrors
                // the gap left to right.
                val sweepDir = if (forward) -300f else 300f
                val startAngle = if (forward) -70f else -110f
                drawArc(
                    tint,
                    startAngle = startAngle,
                    sweepAngle = sweepDir,
                    useCenter = false,
                    topLeft = offsetAt(w, h, 0.12f, 0.12f),
                    size = Size(w * 0.76f, h * 0.76f),
                    style = stroke
                )
                // Mirror the arrow head horizontally for the forward variant.
                val arrowX = { x: Float -> if (forward) 1f - x else x }
                // For Forward, arrowX maps 0.26 to 0.74 and 0.42 to 0.58, which puts the filled
                // arrowhead at the mirrored spot near the top of the ring.
                drawPolygon(tint, stroke, w, h,
                    arrayOf(arrowX(0.26f) to 0.13f, arrowX(0.42f) to 0.02f, arrowX(0.42f) to 0.24f),
                    closed = true, fill = true)
            }

            IconKind.Server -> {
                // The two rack units span 0.16–0.44 and 0.56–0.84, so their centres fall at 0.30
                // and 0.70.
                drawRoundRect(
                    tint,
                    topLeft = offsetAt(w, h, 0.14f, 0.16f),
                    size = Size(w * 0.72f, h * 0.28f),
                    cornerRadius = CornerRadius(w * 0.06f),
                    style = stroke
                )
                drawRoundRect(
                    tint,
                    topLeft = offsetAt(w, h, 0.14f, 0.56f),
                    size = Size(w * 0.72f, h * 0.28f),
                    cornerRadius = CornerRadius(w * 0.06f),
                    style = stroke
                )
                // The status dots sit at y 0.3 and 0.7, the centres of the two rack units.
                drawCircle(tint, radius = w * 0.045f, center = offsetAt(w, h, 0.3f, 0.3f))
                drawCircle(tint, radius = w * 0.045f, center = offsetAt(w, h, 0.3f, 0.7f))
            }

            IconKind.Clock -> {
                drawCircle(tint, radius = w * 0.38f, center = offsetAt(w, h, 0.5f, 0.5f), style = stroke)
                // One polyline draws both hands: up from the centre to 0.28, and down-right from
                // the centre to (0.66,0.6).
                drawPolygon(tint, stroke, w, h,
                    arrayOf(0.5f to 0.28f, 0.5f to 0.5f, 0.66f to 0.6f))
            }

            IconKind.Info -> {
                drawCircle(tint, radius = w * 0.38f, center = offsetAt(w, h, 0.5f, 0.5f), style = stroke)
                // The stem runs from 0.46 to 0.68, and the dot sits above it at 0.33, leaving a
                // visible gap.
                drawSegment(tint, stroke, w, h, 0.5f, 0.46f, 0.5f, 0.68f)
                drawCircle(tint, radius = w * 0.05f, center = offsetAt(w, h, 0.5f, 0.33f))
            }

            IconKind.User -> {
                // The head ring is stroked; the shoulders arc is drawn underneath it.
                drawCircle(tint, radius = w * 0.17f, center = offsetAt(w, h, 0.5f, 0.36f), style = stroke)
                // The oval's box reaches y = 1.1, beyond the canvas, but the 200°→340° sweep
                // covers only its upper part, whose ends drop to about y 0.76.
                drawArc(
                    tint,
                    startAngle = 200f,
                    sweepAngle = 140f,
                    useCenter = false,
                    topLeft = offsetAt(w, h, 0.18f, 0.6f),
                    size = Size(w * 0.64f, h * 0.5f),
                    style = stroke
                )
            }
        }
    }
}

/**
 * A replay/forward arrow with a "10" glyph overlaid, used on the seek buttons.
 * Stacks a [MinenexIcon] arrow beneath a centered two-digit number.
 */
@Composable
fun SeekIcon(forward: Boolean, tint: Color, size: Dp) {
    Box(modifier = Modifier.size(size), contentAlignment = Alignment.Center) {
        // The arrow is drawn first, so the text drawn after it lands on top.
        MinenexIcon(
            if (forward) {
                IconKind.Forward
            } else {
                IconKind.Replay
            }, tint, size
        )
        // The label scales with the icon, for example a 40.dp icon gives 40 × 0.26 = 10.4.sp, and
        // Box centring puts it inside the ring.
        Text(
            text = "10",
            color = tint,
            fontSize = (size.value * 0.26f).sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
