package expo.modules.airposupdater;

public final class R {
    private R() {}
}
