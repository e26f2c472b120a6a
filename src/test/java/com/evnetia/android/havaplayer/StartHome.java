package com.evnetia.android.havaplayer;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import host.DeviceStandIn;
import host.MakerServers;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): with the stand-ins running, starts the manifest's launcher activity and
 * writes target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHome {
  @ClassRule public static final MakerServers SERVERS = new MakerServers();
  @ClassRule public static final DeviceStandIn DEVICE = new DeviceStandIn();

  @Test
  public void start() throws Exception {
    IdleTest.sideloaderRunning();
    Idle home = Robolectric.buildActivity(Idle.class, IdleTest.launcher()).setup().get();
    View root = home.getWindow().getDecorView();
    Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(shot));
    try (FileOutputStream out = new FileOutputStream("target/home.png")) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    assertTrue(root.getWidth() > 0);
  }
}
