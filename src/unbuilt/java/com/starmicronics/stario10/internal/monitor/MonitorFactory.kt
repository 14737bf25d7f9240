/*
 * Turns optional delegates into device monitors. It returns null when no delegate is given, or
 * when the model fails its feature check for the display and input-device monitors, so a null
 * monitor means that device is not watched.
 */
package com.starmicronics.stario10.internal.monitor

import com.starmicronics.stario10.DisplayDelegate
import com.starmicronics.stario10.DrawerDelegate
import com.starmicronics.stario10.InputDeviceDelegate
import com.starmicronics.stario10.PrinterDelegate
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.printerspec.isFeatureM
import com.starmicronics.stario10.internal.printerspec.isFeatureN

class MonitorFactory {
    companion object {
        /**
         * The model is checked only when the monitor is built, so a later model change needs a new
         * call.
         */
        fun createDisplayMonitor(delegate: DisplayDelegate?, model: StarPrinterModel): DeviceMonitor? =
            delegate?.takeIf { model.isFeatureM() }?.let { DisplayMonitor(it) }

        fun createDrawerMonitor(delegate: DrawerDelegate?): DeviceMonitor? = delegate?.let { DrawerMonitor(it) }

        fun createInputDeviceMonitor(delegate: InputDeviceDelegate?, model: StarPrinterModel): DeviceMonitor? =
            delegate?.takeIf { model.isFeatureN() }?.let { InputDeviceMonitor(it) }

        fun createPrinterMonitor(delegate: PrinterDelegate?): DeviceMonitor? =
            delegate?.let { PrinterStatusMonitor(it) }
    }
}
