package host;

/**
 * Starts the stand-in for the maker's P2P server and the device's side of the P2P session
 * (stubs/device/p2p_standin.py) on 127.0.0.1 for a test, on the addresses the catalogue stand-in
 * names for the device; extra arguments are passed on to the stand-in.
 */
public final class P2pStandIn extends StandIn {
  public P2pStandIn(String... arguments) {
    super("stubs/device/p2p_standin.py", arguments);
  }
}
