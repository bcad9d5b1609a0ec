/*
 * Drives HttpUtils.downloadFile against a MockWebServer and checks the file left on disk. Events
 * records which listener callbacks fired. Each test waits through MainLoop until done, cancel or
 * failure ends the download. The cases cover creating missing folders, resuming or restarting a
 * partial file, a chunked reply, an error status, cancelling mid-stream, and TLS with both the
 * default client and a caller-set client.
 */
package com.brisanor.lib_network.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brisanor.lib_network.MainLoop;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public final MockWebServer server = new MockWebServer();
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Records only the callbacks that start or end a download. failCode starts at -1, so it stays
     * -1 unless onDownloadFail passes a code.
     */
    static class Events implements DownloadListener {
        boolean started;
        boolean done;
        boolean canceled;
        int failCode = -1;
        Throwable failure;

        @Override
        public void onStartDownload(long totalSize, boolean supportBreakPoint) {
            started = true;
        }

        @Override
        public void onDownloadFail(int code, Throwable e) {
            failCode = code;
            failure = e;
        }

        @Override
        public void noEnoughMemoryAvailable(long size) {
        }

        @Override
        public void onProgress(long hasRead, long allSize, float speed, boolean isDone) {
            // The flag is OR-ed so that a later progress call with isDone false cannot clear done.
            done |= isDone;
        }

        @Override
        public void onFileWriteFail(Throwable e) {
        }

        @Override
        public void onMakeFileFail(Throwable e) {
        }

        @Override
        public void onDownloadCancel() {
            canceled = true;
        }

        /**
         * Every wait uses this condition, so a download that never ends makes MainLoop time out.
         */
        boolean ended() {
            return done || canceled || failure != null;
        }
    }

    /**
     * Returns a reply with the given body and an Accept-Ranges: bytes header, for cases where the
     * server should look resumable.
     */
    private static MockResponse ranged(String body) {
        return new MockResponse().setBody(body).setHeader("Accept-Ranges", "bytes");
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /**
     * Downloads the server's /f into the given file and returns once the download has ended.
     */
    private Events download(File file) throws Exception {
        Events events = new Events();
        HttpUtils.downloadFile(server.url("/f").toString(), file, events);
        MainLoop.until(events::ended);
        return events;
    }

    @Test
    public void downloadsIntoANewFolder() throws Exception {
        server.enqueue(ranged("0123456789"));
        // Neither new nor new/dir exists yet, so success shows that the folder-and-name overload
        // creates the missing directories.
        File dir = new File(folder.getRoot(), "new/dir");
        Events events = new Events();
        HttpUtils.downloadFile(server.url("/f").toString(), dir.getPath(), "f.txt", events);
        MainLoop.until(events::ended);
        assertTrue(events.done);
        assertEquals("0123456789", read(new File(dir, "f.txt")));
    }

    @Test
    public void resumesAppendsRestartsAndReportsErrors() throws Exception {
        File file = folder.newFile("part.txt");
        // Five bytes already on disk make the request ask for bytes=5-. The 206 reply then appends
        // 56789, giving 0123456789.
        Files.write(file.toPath(), "01234".getBytes());
        // The status decides, not Accept-Ranges: 206 without the header appends, 200 with it restarts.
        server.enqueue(new MockResponse().setBody("56789").setResponseCode(206));
        assertTrue(download(file).done);
        assertEquals("bytes=5-", server.takeRequest().getHeader("Range"));
        assertEquals("0123456789", read(file));

        // Two bytes are on disk, but the reply is a 200, so the file is replaced rather than
        // appended and ends as abcdef.
        Files.write(file.toPath(), "xx".getBytes());
        server.enqueue(ranged("abcdef"));
        assertTrue(download(file).done);
        assertEquals("abcdef", read(file));

        // A reply without Content-Length is done when its stream ends.
        server.enqueue(new MockResponse().setChunkedBody("chunked", 3));
        // This file is not created beforehand, so the case also covers a target that does not
        // exist yet.
        File chunked = new File(folder.getRoot(), "chunked");
        assertTrue(download(chunked).done);
        assertEquals("chunked", read(chunked));

        server.enqueue(new MockResponse().setResponseCode(404));
        // The reply's status code reaches onDownloadFail unchanged.
        assertEquals(404, download(folder.newFile("missing")).failCode);
    }

    @Test
    public void cancelEndsInOnDownloadCancel() throws Exception {
        // 64 KiB sent at 1 KiB every 100 ms takes about 6.4 seconds, which leaves ample time to
        // cancel while the body is still streaming.
        server.enqueue(ranged("").setBody(new Buffer().write(new byte[64 * 1024]))
                .throttleBody(1024, 100, TimeUnit.MILLISECONDS));
        Events events = new Events();
        RequestHandle handle = HttpUtils.downloadFile(server.url("/big").toString(), folder.newFile("big"), events);
        // Waiting for onStartDownload makes sure the call is running before it is cancelled.
        MainLoop.until(() -> events.started);
        handle.cancel();
        // The handle holds its call weakly, so it is asked while the call still runs.
        assertTrue(handle.isCanceled());
        MainLoop.until(events::ended);
        assertTrue(events.canceled);
    }

    @Test
    public void defaultClientRefusesUntrustedServerAndCallerClientIsUsed() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        // The client in use at this point, before setHttpClient replaces it, fails the handshake
        // against this self-signed certificate with an SSLException.
        assertTrue(download(folder.newFile("refused")).failure instanceof SSLException);

        HeldCertificate otherHost = new HeldCertificate.Builder().addSubjectAlternativeName("other.example").build();
        // Builds a trust manager that trusts both held certificates: the one for localhost and the
        // one for another host name.
        X509TrustManager trustManager = new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate())
                .addTrustedCertificate(otherHost.certificate()).build().trustManager();
        // The current client is saved and restored in finally, so later tests in the same JVM get
        // it back even if an assertion fails.
        OkHttpClient original = HttpUtils.getDefaultHttpClient();
        // From here on, downloads use this caller-built client with SSLSocketFactoryCompat and the
        // trust manager built above.
        HttpUtils.setHttpClient(new OkHttpClient.Builder()
                .sslSocketFactory(new SSLSocketFactoryCompat(trustManager), trustManager)
                .hostnameVerifier(new TrustAllHostnameVerifier()).build());
        try {
            // A trusted certificate for another host is still refused.
            server.useHttps(new HandshakeCertificates.Builder().heldCertificate(otherHost).build().sslSocketFactory(), false);
            assertTrue(download(folder.newFile("other")).failure instanceof SSLPeerUnverifiedException);

            // After switching back to the localhost certificate, the same caller client completes
            // the download.
            server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
            server.enqueue(ranged("secure"));
            File file = new File(folder.getRoot(), "secure");
            assertTrue(download(file).done);
            assertEquals("secure", read(file));
        } finally {
            HttpUtils.setHttpClient(original);
        }
    }
}
