/*
 * Tests FileDownloader through the intents it is started with and the local broadcasts it sends,
 * against a LoopbackServer. Extras go under the EXTRA prefix and broadcast actions under PREFIX.
 * setUp registers the Broadcasts receiver for all five actions before creating the service, so no
 * report is missed. One controller serves the whole test, and start() gives each intent a rising
 * start id. The cases cover a full download with echoed extras, naming from the URI, keeping a
 * file, errors that leave no file, missing parameters, and which cancels take effect.
 */
package com.ixdato.roqya.Sheikhs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    static final String PREFIX = "com.ixdato.roqya.Sheikhs.FileDownloader.broadcast.";
    static final String EXTRA = "com.ixdato.roqya.Sheikhs.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private LoopbackServer server;
    private Broadcasts broadcasts;
    private ServiceController<FileDownloader> controller;
    /**
     * Per-test start ids, separate from the static counter in Broadcasts.
     */
    private int startId;
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
        broadcasts = new Broadcasts(app, PREFIX + "DOWNLOADING", PREFIX + "PROGRESS", PREFIX + "DOWNLOADED", PREFIX + "ERROR", PREFIX + "CANCELLED");
        controller = Robolectric.buildService(FileDownloader.class).create();
        dir = new File(app.getCacheDir(), "downloads");
        // The directory must exist so that a path to it can be passed as the target in the naming
        // test.
        dir.mkdirs();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent download(String fromUri, String toPath) {
        Intent intent = new Intent(app, FileDownloader.class);
        // A null argument leaves the extra out entirely, which is the case
        // reportsMissingParameters depends on.
        if (fromUri != null) intent.putExtra(EXTRA + "FROM_URI", fromUri);
        if (toPath != null) intent.putExtra(EXTRA + "TO_PATH", toPath);
        return intent;
    }

    private void start(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    @Test
    public void downloadsToAPathAndEchoesTheCallersExtras() throws Exception {
        byte[] body = LoopbackServer.bytes(5000);
        server.serve("/track.mp3", "audio/mpeg", body);
        File target = new File(dir, "saved.mp3");
        Intent intent = download(server.url("/track.mp3"), target.getPath());
        // An extra the downloader does not know must come back unchanged on DOWNLOADED.
        intent.putExtra("caller.TAG", "mine");
        start(intent);

        Intent done = broadcasts.await(PREFIX + "DOWNLOADED");
        assertEquals(server.url("/track.mp3"), done.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(target.getAbsolutePath(), done.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("mine", done.getStringExtra("caller.TAG"));
        assertNotNull(broadcasts.find(PREFIX + "DOWNLOADING"));
        Intent progress = broadcasts.find(PREFIX + "PROGRESS");
        // find returns the first PROGRESS report; for this 5000-byte body it is expected to show
        // all 5000 of 5000 bytes.
        assertEquals(5000L, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(5000L, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void namesTheFileFromTheUriWhenGivenADirectory() throws Exception {
        server.serve("/surah.mp3", "audio/mpeg", LoopbackServer.bytes(100));
        // Given a directory, the file is expected to take the URI's last segment, giving surah.mp3
        // inside dir.
        start(download(server.url("/surah.mp3"), dir.getPath()));

        Intent done = broadcasts.await(PREFIX + "DOWNLOADED");
        assertEquals(new File(dir, "surah.mp3").getAbsolutePath(), done.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(new File(dir, "surah.mp3").isFile());
    }

    @Test
    public void keepsAnExistingFileWithoutOverwrite() throws Exception {
        File target = new File(dir, "kept.mp3");
        Files.write(target.toPath(), new byte[] {1, 2, 3});
        // A fetch from a closed port would fail, so DOWNLOADED with no DOWNLOADING shows the
        // existing file was kept without a request.
        Intent intent = download(LoopbackServer.closedPortUrl(), target.getPath());
        intent.putExtra(EXTRA + "OVERWRITE", false);
        start(intent);

        broadcasts.await(PREFIX + "DOWNLOADED");
        assertNull(broadcasts.find(PREFIX + "DOWNLOADING"));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void reportsRefusedContentMissingPagesAndClosedPortsWithNoFileLeft() throws Exception {
        // Its type carries a charset parameter, yet it is expected to be refused by the bare
        // "text/html" entry in the list.
        server.serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
        server.handle("/missing.mp3", exchange -> LoopbackServer.reply(exchange, 404, "text/plain", new byte[0]));
        String[] uris = {server.url("/page.mp3"), server.url("/missing.mp3"), LoopbackServer.closedPortUrl()};
        for (String uri : uris) {
            // Cleared each pass, so await and find only see the reports for this URI.
            broadcasts.received.clear();
            File target = new File(dir, "failed.mp3");
            Intent intent = download(uri, target.getPath());
            intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
            start(intent);

            Intent error = broadcasts.await(PREFIX + "ERROR");
            assertEquals(uri, error.getStringExtra(EXTRA + "FROM_URI"));
            assertFalse(error.getStringExtra(EXTRA + "ERROR_MESSAGE").isEmpty());
            assertNull(broadcasts.find(PREFIX + "DOWNLOADED"));
            assertFalse(uri, target.exists());
            // Neither the target nor its .part file may remain after a failure.
            assertFalse(new File(dir, "failed.mp3.part").exists());
        }
    }

    @Test
    public void reportsMissingParameters() {
        // Both a missing source and a missing target are expected to report this same message.
        String message = app.getString(R.string.error_invalid_parameters);
        start(download(null, dir.getPath()));
        assertEquals(message, broadcasts.await(PREFIX + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        broadcasts.received.clear();
        start(download("http://127.0.0.1/x.mp3", null));
        assertEquals(message, broadcasts.await(PREFIX + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsTheRunningDownloadUnlessItIsStaleOrForAnotherUri() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        server.serveHeld("/long.mp3", release);
        String uri = server.url("/long.mp3");
        File target = new File(dir, "long.mp3");
        Intent intent = download(uri, target.getPath());
        // The running download has timestamp 1000. A cancel stamped 999 is older and one for
        // another URI does not match, so only the 2000 cancel should stop it.
        intent.putExtra(EXTRA + "TIMESTAMP", 1000L);
        start(intent);
        broadcasts.await(PREFIX + "PROGRESS");

        Intent stale = new Intent("com.ixdato.roqya.Sheikhs.FileDownloader.action.CANCEL");
        stale.putExtra(EXTRA + "FROM_URI", uri);
        stale.putExtra(EXTRA + "TIMESTAMP", 999L);
        // Called directly on the same instance, so each cancel arrives while the first download is
        // still in progress.
        controller.get().onStartCommand(stale, 0, ++startId);
        Intent other = new Intent("com.ixdato.roqya.Sheikhs.FileDownloader.action.CANCEL");
        other.putExtra(EXTRA + "FROM_URI", server.url("/other.mp3"));
        controller.get().onStartCommand(other, 0, ++startId);
        // Gives the two non-matching cancels time to act; neither may produce CANCELLED.
        Broadcasts.idleFor(50);
        assertNull(broadcasts.find(PREFIX + "CANCELLED"));

        Intent cancel = new Intent("com.ixdato.roqya.Sheikhs.FileDownloader.action.CANCEL");
        cancel.putExtra(EXTRA + "FROM_URI", uri);
        cancel.putExtra(EXTRA + "TIMESTAMP", 2000L);
        controller.get().onStartCommand(cancel, 0, ++startId);
        // Released only after the matching cancel, so the download is still running when that
        // cancel arrives.
        release.countDown();

        assertEquals(uri, broadcasts.await(PREFIX + "CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
        // Waits up to ten seconds for the .part file to go, then idles once more so that a late
        // DOWNLOADED would be seen.
        long end = System.currentTimeMillis() + 10000;
        while (new File(dir, "long.mp3.part").exists() && System.currentTimeMillis() < end) Broadcasts.idleFor(20);
        Broadcasts.idleFor(100);
        assertFalse(target.exists());
        assertFalse(new File(dir, "long.mp3.part").exists());
        assertNull(broadcasts.find(PREFIX + "DOWNLOADED"));
    }
}
