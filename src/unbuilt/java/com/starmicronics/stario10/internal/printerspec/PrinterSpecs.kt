/*
 * Holds a fixed table that links each known StarPrinterModel to its PrinterSpec, and works out a
 * model from a name string of one of six kinds: firmware, primary, secondary, tertiary, Bluetooth
 * or peripheral. Every matcher walks the map it is given in iteration order and tests the first
 * pattern of each relevant pair against the whole string. Only if none of those fit does it test
 * the second patterns, and a hit there is marked isLegacy. The first matching entry wins, so map
 * order settles overlaps, and a string that fits nothing gives StarPrinterModel.Unknown. The
 * matchers keep no state of their own.
 */
package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.printerinformation.PrinterInformation2

/**
 * The constructor is private, so no instance is ever made and all use goes through the companion
 * object.
 */
internal class PrinterSpecs private constructor() {

    companion object {
        /**
         * Built with linkedMapOf, so iteration follows the order written here, and the matchers
         * rely on that order to break ties. Each Pair holds an exact pattern first and a fallback
         * second, with null when there is none. firmwareNamePattern is the only pair every entry
         * sets. TSP100IV_SK must stay ahead of TSP100IV: "TSP143IV SK" fits both
         * "^TSP1[0-9]{2}IV.*SK.*" and "^TSP1[0-9]{2}IV.*", and the entry seen first wins.
         */
        internal val modelSpecs: LinkedHashMap<StarPrinterModel, PrinterSpec> = linkedMapOf(
            StarPrinterModel.TSP100IV_SK to PrinterSpec(
                StarPrinterEmulation.StarPRNT, "TSP100IV_SK",
                firmwareNamePattern = Pair("^TSP1[0-9]{2}IV.*SK.*", "^TSP1[0-9]{2}.*SK.*"),
                primaryNamePattern = Pair("^TSP1[0-9]{2}IV.*\\(STR-001\\)$", "^TSP1[0-9]{2}.*\\(STR-001\\)$"),
                secondaryNamePattern = Pair("^TSP1[0-9]{2}IV.*SK.*", "^TSP1[0-9]{2}.*SK.*"),
                hasSecondaryName = true,
                bluetoothNamePattern = Pair("^TSP1[0-9]{2}IV.*SK.*", "^TSP1[0-9]{2}.*SK.*"),
                peripheralNamePattern = Pair("^TSP1[0-9]{2}IV.*SK.*", "^TSP1[0-9]{2}.*SK.*"),
                modelNumber = 3,
                tertiaryNamePattern = Pair("^Star TSP1[0-9]{2}IV.*SK.*", "^Star TSP1[0-9]{2}.*SK.*"),
                isCheckSerialNumber = true,
                isCheckFirmwareVersion = true,
                isPrimaryNamedBTFoundationFW = true
            ),
            StarPrinterModel.TSP100IV to PrinterSpec(
                StarPrinterEmulation.StarPRNT, "TSP100IV",
                firmwareNamePattern = Pair("^TSP1[0-9]{2}IV.*", "^TSP1[0-9]{2}.*"),
                primaryNamePattern = Pair("^TSP1[0-9]{2}IV.*\\(STR-001\\)$", "^TSP1[0-9]{2}.*\\(STR-001\\)$"),
                secondaryNamePattern = Pair("^TSP1[0-9]{2}IV.*", "^TSP1[0-9]{2}.*"),
                hasSecondaryName = true,
                bluetoothNamePattern = Pair("^TSP1[0-9]{2}IV.*", "^TSP1[0-9]{2}[^-]+.*"),
                peripheralNamePattern = Pair("^TSP1[0-9]{2}IV.*", "^TSP1[0-9]{2}.*"),
                modelNumber = 3,
                tertiaryNamePattern = Pair("^Star TSP1[0-9]{2}IV.*", "^Star TSP1[0-9]{2}.*"),
                isCheckSerialNumber = true,
                isCheckFirmwareVersion = true,
                isPrimaryNamedBTFoundationFW = true
            ),
            StarPrinterModel.TSP100IIIW to PrinterSpec(
                StarPrinterEmulation.StarGraphic, "TSP100IIIW",
                firmwareNamePattern = Pair("^TSP100IIIW.*", null),
                primaryNamePattern = Pair("^TSP1[0-9]{2}IIIW \\(STR_T-001\\)$", null)
            ),
            StarPrinterModel.TSP100IIILAN to PrinterSpec(
                StarPrinterEmulation.StarGraphic, "TSP100IIILAN",
                firmwareNamePattern = Pair("^TSP100IIILAN.*", null),
                primaryNamePattern = Pair("^TSP1[0-9]{2}IIILAN \\(STR_T-001\\)$", null)
            ),
            StarPrinterModel.TSP100IIIBI to PrinterSpec(
                StarPrinterEmulation.StarGraphic, "TSP100IIIBI",
                firmwareNamePattern = Pair("^TSP100IIIB.*", null),
                bluetoothNamePattern = Pair("^TSP100-.*", null)
            ),
            StarPrinterModel.TSP100IIIU to PrinterSpec(
                StarPrinterEmulation.StarGraphic, "TSP100IIIU",
                firmwareNamePattern = Pair("^TSP100IIIU.*", null),
                modelNumber = 3,
                tertiaryNamePattern = Pair("^Star TSP1[0-9]{2}IIIU", null),
                isPrimaryNamedBTFoundationFW = true
            ),
            StarPrinterModel.TSP100IIU_Plus to PrinterSpec(
                StarPrinterEmulation.StarGraphic, "TSP100IIU+",
                firmwareNamePattern = Pair("^TSP100IIU\\+.*", null),
                modelNumber = 3,
                tertiaryNamePattern = Pair("^Star TSP1[0-9]{2}IIU\\+", null)
            ),
            StarPrinterModel.mPOP to PrinterSpec(
                StarPrinterEmulation.StarPRNT, "mPOP",
                firmwareNamePattern = Pair("^POP[0-9]{2}.*", null),
                bluetoothNamePattern = Pair(".*mPOP.*-.*", null),
                modelNumber = 23,
                tertiaryNamePattern = Pair("^mPOP.*", null),
                isCheckFirmwareVersion = true,
                isPrimaryNamedBTFoundationFW = true
            ),
            StarPrinterModel.mC_Print2 to PrinterSpec(
                StarPrinterEmulation.StarPRNT, "mC_Print2",
                firmwareNamePattern = Pair("^mC-Print2.*", null),
                primaryNamePattern = Pair("^MCP2[0-9].*\\(STR-001\\)$", null),
                bluetoothNamePattern = Pair("^mC-Print2.*-.*", null),
                modelNumber = 73,
                tertiaryNamePattern = Pair("^mC-Print2.*", null),
                isCheckSerialNumber = true,
                isCheckFirmwareVersion = true,
                isPrimaryNamedBTFoundationFW = true
            ),
            StarPrinterModel.mC_Print3 to PrinterSpec(
                StarPrinterEmulation.StarPRNT, "mC_Print3",
                firmwareNamePattern = Pair("^mC-Print3.*", null),
                primaryNamePattern = Pair("^MCP3[0-9].*\\(STR-001\\)$", null),
                bluetoothNamePattern = Pair("^mC-Print3.*-.*", null),
                modelNumber = 71,
                tertiaryNamePattern = Pair("^mC-Print3.*", null),
                isCheckSerialNumber = true,
                isCheckFirmwareVersion = true,
                isPrimaryNamedBTFoundationFW = true
            ),
            StarPrinterModel.mC_Label2 to PrinterSpec(
                StarPrinterEmulation.StarPRNT, "mC_Label2",
                firmwareNamePattern = Pair("^mC-Label2.*", null),
                primaryNamePattern = Pair("^MCL2[0-9].*\\(STR-001\\)$", null),
                bluetoothNamePattern = Pair("^mC-Label2.*-.*", null),
                peripheralNamePattern = Pair("^mC-Label2.*", null),
                modelNumber = 29,
                tertiaryNamePattern = Pair("^mC-Label2.*", null),
                isCheckSerialNumber = true,
                isCheckFirmwareVersion = true,
                isPrimaryNamedBTFoundationFW = true,
                isPrinterAPIAvailable = true
            ),
            StarPrinterModel.mC_Label3 to PrinterSpec(
                StarPrinterEmulation.StarPRNT, "mC_Label3",
                firmwareNamePattern = Pair("^mC-Label3.*", null),
                primaryNamePattern = Pair("^MCL3[0-9].*\\(STR-001\\)$", null),
                bluetoothNamePattern = Pair("^mC-Label3.*-.*", null),
                modelNumber = 25,
                tertiaryNamePattern = Pair("^mC-Label3.*", null),
                isOption = true,
                isCheckSerialNumber = true,
                isCheckFirmwareVersion = true,
                isPrimaryNamedBTFoundationFW = true,
                isExtendedOption = true,
                isPrinterAPIAvailable = true
            ),
            StarPrinterModel.BSC10II to PrinterSpec(
                StarPrinterEmulation.StarPRNT, "BSC10II",
                firmwareNamePattern = Pair("^BSC[0-9]{2}IIVer.*", "^BSC[0-9]{2}.*"),
                primaryNamePattern = Pair("^BSC[0-9]{2}II \\(STR-001\\)$", "^BSC[0-9]{2}.*\\(STR-001\\)$"),
                modelNumber = 27,
                tertiaryNamePattern = Pair("^BSC[0-9]{2}II$", "^BSC[0-9]{2}.*"),
                isCheckSerialNumber = true
            ),
            StarPrinterModel.SM_S210i to PrinterSpec(
                StarPrinterEmulation.StarPRNT, "SM_S210i",
                firmwareNamePattern = Pair("^SM-S21[0-9]I.*", null)
            ),
            StarPrinterModel.SM_T300 to PrinterSpec(
                StarPrinterEmulation.StarPRNT, "SM_T300",
                firmwareNamePattern = Pair("^SM-T30[0-9]Ver.*", null)
            ),
            StarPrinterModel.SM_T300i to PrinterSpec(
                StarPrinterEmulation.StarPRNT, "SM_T300i",
                firmwareNamePattern = Pair("^SM-T30[0-9]I.*", null)
            ),
            StarPrinterModel.SM_T400i to PrinterSpec(
                StarPrinterEmulation.StarPRNT, "SM_T400i",
                firmwareNamePattern = Pair("^SM-T40[0-9]I.*", null)
            ),
            StarPrinterModel.SM_L200 to PrinterSpec(
                StarPrinterEmulation.StarPRNT, "SM_L200",
                firmwareNamePattern = Pair("^SM-L20[0-9].*", null),
                bluetoothNamePattern = Pair("^STAR L20[0-9]-.*", null)
            ),
            StarPrinterModel.SM_L300 to PrinterSpec(
                StarPrinterEmulation.StarPRNT, "SM_L300",
                firmwareNamePattern = Pair("^SM-L30[0-9].*", null),
                bluetoothNamePattern = Pair("^STAR L30[0-9]-.*", null)
            ),
            StarPrinterModel.SK1_2xx to PrinterSpec(
                StarPrinterEmulation.StarPRNT, "SK1_2XX",
                firmwareNamePattern = Pair("^SK1-2[0-9]{2}.*", null),
                modelNumber = 75,
                tertiaryNamePattern = Pair("^SK1-2[0-9]{2}.*", null)
            ),
            StarPrinterModel.SK1_3xx to PrinterSpec(
                StarPrinterEmulation.StarPRNT, "SK1_3XX",
                firmwareNamePattern = Pair("^SK1-3[0-9]{2}.*", null),
                modelNumber = 77,
                tertiaryNamePattern = Pair("^SK1-3[0-9]{2}.*", null)
            )
        )

        /**
         * A primary name equal to one of these returns Unknown before any pattern is tried. With
         * modelSpecs neither entry fits a primary pattern anyway: the TSP100III patterns need IIIW
         * or IIILAN, and the fallbacks need "(STR-001)".
         */
        private val strTNames: List<String> = listOf("TSP143 (STR_T-001)", "TSP113 (STR_T-001)")

        /**
         * A tertiary name equal to one of these returns Unknown before any pattern is tried.
         * Without this list, "Star TSP143" would fit TSP100IV's fallback "^Star TSP1[0-9]{2}.*"
         * and be reported as a legacy TSP100IV.
         */
        private val starNames: List<String> = listOf(
            "Star TSP143",
            "Star TSP113",
            "Star TSP143GT",
            "Star TSP113GT",
            "Star TSP143ECO"
        )

        // Each matcher tries the exact patterns (first) before the fallback patterns (second);
        // a fallback match is flagged with isLegacy.
        internal fun matchBluetoothName(bluetoothDeviceName: String, specMap: Map<StarPrinterModel, PrinterSpec>): PrinterInformation2 {
            // Unlike the other matchers, the starting value here carries isDup = true. It is
            // returned as is when nothing matches, and copied with the model on a hit.
            val information = PrinterInformation2(StarPrinterModel.Unknown, isDup = true)

            for ((key, value) in specMap) {
                // Entries without a Bluetooth pair are skipped. "TSP100-1234" is caught in this
                // loop by TSP100IIIBI's "^TSP100-.*". TSP100IV's fallback "^TSP1[0-9]{2}[^-]+.*"
                // could not claim it anyway, because it needs a non-hyphen character right after
                // the digits.
                val pattern = value.bluetoothNamePattern?.first ?: continue
                if (pattern.toRegex().matches(bluetoothDeviceName)) {
                    return information.copy(key)
                }
            }

            for ((key, value) in specMap) {
                // Reached only when no exact pattern fit. "TSP143XYZ" fails every first pattern
                // and skips TSP100IV_SK's fallback for lack of "SK". It then fits
                // "^TSP1[0-9]{2}[^-]+.*" and comes back as TSP100IV with isLegacy = true.
                val pattern = value.bluetoothNamePattern?.second ?: continue
                if (pattern.toRegex().matches(bluetoothDeviceName)) {
                    return information.copy(key, isLegacy = true)
                }
            }

            // No pattern fit, so the result is Unknown, still holding isDup = true.
            return information
        }

        internal fun matchPrimaryName(s: String?, specMap: Map<StarPrinterModel, PrinterSpec>): PrinterInformation2 {
            val information = PrinterInformation2(StarPrinterModel.Unknown)

            // A null name and an exact strTNames entry both fall through to Unknown.
            if (s != null && !strTNames.contains(s)) {
                for ((key, value) in specMap) {
                    // TSP100IV_SK and TSP100IV share the same exact primary pattern, and the SK
                    // entry comes first in modelSpecs. So "TSP143IV (STR-001)" always resolves to
                    // TSP100IV_SK here.
                    val pattern = value.primaryNamePattern?.first ?: continue
                    if (pattern.toRegex().matches(s)) {
                        return information.copy(key)
                    }
                }

                for ((key, value) in specMap) {
                    // "BSC10 (STR-001)" misses "^BSC[0-9]{2}II \\(STR-001\\)$" in the exact pass.
                    // It then fits BSC10II's fallback "^BSC[0-9]{2}.*\\(STR-001\\)$" and returns
                    // with isLegacy = true.
                    val pattern = value.primaryNamePattern?.second ?: continue
                    if (pattern.toRegex().matches(s)) {
                        return information.copy(key, isLegacy = true)
                    }
                }
            }

            return information
        }

        internal fun matchSecondaryName(s: String?, specMap: Map<StarPrinterModel, PrinterSpec>): PrinterInformation2 {
            val information = PrinterInformation2(StarPrinterModel.Unknown)

            // A null name gives Unknown. In modelSpecs only TSP100IV_SK and TSP100IV have
            // secondary patterns. The SK entry is tried first, so "TSP143IV SK" goes to
            // TSP100IV_SK, while "TSP143IV" goes to TSP100IV.
            if (s != null) {
                for ((key, value) in specMap) {
                    val pattern = value.secondaryNamePattern?.first ?: continue
                    if (pattern.toRegex().matches(s)) {
                        return information.copy(key)
                    }
                }

                for ((key, value) in specMap) {
                    val pattern = value.secondaryNamePattern?.second ?: continue
                    if (pattern.toRegex().matches(s)) {
                        return information.copy(key, isLegacy = true)
                    }
                }
            }

            return information
        }

        internal fun matchFirmwareName(firmwareName: String, specMap: Map<StarPrinterModel, PrinterSpec>): PrinterInformation2 {
            val information = PrinterInformation2(StarPrinterModel.Unknown)

            for ((key, value) in specMap) {
                // The first element of firmwareNamePattern is non-null for every entry, so no
                // entry is skipped in this pass. Running all exact patterns before any fallback
                // matters here. "TSP100IIIU Ver1" fits TSP100IV's fallback "^TSP1[0-9]{2}.*",
                // which comes earlier in the map, but this pass reaches TSP100IIIU's
                // "^TSP100IIIU.*" first.
                val pattern = value.firmwareNamePattern.first
                if (pattern.toRegex().matches(firmwareName)) {
                    return information.copy(key)
                }
            }

            for ((key, value) in specMap) {
                // In modelSpecs only TSP100IV_SK, TSP100IV and BSC10II have firmware fallbacks.
                // "BSC10Ver1.0" misses "^BSC[0-9]{2}IIVer.*", fits "^BSC[0-9]{2}.*", and returns
                // BSC10II with isLegacy = true.
                val pattern = value.firmwareNamePattern.second ?: continue
                if (pattern.toRegex().matches(firmwareName)) {
                    return information.copy(key, isLegacy = true)
                }
            }

            return information
        }

        internal fun matchPeripheralName(peripheralName: String, specMap: Map<StarPrinterModel, PrinterSpec>): PrinterInformation2 {
            val information = PrinterInformation2(StarPrinterModel.Unknown)

            // In modelSpecs only TSP100IV_SK, TSP100IV and mC_Label2 have peripheral patterns, so
            // no other model can be found through this matcher.
            for ((key, value) in specMap) {
                val pattern = value.peripheralNamePattern?.first ?: continue
                if (pattern.toRegex().matches(peripheralName)) {
                    return information.copy(key)
                }
            }

            for ((key, value) in specMap) {
                val pattern = value.peripheralNamePattern?.second ?: continue
                if (pattern.toRegex().matches(peripheralName)) {
                    return information.copy(key, isLegacy = true)
                }
            }

            return information
        }

        internal fun matchTertiaryName(s: String?, specMap: Map<StarPrinterModel, PrinterSpec>): PrinterInformation2 {
            val information = PrinterInformation2(StarPrinterModel.Unknown)

            // Regex.matches needs the whole string to fit. TSP100IIIU's "^Star TSP1[0-9]{2}IIIU"
            // has no trailing ".*", so "Star TSP143IIIU" matches but "Star TSP143IIIU X" does not.
            // Likewise "BSC10II" fits BSC10II's exact "^BSC[0-9]{2}II$", while "BSC10" only fits
            // its fallback.
            if (s != null && !starNames.contains(s)) {
                for ((key, value) in specMap) {
                    val pattern = value.tertiaryNamePattern?.first ?: continue
                    if (pattern.toRegex().matches(s)) {
                        return information.copy(key)
                    }
                }

                for ((key, value) in specMap) {
                    // Reached only after every exact tertiary pattern has failed. A hit here is
                    // flagged isLegacy, for example "Star TSP143IIIX" matching TSP100IV's "^Star
                    // TSP1[0-9]{2}.*".
                    val pattern = value.tertiaryNamePattern?.second ?: continue
                    if (pattern.toRegex().matches(s)) {
                        return information.copy(key, isLegacy = true)
                    }
                }
            }

            // Unknown when the name is null, is listed in starNames, or fits no pattern.
            return information
        }
    }
}
