package host;

/**
 * Starts the stand-in for the maker's servers (stubs/maker/maker_servers.py) on 127.0.0.1 for a
 * test class and stops it afterwards: {@code @ClassRule public static final MakerServers SERVERS =
 * new MakerServers();} serves the catalogue and files on port 80 and the listings on port 7080,
 * where the app's .example host names (stubs/hosts) and default ports reach them.
 */
public final class MakerServers extends StandIn {
  public MakerServers() {
    super("stubs/maker/maker_servers.py", "--port", "80", "--listings-port", "7080");
  }
}
