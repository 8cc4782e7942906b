package com.gardevo.eva.fragments.menu

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.telrinix.evalarm.prod.R
import com.gardevo.eva.application.EVApplication
import com.gardevo.eva.database.model.DbAlarmType
import com.gardevo.eva.network.model.response.services.NetExternalService
import com.gardevo.eva.ui.compose.EVAlarmTheme
import com.gardevo.eva.ui.compose.components.EvaToggle
import com.gardevo.eva.utils.AlarmUtils

@Composable
fun MaintenanceContent(
    services: List<NetExternalService>,
    rulesMap: Map<String, List<NetExternalService.NetRule>>,
    isNoServiceAssigned: Boolean,
    isLoading: Boolean,
    confirmationDialog: ConfirmationData?,
    onToggleSection: (NetExternalService, Boolean) -> Unit,
    onToggleRule: (NetExternalService, NetExternalService.NetRule, Boolean) -> Unit,
) {
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(EVAlarmTheme.colors.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // Loading takes precedence over the no-service message. The confirmation dialog below can
        // still appear in every state.
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
        } else if (isNoServiceAssigned) {
            Text(
                text = stringResource(R.string.no_espa_configuration),
                modifier = Modifier.fillMaxSize().padding(16.dp),
                textAlign = TextAlign.Center,
            )
        } else {
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                // LazyColumn requires item keys to be unique, so two services with the same name
                // would fail at runtime.
                services.forEach { service ->
                    item(key = service.name) {
                        // Section container
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            colors =
                                CardDefaults.cardColors(
                                    containerColor = EVAlarmTheme.customColors.cardBackground,
                                    contentColor = EVAlarmTheme.colors.onSurface,
                                ),
                            border = BorderStroke(1.dp, EVAlarmTheme.customColors.cardBorder),
                        ) {
                            Column {
                                // ① Header with toggle
                                val sectionToggleState =
                                    service.rules.any {
                                        // The section counts as on if at least one of its rules is
                                        // in maintenance. A service with no rules shows off.
                                        it.status == "maintenance"
                                    }
                                // Transducer services always get the active badge, whatever
                                // isActive says. The type match ignores case.
                                val isActive =
                                    service.isActive ||
                                        service.type.equals(
                                            "transducer",
                                            ignoreCase = true,
                                        )
                                val typeLabel =
                                    if (service.type.equals("transducer", ignoreCase = true)) {
                                        // The label uses the "type" field of the first handler,
                                        // uppercased. With no handlers or no such field it is
                                        // empty, which leaves "EVABOX - " with nothing after it.
                                        val handlerType =
                                            service.handlers
                                                .getOrNull(0)
                                                ?.asJsonObject
                                                ?.get("type")
                                                ?.asString
                                                ?.uppercase() ?: ""
                                        "EVABOX - $handlerType"
                                    } else {
                                        // Every other type is shown as its uppercased type string.
                                        service.type.uppercase()
                                    }

                                val badgeColor =
                                    if (isActive) {
                                        EVAlarmTheme.customColors.badgeActiveBackground
                                    } else {
                                        EVAlarmTheme.customColors.badgeInactiveBackground
                                    }
                                val headerBackground = EVAlarmTheme.customColors.headerBackground
                                // Header container
                                Row(
                                    modifier =
                                        Modifier
                                            .fillMaxWidth()
                                            .background(headerBackground)
                                            .padding(16.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Left badge with solid color
                                    Box(
                                        modifier =
                                            Modifier
                                                .background(badgeColor, RoundedCornerShape(8.dp))
                                                .padding(horizontal = 8.dp, vertical = 4.dp),
                                        contentAlignment = Alignment.TopStart,
                                    ) {
                                        Text(
                                            text =
                                                stringResource(
                                                    if (isActive) {
                                                        // Active services reuse the alarm_state_confirmed
                                                        // string as their badge text.
                                                        R.string.alarm_state_confirmed
                                                    } else {
                                                        R.string.inactive
                                                    },
                                                ),
                                            color = EVAlarmTheme.customColors.badgeTextColor,
                                            style = EVAlarmTheme.typography.bodyMedium,
                                        )
                                    }

                                    Spacer(modifier = Modifier.width(12.dp))

                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            text = service.name.toString(),
                                            style = EVAlarmTheme.typography.titleMedium,
                                            fontWeight = FontWeight.Bold,
                                        )

                                        Text(
                                            text = "($typeLabel)",
                                            style = EVAlarmTheme.typography.titleMedium,
                                            modifier = Modifier.offset(y = (-2).dp),
                                        )
                                    }

                                    EvaToggle(
                                        checked = sectionToggleState,
                                        onCheckedChange = {
                                            onToggleSection(service, it)
                                        },
                                    )
                                }

                                // ② Dividers and Rule-like rows
                                rulesMap[service.name]?.forEachIndexed { index, rule ->
                                    if (index > 0) {
                                        // Dividers go only between rows, never above the first
                                        // one.
                                        HorizontalDivider(
                                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                                            thickness = 1.dp,
                                            color = EVAlarmTheme.customColors.cardBorder,
                                        )
                                    }

                                    MaintenanceAlarmRow(
                                        rule = rule,
                                        onToggle = {
                                            onToggleRule(service, rule, it)
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        confirmationDialog?.let {
            // An empty onDismissRequest keeps back presses and outside taps from closing the
            // dialog. It closes only when the caller clears confirmationDialog after onConfirm or
            // onCancel.
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {
                    TextButton(onClick = confirmationDialog.onConfirm) {}
                },
                dismissButton = {
                    TextButton(onClick = confirmationDialog.onCancel) {}
                },
                title = { Text(confirmationDialog.message) },
            )
        }
    }
}

@Composable
fun MaintenanceAlarmRow(
    rule: NetExternalService.NetRule,
    onToggle: (Boolean) -> Unit,
) {
    val alarmType = getAlarmType(rule.alarmTypeId)
    // Falls back to the raw alarmTypeId when no stored alarm type matches, so a row always has a
    // label.
    val name = alarmType?.name ?: rule.alarmTypeId

    val context = LocalContext.current
    // Uses the bundled fallback drawable when there is no matching alarm type or that type has no
    // icon.
    val iconDrawable =
        alarmType?.icon?.let { icon ->
            AlarmUtils.getAlarmIcon(context, icon)
        } ?: context.getDrawable(R.drawable.test_blue)!!

    val iconSize = 32.dp
    // Converts the dp size to whole pixels for the current density, so the bitmap matches the
    // drawn size. For example, 32dp at density 2.0 gives 64 px.
    val iconSizePx = with(LocalDensity.current) { iconSize.roundToPx() }

    // Rasterizes the drawable only when iconDrawable changes, not on every recomposition.
    val iconBitmap =
        remember(iconDrawable) {
            iconDrawable.toBitmap(iconSizePx, iconSizePx)
        }

    // Keyed on the bitmap so the painter is rebuilt only when the bitmap is.
    val painterImage = remember(iconBitmap) { BitmapPainter(iconBitmap.asImageBitmap()) }

    // Sub-box: rule row
    Row(
        Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterImage,
                    contentDescription = null,
                    modifier = Modifier.size(iconSize),
                    contentScale = ContentScale.FillBounds,
                )

                Spacer(modifier = Modifier.width(8.dp))

                Text(
                    text = name,
                    style = EVAlarmTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                )
            }

            Spacer(modifier = Modifier.height(4.dp))
            // The start padding equals the icon width plus the spacer (32dp + 8dp = 40dp), which
            // lines the text up under the name rather than the icon.
            Text(
                text = stringResource(R.string.regex_rule),
                modifier = Modifier.padding(start = iconSize + 8.dp),
                style = EVAlarmTheme.typography.bodyLarge,
            )

            Text(
                text = rule.rule,
                modifier = Modifier.padding(start = iconSize + 8.dp),
                style = EVAlarmTheme.typography.bodyLarge,
            )
        }

        // The checked state comes only from rule.status. Toggling just reports the new value, and
        // the switch moves only after the caller updates the rule.
        EvaToggle(
            checked = (rule.status == "maintenance"),
            onCheckedChange = onToggle,
        )
    }
}

/**
 * Returns the first alarm type whose "id" column matches, or null when none does. Each call builds
 * and runs a fresh query.
 */
fun getAlarmType(id: String): DbAlarmType? =
    EVApplication.mInstance.databaseHelper
        .getDao(DbAlarmType::class.java)
        .queryBuilder()
        .where()
        .eq("id", id)
        .queryForFirst()
