package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.rules.ExternalResource;

/**
 * Starts one of the Python stand-ins in stubs/ on 127.0.0.1 for a test class, waits for its
 * "ready" line, and stops it afterwards (it also ends by itself when its standard input closes).
 */
public class StandIn extends ExternalResource {
  private final List<String> command = new ArrayList<String>();
  private Process process;

  protected StandIn(String script, String... arguments) {
    command.addAll(Arrays.asList("python3", script, "--until-stdin-closes"));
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
      throw new IOException(command.get(1) + " did not start: " + text);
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
