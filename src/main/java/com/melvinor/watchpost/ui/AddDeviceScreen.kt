/*
 * Builds the add-device screen in Compose: a black full-screen form whose fields read and write
 * one `AddDeviceModel` kept across recompositions, plus the shared pieces used to lay forms out as
 * titled cards of rows. `AddDeviceScreen` switches between three pages through a local page state:
 * the form, a found-devices list that fills the model and returns, and a batch-add screen. Adding
 * a device and testing the connection both run as coroutines on the screen's own scope. The
 * model's `check` value drives the result rows at the bottom and an automatic scroll down to them.
 * Sections hold cards, and each card stacks `FormRow`-based rows separated by `Divider` lines.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.ChannelInfo
import com.melvinor.watchpost.core.DeviceRegistry
import com.melvinor.watchpost.core.StreamQuality
import com.melvinor.watchpost.core.Vendor
import kotlinx.coroutines.launch

// صفحهٔ افزودنِ دستگاه: فرم با نوار بالا و تستِ اتصال؛ با `page = Batch` مستقیم
// افزودنِ دسته‌ای باز می‌شه و برگشت از اون، کلِ صفحه رو می‌بنده.
@Composable
fun AddDeviceScreen(
    onClose: () -> Unit,
    hooks: DevHooks? = null,
    page: AddPage = AddPage.Form,
) {
    // The store is read for the device count, the batch-add permission and the license, and it is
    // handed to `addAndClose`.
    val store = LocalStore.current
    // اینکه دستگاهِ تازه پیش‌فرض تو «دوربین‌ها» بیاد، به تعدادِ دستگاه‌های فعلی بستگی داره.
    val m = remember { AddDeviceModel().apply { showInLive = DeviceRegistry.newDeviceGoesLive(store.devices.size) } }
    // Coroutines from both "next" and "test connection" run on this scope, which is cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // `checking` is set to true in the click handler before the coroutine starts, so "next" turns
    // off at once and a second tap cannot launch another add. `addAndClose` clears it through
    // `checkingState`.
    val checkingState = remember { mutableStateOf(false) }
    // The delegated `var` and `checkingState` are the same state object, so the click handler's
    // write and the model's later reset through `checkingState` act on one value.
    var checking by checkingState
    // Seeded from `page` once; because `remember` has no key, a later change to the `page`
    // argument does not move the screen to another page.
    val pageState = remember { mutableStateOf(page) }
    // The handler is enabled only on the form page, so this back handling calls `onClose` only
    // there.
    BackHandler(pageState.value == AddPage.Form, onClose)
    // پرکردنِ خودکارِ فرم از قلابِ توسعه: host|port|user|password
    LaunchedEffect(Unit) {
        hooks?.value("CCTV_ADD_FILL")?.split('|')?.let { v ->
            if (v.size >= 4) { m.host = v[0]; m.port = v[1]; m.user = v[2]; m.password = v[3] }
        }
    }
    when (pageState.value) {
        // The second callback copies the picked device and channel into the same remembered model
        // before returning to the form, so already typed fields and the pick meet in one model.
        AddPage.Found -> FoundDevicesScreen(
            { pageState.value = AddPage.Form },
            { found, ch -> m.use(found, ch); pageState.value = AddPage.Form },
        )
        // The back callback tests the `page` parameter rather than `pageState`, because
        // `pageState` is `Batch` whether the screen started there or the user came from the form
        // row.
        AddPage.Batch -> BatchAddScreen(
            { if (page == AddPage.Batch) onClose() else pageState.value = AddPage.Form },
            onClose,
            hooks,
        )
        // The navigation-bar and IME padding keep the bottom of the form above the system bar and
        // the soft keyboard.
        AddPage.Form -> Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .navigationBarsPadding()
                .imePadding(),
        ) {
            TopAppBar(
                title = { addDeviceTitle() },
                navigationIcon = {
                    IconButton(onClick = onClose) { backIcon() }
                },
                actions = {
                    // «بعدی»: وضعیتِ «در حالِ بررسی» روشن می‌شه و افزودن در پس‌زمینه اجرا می‌شه.
                    val enabled = m.canCheck && !checking
                    TextButton(
                        onClick = {
                            checking = true
                            scope.launch { m.addAndClose(store, onClose, checkingState) }
                        },
                        enabled = enabled,
                    ) { nextButtonLabel() }
                },
                colors = barColors(),
            )
            val scroll = rememberScrollState()
            // `check` is the effect key, so the effect restarts on each change (Idle, Running,
            // result); `animateScrollTo(Int.MAX_VALUE)` is clamped to the maximum scroll, which is
            // the bottom, and the Idle state is skipped.
            val check = m.check
            // وقتی تست شروع شد یا نتیجه داد، تا پایینِ فرم اسکرول می‌شه.
            LaunchedEffect(check) { if (m.check != AddDeviceModel.Check.Idle) scroll.animateScrollTo(Int.MAX_VALUE) }
            // Order matters: `widthIn` caps the column at 640dp, `wrapContentWidth` centers it,
            // then the padding is taken inside that width; on a 1000dp window the card column is
            // 608dp wide with 196dp on each side, on a 360dp phone it is 328dp.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scroll)
                    // روی تبلت/دسکتاپ فرم مرکزه، نه چسبیده به لبهٔ چپ — دو طرف هم ۱۶dp پدینگ.
                    .wrapContentWidth(Alignment.CenterHorizontally)
                    .widthIn(max = 640.dp)
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 24.dp),
            ) {
                // ردیفِ «پیدا کردن دستگاه‌ها» و، اگه مجاز باشه، افزودنِ دسته‌ای.
                Section(title = null, footer = null) {
                    // Tapping switches to the found-devices page inside this screen, so the model
                    // and any typed fields are kept.
                    FormRow(modifier = Modifier.clickable { pageState.value = AddPage.Found }) {
                        findDevicesRow()
                    }
                    // افزودنِ دسته‌ای — فقط وقتی store اجازه بده، و از راهِ مجوزِ ابزارها.
                    if (store.canAddSeveral) {
                        Divider()
                        FormRow(modifier = Modifier.clickable {
                            // The page changes only from inside the callback handed to `useTools`,
                            // not directly from the click.
                            store.license.useTools { pageState.value = AddPage.Batch }
                        }) { batchAddRow() }
                    }
                }
                // پروتکل/سازنده؛ پانوشت راهنمای همون انتخابه.
                Section(title = null, footer = m.vendor.hint) {
                    // منوی گروه‌دار: هر گروه با سرتیترِ خودش؛ گروه‌های خالی رد می‌شن.
                    ChoiceRow(
                        label = S.protocol,
                        value = m.vendor.brand,
                    ) { dismiss ->
                        for (g in Vendor.Group.entries) {
                            val items = Vendor.choices(g, m.vendor)
                            if (items.isEmpty()) continue
                            // Only the `Manufacturers` group gets the manufacturers heading; every
                            // other group is labelled as standards.
                            Text(
                                if (g == Vendor.Group.Manufacturers) S.manufacturers else S.standards,
                                modifier = Modifier.padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 2.dp),
                                color = Theme.textSecondary,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            for (vendor in items) {
                                DropdownMenuItem(
                                    text = { Text(vendor.brand) },
                                    onClick = { m.vendor = vendor; dismiss() },
                                    trailingIcon = {
                                        if (vendor == m.vendor) {
                                            // The check mark marks the item equal to the currently
                                            // selected vendor.
                                            Icon(Icons.Filled.Check, contentDescription = null)
                                        }
                                    },
                                )
                            }
                        }
                    }
                }
                Section(title = S.address, footer = null) {
                    // The host text is stored as typed; the URI keyboard only changes the keys
                    // offered.
                    FieldRow(S.host, m.host, { m.host = it }, "192.168.1.9", KeyboardType.Uri)
                    Divider()
                    // Only digits are kept, at most five; pasting "80a80 12" keeps "808012" and
                    // then "80801".
                    FieldRow(S.port, m.port, { m.port = it.filter(Char::isDigit).take(5) }, "", KeyboardType.Number)
                    Divider()
                    // The model's suggested name is shown as the placeholder, so an empty name
                    // field shows the suggestion.
                    FieldRow(S.name, m.name, { m.name = it }, m.suggestedName, KeyboardType.Text, capitalize = true)
                }
                Section(title = S.signIn, footer = null) {
                    // No default user is filled in; "admin" is only the placeholder.
                    FieldRow(S.userName, m.user, { m.user = it }, "admin", KeyboardType.Ascii)
                    Divider()
                    // `secret = true` masks the typed characters with the password transformation.
                    FieldRow(S.password, m.password, { m.password = it }, "", KeyboardType.Password, secret = true)
                }
                // نمایش در «دوربین‌ها» و کیفیتِ استریمِ شبکه؛ انتخابِ استریم فقط وقتی نمایش روشنه فعاله.
                Section(
                    title = S.grid,
                    footer = S.showInCamerasHint,
                ) {
                    FormRow {
                        Text(S.showInCameras, modifier = Modifier.weight(1f), color = Color.White, fontSize = 16.sp)
                        // Turning this switch off also disables the stream choice below, but
                        // `gridQuality` keeps its last value.
                        Switch(checked = m.showInLive, onCheckedChange = { m.showInLive = it })
                    }
                    Divider()
                    // Only `Sub` shows the sub-stream label; any other quality shows the
                    // main-stream label.
                    ChoiceRow(
                        label = S.gridStream,
                        value = if (m.gridQuality == StreamQuality.Sub) S.subStream else S.mainStream,
                        enabled = m.showInLive,
                    ) { dismiss ->
                        listOf(StreamQuality.Sub to S.subStream, StreamQuality.Main to S.mainStream).forEach { (q, label) ->
                            DropdownMenuItem(
                                text = { Text(label) },
                                onClick = { m.gridQuality = q; dismiss() },
                                trailingIcon = { if (q == m.gridQuality) Icon(Icons.Filled.Check, contentDescription = null) },
                            )
                        }
                    }
                }
                // تستِ اتصال و نتیجه‌اش زیرِ همین ردیف.
                Section(title = null, footer = null) {
                    // Tapping starts `checkDevice` on the screen scope; its result lands in
                    // `m.check`, which the rows below and the scroll effect above react to.
                    FormRow(modifier = Modifier.clickable(enabled = m.canCheck) { scope.launch { m.checkDevice() } }) {
                        Text(
                            S.testConnection,
                            modifier = Modifier.fillMaxWidth(),
                            color = if (m.canCheck) Theme.accent else Theme.textTertiary,
                            fontSize = 16.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                    // Binding `check` inside `when` gives smart casts, so the `Ok` and `Failed`
                    // branches can read their own properties.
                    when (val check = m.check) {
                        AddDeviceModel.Check.Idle -> Unit
                        AddDeviceModel.Check.Running -> {
                            Divider()
                            FormRow { runningRow() }
                        }
                        is AddDeviceModel.Check.Ok -> {
                            Divider()
                            FormRow {
                                Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(20.dp), tint = Theme.online)
                                Text(
                                    S.connected(check.info.model, check.channels.count { it.status != ChannelInfo.Status.NotConfigured }),
                                    modifier = Modifier.weight(1f),
                                    color = Theme.online,
                                    fontSize = 15.sp,
                                )
                            }
                        }
                        is AddDeviceModel.Check.Failed -> {
                            Divider()
                            FormRow {
                                Icon(Icons.Outlined.ErrorOutline, contentDescription = null, modifier = Modifier.size(20.dp), tint = Theme.offline)
                                Text(check.message, modifier = Modifier.weight(1f), color = Theme.offline, fontSize = 15.sp)
                            }
                            // The extra hint row appears only when the failure carries a hint.
                            check.hint?.let {
                                Divider()
                                FormRow(modifier = Modifier.padding(vertical = 10.dp)) {
                                    Text(it, modifier = Modifier.weight(1f), color = Theme.textSecondary, fontSize = 14.sp, lineHeight = 19.sp)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// ─── ساختمانِ مشترکِ فرم ───
/** یه بلوکِ گروه‌دارِ فرم: عنوان بالا، کارت، پانوشتِ توضیح زیرش. */
@Composable
fun Section(title: String? = null, footer: String? = null, content: @Composable ColumnScope.() -> Unit) {
    // The title is uppercased and sits above the card with its own 22dp top gap.
    title?.let {
        Text(
            it.uppercase(),
            modifier = Modifier.padding(start = 16.dp, top = 22.dp, bottom = 7.dp),
            color = Theme.textSecondary,
            fontSize = 13.sp,
        )
    }
    // Without a title the card takes a 16dp top padding instead, so sections stay apart either
    // way.
    Column(
        modifier = Modifier
            .padding(top = if (title == null) 16.dp else 0.dp)
            .fillMaxWidth()
            .background(Theme.row, RoundedCornerShape(12.dp)),
    ) { content() }
    // The footer text sits under the card, inset 16dp on both sides.
    footer?.let {
        Text(
            it,
            modifier = Modifier.padding(start = 16.dp, top = 7.dp, end = 16.dp),
            color = Theme.textSecondary,
            fontSize = 13.sp,
            lineHeight = 17.sp,
        )
    }
}

/** خطِ جداکنندهٔ بینِ ردیف‌های یه کارت، با تورفتگی از ابتدا. */
@Composable
fun Divider() {
    // The 16dp start inset matches the horizontal padding of `FormRow`, so the line starts where
    // the row text starts.
    HorizontalDivider(modifier = Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = Theme.separator)
}

// ─── ردیف‌های فرم ───

/** ردیفِ باثباتِ فرم: ارتفاع و پدینگ افقی ثابت، فاصلهٔ یکدست. */
@Composable
fun FormRow(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // The caller's modifier comes first, so a `clickable` passed in covers the whole row,
    // including its 16dp side padding and at least 50dp of height.
    Row(
        modifier = modifier.fillMaxWidth().heightIn(min = 50.dp).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** ردیفِ فیلدِ متن: برچسب در ابتدا، مقدار یا جای‌نگهدار در انتهای ردیف. */
@Composable
fun FieldRow(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    keyboard: KeyboardType,
    secret: Boolean = false,
    capitalize: Boolean = false,
) {
    // The label has no weight and keeps its natural width; the text field takes the rest of the
    // row and aligns its text to the end.
    FormRow {
        Text(label, color = Color.White, fontSize = 16.sp, maxLines = 1)
        // With `capitalize`, the keyboard capitalizes sentences; autocorrect is off for every
        // field.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.weight(1f),
            textStyle = TextStyle(color = Color.White, fontSize = 16.sp, textAlign = TextAlign.End),
            keyboardOptions = KeyboardOptions(
                capitalization = if (capitalize) KeyboardCapitalization.Sentences else KeyboardCapitalization.None,
                autoCorrectEnabled = false,
                keyboardType = keyboard,
            ),
            singleLine = true,
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(Theme.accent),
            decorationBox = { inner ->
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                    // The placeholder is drawn in the same end-aligned box only while the value is
                    // empty, so it disappears as soon as one character is typed.
                    if (value.isEmpty()) {
                        Text(
                            placeholder,
                            color = Theme.textTertiary,
                            fontSize = 16.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    // The inner text field must be placed here, or the field would show no text or
                    // cursor.
                    inner()
                }
            },
        )
    }
}

/** ردیفِ انتخاب: برچسب، مقدارِ فعلی و منوی کشوییِ گزینه‌ها. */
@Composable
fun ChoiceRow(label: String, value: String, enabled: Boolean = true, choices: @Composable ColumnScope.(dismiss: () -> Unit) -> Unit) {
    // Each `ChoiceRow` keeps its own open flag; the `dismiss` lambda passed to `choices` closes it
    // after a pick.
    var open by remember { mutableStateOf(false) }
    // When `enabled` is false the row ignores taps, so the menu cannot open, and the label and
    // value are dimmed.
    FormRow(modifier = Modifier.clickable(enabled = enabled) { open = true }) {
        Text(label, modifier = Modifier.weight(1f), color = if (enabled) Color.White else Theme.textTertiary, fontSize = 16.sp)
        Box {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(value, color = if (enabled) Theme.textSecondary else Theme.textTertiary, fontSize = 16.sp)
                Icon(Icons.Filled.UnfoldMore, contentDescription = null, modifier = Modifier.size(18.dp), tint = Theme.textTertiary)
            }
            // The menu sits in the same box as the value, so it opens next to the value text
            // rather than the label.
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                choices { open = false }
            }
        }
    }
}
