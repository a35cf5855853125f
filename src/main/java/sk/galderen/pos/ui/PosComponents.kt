/*
 * Provides the shared Compose widgets for the point-of-sale screen: flat rectangular text fields,
 * chips and buttons in the box66 palette, a row of square tiles for choosing order type and
 * payment method, two drop-down style lists (customer lookup results and incoming call history)
 * and a slide-to-confirm button. All but the slide button are stateless. Selection and visibility
 * come in as parameters, and user choices go back out through callbacks, so the caller owns every
 * value shown. The slide button keeps its own drag offset and a triggered latch. After it fires
 * onConfirm, the caller must switch loading on and then off again, or disable it, to make it
 * usable a second time.
 */
package sk.galderen.pos.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlin.math.roundToInt
import sk.galderen.pos.api.CustomerLookupResult
import sk.galderen.pos.api.OrderType
import sk.galderen.pos.api.PaymentMethod
import sk.galderen.pos.model.IncomingCallUi

/**
 * Shared by the text field's minimum height and by every lookup row, so the lists below an input
 * have rows the same height as the input.
 */
private val InputRowHeight = 56.dp
private val CartOptionGap = 8.dp
private val CartOptionLabelSize = 11.sp
private val CartOptionCaptionSize = 9.sp
/**
 * Thumb travel is the track width minus the thumb width minus this padding on both sides. The
 * padding also leaves the thumb 44dp tall inside the 52dp track.
 */
private val SlideToConfirmHeight = 52.dp
private val SlideToConfirmTrackPadding = 4.dp
private val SlideToConfirmThumbWidth = 40.dp
/**
 * End colour of the track. The background is blended from yellow toward this as the thumb moves
 * right.
 */
private val SlideToConfirmYellowDark = Color(0xFF9A7200)
private val SlideToConfirmThumbBackground = Color.Black.copy(alpha = 0.10f)

@Composable
fun OpacityTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    singleLine: Boolean = true,
    maxLines: Int = 1,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: @Composable (() -> Unit)? = null,
) {
    // Material's outlined field is forced to a rectangle with transparent borders in every state,
    // so focus shows only as the container switching from the subtle to the active white tint.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.defaultMinSize(minHeight = InputRowHeight),
        label = label?.let { txt -> { Text(txt) } },
        placeholder = placeholder?.let { { Text(it, color = box66WhiteTextDim.copy(alpha = 0.45f)) } },
        trailingIcon = trailingIcon,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        maxLines = maxLines,
        shape = RectangleShape,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = box66WhiteText,
            unfocusedTextColor = box66WhiteText,
            focusedContainerColor = box66WhiteActive,
            unfocusedContainerColor = box66WhiteSubtle,
            disabledContainerColor = box66WhiteSubtle,
            cursorColor = box66WhiteText,
            focusedBorderColor = Color.Transparent,
            unfocusedBorderColor = Color.Transparent,
            disabledBorderColor = Color.Transparent,
            errorBorderColor = Color.Transparent,
            focusedLabelColor = box66WhiteTextDim,
            unfocusedLabelColor = box66WhiteTextDim.copy(alpha = 0.45f),
        ),
    )
}

@Composable
fun OpacityChip(
    selected: Boolean,
    onClick: () -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 12.sp,
) {
    // Selected state is drawn as a yellow fill with black semibold text, and unselected as a
    // subtle fill with dim normal-weight text.
    Surface(
        onClick = onClick,
        modifier = modifier.defaultMinSize(minHeight = 32.dp),
        shape = RectangleShape,
        color = if (selected) box66Yellow else box66WhiteSubtle,
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            color = if (selected) Color.Black else box66WhiteTextDim,
            fontSize = fontSize,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/**
 * Riadok popisov nad dlaždicami typu odberu a spôsobu platby.
 */
@Composable
fun CartOrderPaymentOptions(
    orderType: OrderType,
    paymentMethod: PaymentMethod,
    onOrderTypeChange: (OrderType) -> Unit,
    onPaymentMethodChange: (PaymentMethod) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caption row and the tile row use the same gap and equal weights, so each caption lines
    // up with a tile column. The caption row has five equal cells.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(CartOptionGap),
            verticalAlignment = Alignment.Top,
        ) {
            // "Odber" sits over the first tile column and "Platba" over the fourth. This matches
            // the tiles only when OrderType has three entries, since two payment tiles follow the
            // order-type tiles.
            Text(
                "Odber",
                modifier = Modifier.weight(1f),
                color = box66WhiteTextDim,
                fontSize = CartOptionLabelSize,
            )
            Spacer(Modifier.weight(1f))
            Spacer(Modifier.weight(1f))
            Text(
                "Platba",
                modifier = Modifier.weight(1f),
                color = box66WhiteTextDim,
                fontSize = CartOptionLabelSize,
            )
            Spacer(Modifier.weight(1f))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(CartOptionGap),
            verticalAlignment = Alignment.Top,
        ) {
            // Tile order follows the declaration order of OrderType, and the tile matching
            // orderType is highlighted.
            OrderType.entries.forEach { type ->
                CartIconOptionTile(
                    selected = orderType == type,
                    onClick = { onOrderTypeChange(type) },
                    icon = orderTypeIcon(type),
                    label = orderTypeLabel(type),
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(1f),
                )
            }
            // Only CASH and CARD get tiles. If paymentMethod holds any other value, no payment
            // tile is highlighted.
            listOf(PaymentMethod.CASH, PaymentMethod.CARD).forEach { method ->
                CartIconOptionTile(
                    selected = paymentMethod == method,
                    onClick = { onPaymentMethodChange(method) },
                    icon = paymentMethodIcon(method),
                    label = paymentMethodLabel(method),
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(1f),
                )
            }
        }
    }
}

@Composable
private fun CartIconOptionTile(
    selected: Boolean,
    onClick: () -> Unit,
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier,
) {
    // One colour drives both the icon tint and the caption, so the selected tile flips both to
    // black on yellow together.
    val contentColor = if (selected) Color.Black else box66WhiteTextDim
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RectangleShape,
        color = if (selected) box66Yellow else box66WhiteSubtle,
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = label,
                    modifier = Modifier.size(22.dp),
                    tint = contentColor,
                )
                // A line height equal to the font size, one line and an ellipsis keep the caption
                // from growing the square tile when a label is long.
                Text(
                    text = label,
                    color = contentColor,
                    fontSize = CartOptionCaptionSize,
                    lineHeight = CartOptionCaptionSize,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
fun CustomerPhoneLookupPanel(
    visible: Boolean,
    loading: Boolean,
    results: List<CustomerLookupResult>,
    onSelect: (CustomerLookupResult) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The panel draws nothing when hidden, or when a search has finished with no hits. An empty
    // result therefore shows no "not found" row.
    if (!visible || (!loading && results.isEmpty())) return
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        // Loading wins over results: while a lookup runs, only the searching row is shown, even if
        // an earlier result list is still passed in.
        if (loading) {
            CustomerPhoneLookupRow(onClick = null) {
                Text("Hľadám…", color = box66WhiteTextDim, fontSize = 14.sp)
            }
        } else {
            results.forEach { customer ->
                CustomerPhoneLookupRow(onClick = { onSelect(customer) }) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(customer.phone, color = box66WhiteText, fontSize = 14.sp)
                        Text(
                            "${customer.loyaltyBalance} b.",
                            color = box66WhiteTextDim,
                            fontSize = 14.sp,
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun IncomingCallHistoryPanel(
    visible: Boolean,
    calls: List<IncomingCallUi>,
    onSelect: (IncomingCallUi) -> Unit,
    modifier: Modifier = Modifier,
) {
    if (!visible) return
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        // Unlike the customer lookup panel, an empty call list still shows a non-clickable
        // placeholder row while the panel is visible.
        if (calls.isEmpty()) {
            CustomerPhoneLookupRow(onClick = null) {
                Text("Žiadne hovory z linky", color = box66WhiteTextDim, fontSize = 14.sp)
            }
        } else {
            calls.forEach { call ->
                CustomerPhoneLookupRow(onClick = { onSelect(call) }) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = call.phone,
                            color = if (call.isActive) Color(0xFF4CAF50) else box66WhiteText,
                            fontSize = 14.sp,
                        )
                        Text(
                            text = formatIncomingCallTime(call.ringingAt),
                            color = if (call.isActive) Color(0xFF4CAF50) else box66WhiteTextDim,
                            fontSize = 14.sp,
                        )
                    }
                }
            }
        }
    }
}

// Časť za 'T' (alebo celý reťazec), skrátená na prvých 5 znakov (HH:mm).
private fun formatIncomingCallTime(ringingAt: String): String {
    // Example: "T09:05:30" gives "09:05". A string with no 'T', such as "14:20:00", gives "14:20",
    // and a short part like "9:5" is returned unchanged.
    val timePart = ringingAt.substringAfter('T', ringingAt)
    if (timePart.length >= 5) return timePart.take(5)
    return timePart
}

@Composable
private fun CustomerPhoneLookupRow(
    onClick: (() -> Unit)?,
    content: @Composable () -> Unit,
) {
    val rowModifier = Modifier
        .fillMaxWidth()
        .defaultMinSize(minHeight = InputRowHeight)
    val rowContent: @Composable () -> Unit = {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            content()
        }
    }
    // Both branches share the same modifier, colour and content, so rows look alike. Only the
    // clickable branch reacts to taps, which is how the placeholder and searching rows stay inert.
    if (onClick != null) {
        Surface(
            onClick = onClick,
            modifier = rowModifier,
            shape = RectangleShape,
            color = box66WhiteInset,
            content = rowContent,
        )
    } else {
        Surface(
            modifier = rowModifier,
            shape = RectangleShape,
            color = box66WhiteInset,
            content = rowContent,
        )
    }
}

@Composable
fun SlideToConfirmButton(
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // Target thumb offset in pixels, written by the gesture handlers. Drawing reads the animated
    // copy below, so snaps back to 0 bounce instead of jumping.
    var dragOffsetPx by remember { mutableFloatStateOf(0f) }
    // Latch set when the drag is accepted. It blocks further drags and a second onConfirm until
    // one of the effects below clears it.
    var hasTriggered by remember { mutableStateOf(false) }

    // Resets on the first composition and whenever enabled turns false. Disabling the button
    // returns the thumb to the start and re-arms it.
    LaunchedEffect(enabled) {
        if (!enabled) {
            dragOffsetPx = 0f
            hasTriggered = false
        }
    }
    // Clears the latch when loading turns false. The expected sequence is: onConfirm, then the
    // caller sets loading true, then false; the thumb then goes back to 0.
    LaunchedEffect(loading) {
        if (!loading) {
            dragOffsetPx = 0f
            hasTriggered = false
        }
    }

    // The drag handler exists only while this is true. Disabled, loading or triggered buttons take
    // no gesture at all.
    val isInteractive = enabled && !loading && !hasTriggered

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(SlideToConfirmHeight)
            .clip(RectangleShape),
        contentAlignment = Alignment.Center,
    ) {
        val density = LocalDensity.current
        val trackPaddingPx = with(density) { SlideToConfirmTrackPadding.toPx() }
        val thumbWidthPx = with(density) { SlideToConfirmThumbWidth.toPx() }
        val trackWidthPx = with(density) { maxWidth.toPx() }
        // Example at density 1 with a 360dp width: 360 − 40 − 2×4 = 312 px of travel. Widths under
        // 48dp give zero travel instead of a negative value.
        val maxDragPx = (trackWidthPx - thumbWidthPx - 2 * trackPaddingPx).coerceAtLeast(0f)
        // With 312 px of travel, the release must be at 287.04 px or beyond to confirm.
        val confirmThresholdPx = maxDragPx * 0.92f

        // A damping ratio of 0.5 lets the thumb overshoot and settle, both on release back to 0
        // and on the snap to the end.
        val animatedOffsetPx by animateFloatAsState(
            targetValue = dragOffsetPx,
            animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
            label = "slideArrowOffset",
        )

        // The zero-travel guard avoids dividing by zero. The clamp keeps spring overshoot from
        // pushing the colour blend past either end.
        val slideFraction = if (maxDragPx > 0f) {
            (animatedOffsetPx / maxDragPx).coerceIn(0f, 1f)
        } else {
            0f
        }

        // Precedence: disabled shows the subtle tint, loading shows plain yellow, and otherwise
        // the colour darkens with progress. For example, a thumb halfway along blends yellow and
        // dark yellow equally.
        val backgroundColor = when {
            !enabled -> box66WhiteSubtle
            loading -> box66Yellow
            else -> lerp(box66Yellow, SlideToConfirmYellowDark, slideFraction)
        }
        val labelColor = Color.Black

        Box(
            modifier = Modifier
                .matchParentSize()
                .background(backgroundColor)
                .then(
                    if (isInteractive) {
                        // Keyed on travel and threshold, so a width change restarts the detector
                        // with fresh limits. Dropping the modifier when not interactive ends any
                        // gesture in progress.
                        Modifier.pointerInput(maxDragPx, confirmThresholdPx) {
                            detectHorizontalDragGestures(
                                onDragEnd = {
                                    if (!hasTriggered && dragOffsetPx >= confirmThresholdPx) {
                                        hasTriggered = true
                                        dragOffsetPx = maxDragPx
                                        onConfirm()
                                    } else if (!hasTriggered) {
                                        dragOffsetPx = 0f
                                    }
                                },
                                onDragCancel = {
                                    if (!hasTriggered) dragOffsetPx = 0f
                                },
                                onHorizontalDrag = { change, dragAmount ->
                                    change.consume()
                                    if (!hasTriggered) {
                                        // Clamping keeps the thumb within the track while the
                                        // finger moves past either end.
                                        dragOffsetPx = (dragOffsetPx + dragAmount).coerceIn(0f, maxDragPx)
                                    }
                                },
                            )
                        }
                    } else {
                        Modifier
                    },
                ),
        ) {
            // While loading, the spinner replaces both the label and the thumb, so there is
            // nothing to drag.
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(28.dp),
                    color = Color.Black,
                    strokeWidth = 3.dp,
                )
            } else {
                Text(
                    text = "Potiahnite pre odoslanie",
                    color = if (enabled) labelColor else box66WhiteTextDim,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.align(Alignment.Center),
                )
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .offset {
                            // At offset 0 the thumb sits one track padding from the left edge. At
                            // maxDragPx it sits the same padding from the right edge, because
                            // padding + travel + thumb = width − padding.
                            IntOffset(
                                (animatedOffsetPx + trackPaddingPx).roundToInt(),
                                0,
                            )
                        }
                        .padding(vertical = SlideToConfirmTrackPadding)
                        .size(
                            width = SlideToConfirmThumbWidth,
                            height = SlideToConfirmHeight - 2 * SlideToConfirmTrackPadding,
                        )
                        .clip(RectangleShape)
                        .background(SlideToConfirmThumbBackground),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = if (enabled) labelColor else box66WhiteTextDim,
                    )
                }
            }
        }
    }
}

@Composable
fun OpacityButton(
    onClick: () -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // With enabled false, the Surface ignores clicks and the label switches to the dim colour. The
    // fill stays the same subtle tint in both states.
    Surface(
        onClick = onClick,
        modifier = modifier.defaultMinSize(minHeight = 44.dp),
        enabled = enabled,
        shape = RectangleShape,
        color = box66WhiteSubtle,
    ) {
        Text(
            label,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            color = if (enabled) box66WhiteText else box66WhiteTextDim,
            fontSize = 14.sp,
        )
    }
}
