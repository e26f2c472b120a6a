package com.calvabex.scheduler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.ListView;
import android.widget.TextView;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.evnetia.android.havaplayer.boxes.Mp4RecorderTest;
import com.calvabex.upnpserver.MediaDevice;
import com.calvabex.upnpserver.ServerConnector;
import com.calvabex.upnpserver.ServerConnectorTest;
import com.calvabex.upnpserver.UPnPServer;
import com.evnetia.androidplayer.R;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RecordedClipDetailsTest {
    private Context context;
    private DownloadListManager.DownloadItem clip;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Mp4RecorderTest.mountStorage();
        clip = listedClip(context, "Box");
    }

    /** A clip recorded on the phone and listed in the device's download list. */
    static DownloadListManager.DownloadItem listedClip(Context context, String device) throws Exception {
        String dir = StoragePaths.getVideoDirectory(context) + DownloadListManager.encodeName(device) + File.separator;
        DownloadListManager.DownloadItem clip = Mp4RecorderTest.record(dir + "42", context.getPackageName(), null);
        clip.fileId = "42";
        clip.fileTitle = "Evening news";
        clip.folderId = DownloadListManager.encodeName(device);
        DownloadListManager list = new DownloadListManager(StoragePaths.getVideoDirectory(context), device, false);
        list.loadItems(false);
        list.addItem(clip);
        assertEquals(1, list.saveItems(device, null));
        return clip;
    }

    private ActivityController<RecordedClipDetails> details() {
        Intent intent = new Intent(context, RecordedClipDetails.class)
                .putExtra("hava_name", "Box").putExtra("file_hava_name", "Box")
                .putExtra("file_id", "42").putExtra("title", clip.fileTitle)
                .putExtra("file_path", clip.filePath).putExtra("encrypted_header", true)
                .putExtra("file_size", Long.parseLong(clip.fileSize));
        return Robolectric.buildActivity(RecordedClipDetails.class, intent).setup();
    }

    private byte[] head() throws Exception {
        byte[] b = new byte[8];
        RandomAccessFile raf = new RandomAccessFile(clip.filePath, "r");
        raf.readFully(b);
        raf.close();
        return b;
    }

    @Test
    public void playsTheClipThenDeletesIt() throws Exception {
        RecordedClipDetails activity = details().get();
        activity.findViewById(R.id.watch_button).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(clip.filePath, play.getStringExtra("filepath"));

        // the player decrypts the header in place for the time it plays, then hands it back
        ActivityController<MediaPlayerActivity> player = Robolectric.buildActivity(MediaPlayerActivity.class, play).setup();
        assertEquals(320, player.get().headerInfo.first);
        assertEquals(240, player.get().headerInfo.second);
        // the player gets the file's URI
        VideoView view = (VideoView) ((ViewGroup) player.get().findViewById(R.id.media_player_base)).getChildAt(0);
        Uri uri = Uri.parse(shadowOf(view).getVideoURIString());
        assertEquals("file", uri.getScheme());
        assertEquals(clip.filePath, uri.getPath());
        assertEquals("ftyp", new String(head(), 4, 4, "US-ASCII"));
        player.pause().stop().destroy();
        assertArrayEquals(new byte[8], head());

        activity.findViewById(R.id.delete_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(clip.filePath).exists());
        DownloadListManager list = new DownloadListManager(StoragePaths.getVideoDirectory(context), "Box", false);
        assertEquals(0, list.loadItems(false));
        assertEquals(103, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void writesAThumbnailForTheClip() throws Exception {
        // the platform's media store has a frame of the clip
        Bitmap frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        ShadowMediaStore.setStubBitmapForThumbnails(frame);
        RecordedClipDetails activity = details().get();
        Field generator = RecordedClipDetails.class.getDeclaredField("thumbnailService");
        generator.setAccessible(true);
        ThumbnailGenerator thumbnails = (ThumbnailGenerator) generator.get(activity);
        assertNotNull(thumbnails);
        // the media scanner reports the clip's row
        thumbnails.onScanCompleted(clip.filePath, Uri.parse("content://media/external/video/media/7"));
        shadowOf(Looper.getMainLooper()).idle();
        File png = new File(clip.filePath.replace(".mp4", StoragePaths.getSizeSuffix(1) + ".png"));
        Bitmap thumbnail = BitmapFactory.decodeFile(png.getPath());
        assertEquals(32, thumbnail.getWidth());
        assertEquals(Color.BLUE, thumbnail.getPixel(5, 5));
        // the header was decrypted for the scan and handed back afterwards
        assertArrayEquals(new byte[8], head());
    }
    /** A photo opened with the UPnP option: the phone or one of the renderers the media service lists is picked. */
    @Test
    public void playsOnThePhoneOrOnAPickedRenderer() throws Exception {
        Intent intent = new Intent(context, PlayOnQuery.class).putExtra("filepath", clip.filePath)
                .putExtra("title", "Beach").putExtra("container_id", 1).putExtra("child_position", 0);
        PlayOnQuery query = Robolectric.buildActivity(PlayOnQuery.class, intent).setup().get();
        // the media service's renderer list (command 14)
        query.onCommand(14, new MediaDevice[] {new MediaDevice("uuid:tv", "Lounge TV", MediaDevice.transportStopped),
                new MediaDevice("uuid:kitchen", "Kitchen", MediaDevice.transportStopped)});
        ListView targets = (ListView) query.findViewById(R.id.media_renderer_list);
        // the phone first, then each renderer
        assertEquals(3, targets.getAdapter().getCount());
        assertEquals("Kitchen", ((TextView) targets.getAdapter().getView(2, null, targets).findViewById(R.id.renderer_name)).getText().toString());
        targets.performItemClick(targets.getAdapter().getView(0, null, targets), 0, 0);
        Intent here = shadowOf(query).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), here.getComponent().getClassName());
        assertEquals(clip.filePath, here.getStringExtra("filepath"));
        targets.performItemClick(targets.getAdapter().getView(2, null, targets), 2, 0);
        Intent there = shadowOf(query).getNextStartedActivity();
        assertEquals(MediaRendererUI.class.getName(), there.getComponent().getClassName());
        assertEquals("uuid:kitchen", there.getStringExtra("device_udn"));
        assertEquals(clip.filePath, there.getStringExtra("filepath"));
    }

    /** The renderer screen takes the media service's lists; with no photo on the phone it closes with 13. */
    @Test
    public void theRendererScreenClosesWhenItsListIsEmpty() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<UPnPServer> service = ServerConnectorTest.startWithRemoteDevice(app);
        try {
            Intent intent = new Intent(context, MediaRendererUI.class).putExtra("device_udn", "uuid:kitchen")
                    .putExtra("container_id", 1).putExtra("child_position", 0);
            MediaRendererUI renderer = Robolectric.buildActivity(MediaRendererUI.class, intent).setup().get();
            for (int i = 0; i < 300 && !renderer.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertEquals(13, shadowOf(renderer).getResultCode());
        } finally {
            ServerConnector.disconnect(app);
            service.destroy();
        }
    }
}
