package expo.modules.airposusbprinter;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int receipt_alarm = 0x7f080190;
        public static int receipt_brand = 0x7f080191;
        public static int receipt_star = 0x7f080192;
    }

    public static final class xml {
        private xml() {}

        public static int airpos_usb_printers = 0x7f160000;
    }
}
