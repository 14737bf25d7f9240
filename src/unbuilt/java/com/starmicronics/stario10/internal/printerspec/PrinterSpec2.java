/*
 * Describes a printer to the rest of the library: its emulation, a model set as an int, the
 * RawPort it uses and its PrinterInformation2.
 */
package com.starmicronics.stario10.internal.printerspec;

import com.starmicronics.stario10.StarPrinterEmulation;
import com.starmicronics.stario10.internal.printerinformation.PrinterInformation2;
import com.starmicronics.stario10.internal.rawport.RawPort;

public interface PrinterSpec2 {
    StarPrinterEmulation getEmulation();

    void setModel(int model);

    RawPort getRawPort();

    PrinterInformation2 getPrinterInformation();
}
