/*
 * Renders a single-line outlined address field with a URI keyboard and a gold border and label
 * when focused, passing each edit to the caller after trimming.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

// Pole pro ruční zadání adresy (klávesnice pro URI) se zlatým rámečkem; zadaný text se ořízne.
@Composable
internal fun SearchField(value: String, onValueChange: (String) -> Unit, modifier: Modifier) {
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.trim()) },
        modifier = modifier,
        label = { Text("Adresa") },
        placeholder = { Text("http://…") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = ImColors.gold,
            focusedLabelColor = ImColors.goldLight),
    )
}
