/*
 * Shared Compose building blocks for the app's screens: a top bar, form fields, buttons, panels,
 * notes, pickers and a pair of helpers for loading data. Colors come from the palette C, so every
 * screen gets the same look. rememberLoad runs a suspend loader tied to keys and returns a Load
 * state together with a retry function. LoadBox turns that state into a spinner, an ErrorBox whose
 * retry button calls that function, or the caller's content. Dropdown and ChipsRow take (value,
 * label) pairs and only report the chosen value, so the selection state stays with the caller.
 */
package com.brilezo.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.tr
import kotlinx.coroutines.CancellationException

/** Barra in alto: titolo, freccia indietro (solo con onBack) e azioni a destra. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopBar(title: String, onBack: (() -> Unit)? = null, actions: @Composable RowScope.() -> Unit = noActions) {
    // The title is cut to one line with an ellipsis. The back arrow appears only when onBack is
    // given. By default every bar shares the empty noActions lambda.
    TopAppBar(
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleLarge) },
        navigationIcon = { if (onBack != null) IconButton(onClick = onBack, content = backArrowIcon) },
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = C.bg, titleContentColor = C.text,
            navigationIconContentColor = C.text, actionIconContentColor = C.cyan,
        ),
    )
}

/**
 * Field and Dropdown both use these colors, so a read-only dropdown looks like an editable field.
 */
@Composable
private fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = C.cyan, unfocusedBorderColor = C.line2,
    focusedLabelColor = C.cyan, unfocusedLabelColor = C.muted, cursorColor = C.cyan,
    focusedContainerColor = C.panel, unfocusedContainerColor = C.panel,
    focusedTextColor = C.text, unfocusedTextColor = C.text,
)

/** Campo di testo del modulo. lines > 0 fissa l'altezza minima in righe. */
@Composable
fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    password: Boolean = false,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    lines: Int = 0,
    placeholder: String? = null,
) {
    // A positive lines overrides minLines. For example, lines = 4 with minLines = 1 gives a
    // minimum of 4.
    val min = if (lines > 0) lines else minLines
    // maxLines is raised to at least the minimum, because OutlinedTextField rejects minLines above
    // maxLines. For example, maxLines = 2 with lines = 5 becomes 5. A password field always gets
    // the password keyboard, whatever keyboardType says.
    OutlinedTextField(
        value, onValueChange, modifier.fillMaxWidth().padding(bottom = 10.dp),
        label = { Text(label) },
        placeholder = placeholder?.let { hint -> { Text(hint, color = C.muted, fontSize = 13.sp) } },
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else keyboardType),
        singleLine = singleLine, minLines = min, maxLines = maxOf(maxLines, min),
        shape = RoundedCornerShape(12.dp), colors = fieldColors(),
    )
}

/** Bottone principale, sfondo sfumato C.grad; con loading mostra una rotella e non risponde. */
@Composable
fun GradientButton(
    text: String,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    onClick: () -> Unit,
) {
    // loading disables the button even when enabled is true. Any inactive state dims the gradient
    // to 45% alpha and turns off clicks.
    val active = enabled && !loading
    Box(
        modifier.heightIn(min = 50.dp).clip(RoundedCornerShape(14.dp))
            .background(C.grad, alpha = if (active) 1f else .45f)
            .clickable(enabled = active, role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner takes the place of the label, and the 50dp minimum height keeps the button
        // from jumping in size.
        if (loading) CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
        else Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description, so the text alone names the button.
            icon?.let { Icon(it, null, Modifier.size(18.dp), tint = Color.White); Spacer(Modifier.width(8.dp)) }
            Text(text, color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        }
    }
}

/** Bottone secondario a contorno, nel colore dato. */
@Composable
fun OutlineButton(
    text: String,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
    color: Color = C.cyan,
    onClick: () -> Unit,
) {
    // The border uses the given color at 60% alpha, and the text and icon use it at full strength.
    OutlinedButton(
        onClick, modifier.heightIn(min = 46.dp), shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, color.copy(alpha = .6f)),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = color),
    ) {
        icon?.let { Icon(it, null, Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)) }
        Text(text, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
    }
}

/** Pannello scuro arrotondato; brush sostituisce lo sfondo, onClick lo rende toccabile. */
@Composable
fun Panel(
    modifier: Modifier = Modifier,
    brush: Brush? = null,
    border: Color = C.line,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The same shape is used for clip and border, so the border follows the rounded corners.
    val shape = RoundedCornerShape(16.dp)
    // clickable is added only when onClick is given, so a plain panel shows no ripple. It sits
    // before padding, so the whole panel, padding included, responds to taps.
    Column(
        modifier.fillMaxWidth().clip(shape).background(brush ?: SolidColor(C.panel))
            .border(1.dp, border, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(14.dp),
        content = content,
    )
}

/** Nota evidenziata con icona (informazioni, errori, avvisi). */
@Composable
fun InfoNote(text: String, color: Color = C.cyan, icon: ImageVector = Icons.Filled.Info) {
    // The background is the accent color at 10% alpha and the border the same color at 35%, so one
    // color parameter styles the whole note.
    val shape = RoundedCornerShape(12.dp)
    Row(
        Modifier.fillMaxWidth().padding(bottom = 10.dp).clip(shape).background(color.copy(alpha = .10f))
            .border(1.dp, color.copy(alpha = .35f), shape).padding(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The row aligns to Top, so on a note of several lines the icon stays beside the first
        // line.
        Icon(icon, null, Modifier.size(18.dp), tint = color)
        Spacer(Modifier.width(10.dp))
        Text(text, color = C.text, fontSize = 13.sp, lineHeight = 18.sp)
    }
}

/** Casella di spunta con testo; tutta la riga è toccabile. */
@Composable
fun CheckRow(checked: Boolean, onCheckedChange: (Boolean) -> Unit, text: String) {
    // toggleable on the row makes the whole row one checkbox target. A tap calls onCheckedChange
    // with the inverse of checked.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Checkbox, onValueChange = onCheckedChange)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onCheckedChange leaves the Checkbox as a pure display, so taps and accessibility
        // go through the row only.
        Checkbox(checked, null, colors = CheckboxDefaults.colors(checkedColor = C.cyan, uncheckedColor = C.muted, checkmarkColor = C.bg))
        Spacer(Modifier.width(10.dp))
        Text(text, fontSize = 13.sp, color = C.text)
    }
}

/** Titolo di sezione, con icona e un'azione testuale facoltative. */
@Composable
fun SectionTitle(text: String, icon: ImageVector? = null, action: String? = null, onAction: (() -> Unit)? = null) {
    // The title takes weight 1f, which pushes the optional action to the end of the row.
    Row(Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        icon?.let { Icon(it, null, Modifier.size(20.dp), tint = C.cyan); Spacer(Modifier.width(8.dp)) }
        Text(text, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // The action button appears only when both the label and the handler are given.
        if (action != null && onAction != null) TextButton(onClick = onAction) { Text(action, color = C.cyan, fontSize = 13.sp) }
    }
}

/** Menu a tendina: options sono coppie (valore, etichetta); il campo mostra l'etichetta del valore scelto. */
@Composable
fun Dropdown(label: String, options: List<Pair<String, String>>, selectedValue: String, onSelected: (String) -> Unit) {
    // The open flag is local to this composable. The chosen value itself belongs to the caller.
    var open by remember { mutableStateOf(false) }
    // With options [("it", "Italiano")], a selected value of "it" shows "Italiano". A value
    // missing from the options, such as "fr", shows as the raw "fr".
    val shown = options.firstOrNull { it.first == selectedValue }?.second ?: selectedValue
    Box(Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
        // The field is read-only, so its change callback is a no-op.
        OutlinedTextField(
            shown, {}, Modifier.fillMaxWidth(), readOnly = true, singleLine = true,
            label = { Text(label) },
            trailingIcon = { Icon(Icons.Filled.ArrowDropDown, null) },
            shape = RoundedCornerShape(12.dp), colors = fieldColors(),
        )
        // The read-only field would swallow taps, so a transparent layer on top opens the menu.
        Box(Modifier.matchParentSize().clickable(role = Role.DropdownList) { open = true })
        // Dismissing the menu only closes it. Picking an item closes the menu first and then
        // reports the value.
        DropdownMenu(open, { open = false }) {
            options.forEach { (value, text) ->
                DropdownMenuItem(text = { Text(text, color = if (value == selectedValue) C.cyan else C.text) },
                    onClick = { open = false; onSelected(value) })
            }
        }
    }
}

/** Riga di filtri a pillola, scorrevole in orizzontale; options sono coppie (chiave, etichetta). */
@Composable
fun ChipsRow(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    // Chips that do not fit scroll sideways instead of wrapping, with 8dp between them.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (key, text) ->
            val on = key == selected
            // A 50% corner radius turns each chip into a pill, whatever its width.
            val shape = RoundedCornerShape(50)
            // The selected chip, found by key, gets the gradient, a transparent border and white
            // text. The others get the panel background, a line border and muted text.
            Text(
                text,
                Modifier.clip(shape).background(if (on) C.grad else SolidColor(C.panel))
                    .border(1.dp, if (on) Color.Transparent else C.line, shape)
                    .clickable(role = Role.Tab) { onSelect(key) }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = if (on) Color.White else C.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Esegue block all'avvio e a ogni cambio di keys; la funzione restituita lo riesegue.
 * Durante ogni caricamento lo stato torna Loading.
 */
@Composable
fun <T> rememberLoad(vararg keys: Any?, block: suspend () -> Result<T>): Pair<Load<T>, () -> Unit> {
    // The state is remembered per keys, so a change of keys starts from a fresh Loading state
    // instead of showing the old data.
    var state by remember(*keys) { mutableStateOf<Load<T>>(Load.Loading) }
    // tick is not tied to keys. Increasing it is the only way to rerun the loader with the same
    // keys.
    var tick by remember { mutableIntStateOf(0) }
    // The effect always calls the latest block without restarting when the caller passes a new
    // lambda on recomposition.
    val current by rememberUpdatedState(block)
    // A change of keys or tick cancels the running load and starts a new one.
    LaunchedEffect(*keys, tick) {
        // Resetting to Loading here makes a retry show the spinner again, not the old error.
        state = Load.Loading
        // A throwing block (e.g. a required JSON key missing) shows as an error, like a failed call.
        val result = try { current() } catch (e: CancellationException) { throw e } catch (e: Exception) { Result.failure(e) }
        // A failure with no message gets the generic localized text.
        state = result.fold({ Load.Ready(it) }, { Load.Error(it.message ?: tr("Something went wrong.", "Qualcosa è andato storto.")) })
    }
    // The returned function only bumps tick, and the effect above then reloads.
    return state to { tick++ }
}

/** Rotella per Loading, messaggio e "Riprova" per Error, il contenuto per Ready. */
@Composable
fun <T> LoadBox(state: Load<T>, onRetry: () -> Unit, content: @Composable (T) -> Unit) {
    // The when covers Loading, Error and Ready. Ready content is placed in a Column.
    when (state) {
        is Load.Loading -> Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = C.cyan)
        }
        is Load.Error -> ErrorBox(state.message, onRetry)
        is Load.Ready -> Column { content(state.data) }
    }
}

/** Errore con bottone per riprovare. */
@Composable
fun ErrorBox(message: String, onRetry: () -> Unit) {
    // The error view is centered and padded, so it fills the space the content would take.
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Filled.ErrorOutline, null, Modifier.size(40.dp), tint = C.red)
        Spacer(Modifier.height(8.dp))
        Text(message, color = C.muted, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        // The button calls onRetry, which for rememberLoad is its returned reload function.
        OutlineButton(tr("Retry", "Riprova"), Icons.Filled.Refresh, onClick = onRetry)
    }
}

/** Stato vuoto: icona grande e testo centrato. */
@Composable
fun EmptyBox(icon: ImageVector, text: String) {
    // Like ErrorBox, the empty state is centered and fills the width. It has no action.
    Column(Modifier.fillMaxWidth().padding(vertical = 28.dp, horizontal = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, null, Modifier.size(44.dp), tint = C.muted)
        Spacer(Modifier.height(10.dp))
        Text(text, color = C.muted, textAlign = TextAlign.Center, fontSize = 14.sp)
    }
}
