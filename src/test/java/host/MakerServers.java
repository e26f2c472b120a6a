package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.junit.rules.ExternalResource;

/**
 * Starts the stand-in for the maker's servers (stubs/maker/maker_servers.py) on 127.0.0.1 for a
 * test class and stops it afterwards: {@code @ClassRule public static final MakerServers SERVERS =
 * new MakerServers();} serves the catalogue and files on port 80 and the listings on port 7080,
 * where the app's .example host names (stubs/hosts) and default ports reach them.
 */
public final class MakerServers extends ExternalResource {
  private final int port;
  private final int listingsPort;
  private Process process;

  public MakerServers() {
    this(80, 7080);
  }

  public MakerServers(int port, int listingsPort) {
    this.port = port;
    this.listingsPort = listingsPort;
  }

  @Override
  protected void before() throws IOException {
    process = new ProcessBuilder("python3", "stubs/maker/maker_servers.py", "--port", String.valueOf(port),
        "--listings-port", String.valueOf(listingsPort), "--until-stdin-closes").redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
    String line = out.readLine();
    if (!"ready".equals(line)) {
      StringBuilder text = new StringBuilder(String.valueOf(line));
      while ((line = out.readLine()) != null) {
        text.append('\n').append(line);
      }
      process.destroy();
      throw new IOException("maker_servers.py did not start: " + text);
    }
  }

  @Override
  protected void after() {
    process.destroy();
    try {
      process.waitFor();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
