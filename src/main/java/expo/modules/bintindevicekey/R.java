package expo.modules.bintindevicekey;

public final class R {
  private R() {}
}
