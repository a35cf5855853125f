/*
 * Defines the dark color scheme and shapes that a Material3 theme can take. It uses a yellow
 * accent with black content on it, three gray background levels, translucent whites for text and
 * outlines, and square corners everywhere.
 */
package sk.galderen.pos.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Box66 design system — čierno-žltá téma.

val box66Yellow = Color(0xFFFBC02D)          // accent: primary a primaryContainer
/**
 * The grays step lighter from Zinc800 to Zinc600, so secondary surfaces stand out from surfaces
 * and surfaces stand out from the background.
 */
private val Zinc800 = Color(0xFF27272A)      // pozadie aplikácie
private val Zinc700 = Color(0xFF3F3F46)      // plochy
private val Zinc600 = Color(0xFF52525B)      // sekundárne plochy

// Biele odtiene s priehľadnosťou pre obrysy a text
val box66WhiteSubtle = Color.White.copy(alpha = 0.08f)  // tenké obrysy
/**
 * These whites are alpha-blended, so their final shade depends on the gray they are drawn over.
 */
val box66WhiteInset = Color.White.copy(alpha = 0.04f)
val box66WhiteActive = Color.White.copy(alpha = 0.18f)
val box66WhiteTextDim = Color.White.copy(alpha = 0.55f) // sekundárny text
val box66WhiteText = Color.White.copy(alpha = 0.92f)     // primárny text

/**
 * primary and primaryContainer are the same yellow, so filled and tonal components look alike.
 * errorContainer is a neutral gray with a light red text color instead of a red tint.
 */
val Box66ColorScheme = darkColorScheme(
    primary = box66Yellow,
    onPrimary = Color.Black,
    primaryContainer = box66Yellow,
    onPrimaryContainer = Color.Black,

    secondary = Zinc600,
    onSecondary = box66WhiteText,

    background = Zinc800,
    onBackground = box66WhiteText,

    surface = Zinc700,
    onSurface = box66WhiteText,
    surfaceVariant = Zinc600,
    onSurfaceVariant = box66WhiteTextDim,

    error = Color(0xFFEF4444),
    onError = Color.White,
    errorContainer = Zinc600,
    onErrorContainer = Color(0xFFFCA5A5),
    outline = box66WhiteTextDim,
    outlineVariant = box66WhiteSubtle
)

// Žiadne zaoblené rohy.
private val Box66Corner = RoundedCornerShape(0.dp)
/**
 * All five size slots share one zero-radius shape, so every component that takes its shape from
 * this set gets square corners.
 */
val Box66Shapes = Shapes(
    extraSmall = Box66Corner,
    small = Box66Corner,
    medium = Box66Corner,
    large = Box66Corner,
    extraLarge = Box66Corner,
)
