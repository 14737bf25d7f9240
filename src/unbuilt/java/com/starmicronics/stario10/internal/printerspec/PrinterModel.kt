/*
 * Maps StarPrinterModel values to their spec entries and exposes lookups over them. Every
 * extension property reads legacyModelLookupTable, which merges PrinterSpecTable.infoByModel with
 * a fixed set of extra models. Each property falls back to a default when the model has no entry.
 * The Companion lookup functions pass a name, key or alias to PrinterSpecTable together with that
 * merged table, so the extra models take part in every search.
 */
package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.printerinformation.PrinterInformation

/**
 * A model absent from the merged table reads as false; the isFeatureG through isFeatureR
 * properties below follow the same pattern, each with its own flag.
 */
internal val StarPrinterModel.isFeatureB: Boolean
    get() {
        return PrinterModel.legacyModelLookupTable[this]?.isFeatureB ?: false
    }

internal val StarPrinterModel.isFeatureG: Boolean
    get() {
        return PrinterModel.legacyModelLookupTable[this]?.isFeatureG ?: false
    }

internal val StarPrinterModel.isFeatureL: Boolean
    get() {
        return PrinterModel.legacyModelLookupTable[this]?.isFeatureL ?: false
    }

internal val StarPrinterModel.isFeatureM: Boolean
    get() {
        return PrinterModel.legacyModelLookupTable[this]?.isFeatureM ?: false
    }

internal val StarPrinterModel.isFeatureN: Boolean
    get() {
        return PrinterModel.legacyModelLookupTable[this]?.isFeatureN ?: false
    }

internal val StarPrinterModel.isFeatureO: Boolean
    get() {
        return PrinterModel.legacyModelLookupTable[this]?.isFeatureO ?: false
    }

internal val StarPrinterModel.isFeatureP: Boolean
    get() {
        return PrinterModel.legacyModelLookupTable[this]?.isFeatureP ?: false
    }

internal val StarPrinterModel.isFeatureQ: Boolean
    get() {
        return PrinterModel.legacyModelLookupTable[this]?.isFeatureQ ?: false
    }

internal val StarPrinterModel.isFeatureR: Boolean
    get() {
        return PrinterModel.legacyModelLookupTable[this]?.isFeatureR ?: false
    }

/**
 * Models absent from the table report StarPrinterEmulation.Unknown rather than null, so the
 * printer specs can assign the result directly to their emulation.
 */
internal val StarPrinterModel.emulation: StarPrinterEmulation
    get() {
        return PrinterModel.legacyModelLookupTable[this]?.emulation ?: StarPrinterEmulation.Unknown
    }

/**
 * Returns null when the model has no entry in the merged table.
 */
internal val StarPrinterModel.firmwareName: String?
    get() {
        return PrinterModel.legacyModelLookupTable[this]?.firmwareName
    }

/**
 * Each lookup below passes the merged table rather than PrinterSpecTable.infoByModel alone, so the
 * extra models added here can also be matched; the matching itself happens in PrinterSpecTable.
 */
internal fun PrinterModel.Companion.byModelName(modelName: String?): PrinterInformation {
    return PrinterSpecTable.byModelName(modelName, legacyModelLookupTable)
}

/**
 * LanPrinterSpec uses this to resolve isFeatureB models again from the firmware key.
 */
internal fun PrinterModel.Companion.byFirmwareKey(firmwareKey: String?): PrinterInformation {
    return PrinterSpecTable.byFirmwareKey(firmwareKey, legacyModelLookupTable)
}

internal fun PrinterModel.Companion.byFirmwareName(firmwareName: String): PrinterInformation {
    return PrinterSpecTable.byFirmwareName(firmwareName, legacyModelLookupTable)
}

internal fun PrinterModel.Companion.byPeripheralName(peripheralName: String): PrinterInformation {
    return PrinterSpecTable.byPeripheralName(peripheralName, legacyModelLookupTable)
}

/**
 * Accepts a null alias; both USB printer specs call this with the reported accessory model or
 * device product name.
 */
internal fun PrinterModel.Companion.lookupInfoByAlias(alias: String?): PrinterInformation {
    return PrinterSpecTable.lookupInfoByAlias(alias, legacyModelLookupTable)
}

internal fun PrinterModel.Companion.byBluetoothDeviceName(bluetoothDeviceName: String): PrinterInformation {
    return PrinterSpecTable.byBluetoothDeviceName(bluetoothDeviceName, legacyModelLookupTable)
}

// Built anew on each access: the shared table plus the legacy models.
internal val PrinterModel.Companion.legacyModelLookupTable: Map<StarPrinterModel, PrinterModel>
    get() {
        // These are the base entries shared with the other lookups; the getter adds seven models
        // on top of them.
        val infoByModel = PrinterSpecTable.infoByModel

        // Map plus keeps the right-hand value on a key clash, so an entry below overrides the same
        // model in infoByModel, and any new keys are placed after the base entries. SM_S230i,
        // SK1_4x and SK5_3x supply fewer patterns than the TSP models; only the SK models set
        // peripheralNamePrefix. For example, ^TSP7[0-9]{2}II \(STR_T-001\)$ matches TSP743II
        // (STR_T-001).
        return infoByModel + linkedMapOf(
            StarPrinterModel.TSP650II to PrinterModel(
                StarPrinterEmulation.StarLine,
                "TSP650II",
                Pair("^TSP650II.*", null),
                Pair("^TSP65[0-9] \\(STR_T-001\\)$", null),
                modelCode = 1,
                isFeatureI = true),
            StarPrinterModel.TSP700II to PrinterModel(
                StarPrinterEmulation.StarLine,
                "TSP700II",
                Pair("^TSP700II.*", null),
                Pair("^TSP7[0-9]{2}II \\(STR_T-001\\)$", null),
                modelCode = 1,
                isFeatureI = true),
            StarPrinterModel.TSP800II to PrinterModel(
                StarPrinterEmulation.StarLine,
                "TSP800II",
                Pair("^TSP800II.*", null),
                Pair("^TSP8[0-9]{2}II \\(STR_T-001\\)$", null),
                modelCode = 1,
                isFeatureI = true),
            StarPrinterModel.SM_S230i to PrinterModel(
                StarPrinterEmulation.StarPRNT,
                "SM_S230i",
                Pair("^SM-S23[0-9]I.*", null),
                modelCode = 67,
            ),
            StarPrinterModel.SP700 to PrinterModel(
                StarPrinterEmulation.StarDot,
                "SP700",
                Pair("^S7.*", null),
                Pair("^SP7[0-9]{2} \\(STR-001\\)$", null),
                modelCode = 1,
                isFeatureI = true),
            StarPrinterModel.SK1_4x to PrinterModel(
                StarPrinterEmulation.StarPRNT,
                "SK1_4X",
                Pair("^SK1-4[0-9].*", null),
                modelCode = 81,
                peripheralNamePrefix = Pair("^SK1-4[0-9].*", null)),
            StarPrinterModel.SK5_3x to PrinterModel(
                StarPrinterEmulation.StarPRNT,
                "SK5_3X",
                Pair("^SK5-3[0-9].*", null),
                Pair("^SK5.*\\(STR-001\\)$", null),
                modelCode = 79,
                peripheralNamePrefix = Pair("^SK5.*", null)),
        )
    }
