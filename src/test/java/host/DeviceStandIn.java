package host;

/**
 * Starts the stand-in for the streaming device (stubs/device/device_standin.py) on 127.0.0.1 for a
 * test class and stops it afterwards: {@code @ClassRule public static final DeviceStandIn DEVICE =
 * new DeviceStandIn();} serves the device's web API on port 49177. Extra arguments are passed on to
 * the stand-in.
 */
public final class DeviceStandIn extends StandIn {
  public DeviceStandIn(String... arguments) {
    super("stubs/device/device_standin.py", arguments);
  }
}
