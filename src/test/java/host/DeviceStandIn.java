package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.rules.ExternalResource;

/**
 * Starts the stand-in for the streaming device (stubs/device/device_standin.py) on 127.0.0.1 for a
 * test class and stops it afterwards: {@code @ClassRule public static final DeviceStandIn DEVICE =
 * new DeviceStandIn();} serves the device's web API on port 49177. Extra arguments are passed on to
 * the stand-in.
 */
public final class DeviceStandIn extends ExternalResource {
  private final List<String> command = new ArrayList<String>(
      Arrays.asList("python3", "stubs/device/device_standin.py", "--until-stdin-closes"));
  private Process process;

  public DeviceStandIn(String... arguments) {
    command.addAll(Arrays.asList(arguments));
  }

  @Override
  protected void before() throws IOException {
    process = new ProcessBuilder(command).redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
    String line = out.readLine();
    if (!"ready".equals(line)) {
      StringBuilder text = new StringBuilder(String.valueOf(line));
      while ((line = out.readLine()) != null) {
        text.append('\n').append(line);
      }
      process.destroy();
      throw new IOException("device_standin.py did not start: " + text);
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
