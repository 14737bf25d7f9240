package expo.modules.airposcallerid;

public final class R {
    private R() {}
}
