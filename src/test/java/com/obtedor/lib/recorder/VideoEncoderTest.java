/*
 * Runs both encoder subclasses against the pure-Java H.264 codec with synthetic frames and checks
 * what lands on disk. Buffer mode must write a bare stream that starts with an SPS. Surface mode
 * must write an MP4 with one track holding every frame, remove its WIDTHxHEIGHT.mp4 temp file and
 * send 1000 to its Handler. The error test installs the codec only partway through, so its first
 * case runs with no AVC encoder listed.
 */
package com.obtedor.lib.recorder;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class VideoEncoderTest {
	private static final int WIDTH = 64;
	private static final int HEIGHT = 48;
	private static final int FRAMES = 5;

	@Rule
	public TemporaryFolder mDir = new TemporaryFolder();
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void bufferJobWritesH264Stream() throws Exception {
		DeviceH264Encoder.install(WIDTH, HEIGHT);
		record(new VideoEncoderFromBuffer(mContext, WIDTH, HEIGHT, mDir.getRoot().getPath()));
		// Buffer mode writes alive.mp4, but the content is a bare Annex-B stream rather than an
		// MP4 container.
		assertH264(new File(mDir.getRoot(), "alive.mp4"));
	}

	@Test
	public void surfaceJobMakesMp4AndSends1000() throws Exception {
		DeviceH264Encoder.install(WIDTH, HEIGHT);
		VideoEncoderFromSurface encoder = new VideoEncoderFromSurface(mContext, WIDTH, HEIGHT, mDir.getRoot().getPath());
		CountDownLatch done = listen(encoder);
		record(encoder);
		assertTrue(done.await(30, SECONDS));
		// Once the MP4 exists, the temp file named after the frame size is gone.
		assertFalse(new File(mDir.getRoot(), WIDTH + "x" + HEIGHT + ".mp4").exists());
		Movie movie = MovieCreator.build(new File(mDir.getRoot(), "alive.mp4").getPath());
		assertEquals(1, movie.getTracks().size());
		// Each of the FRAMES frames fed in becomes exactly one sample.
		assertEquals(FRAMES, movie.getTracks().get(0).getSamples().size());
	}

	@Test
	public void defaultFolderIsExternalFilesDir() throws Exception {
		DeviceH264Encoder.install(WIDTH, HEIGHT);
		// This constructor takes no folder, so the output goes to the default folder.
		record(new VideoEncoderFromBuffer(mContext, WIDTH, HEIGHT));
		assertH264(new File(mContext.getExternalFilesDir(null), "alive.mp4"));
	}

	@Test
	public void errorPaths() throws Exception {
		// No AVC encoder listed: nothing is written, close is quiet
		record(new VideoEncoderFromBuffer(mContext, WIDTH, HEIGHT, mDir.getRoot().getPath()));
		assertEquals(0, mDir.getRoot().list().length);

		// A null frame is ignored; closing before any frame gives no MP4: the temp file stays and no 1000 comes
		VideoEncoderFromSurface encoder = new VideoEncoderFromSurface(mContext, WIDTH, HEIGHT, mDir.getRoot().getPath());
		CountDownLatch done = listen(encoder);
		encoder.encodeFrame(null);
		encoder.close();
		assertFalse(done.await(1, SECONDS));
		assertTrue(new File(mDir.getRoot(), WIDTH + "x" + HEIGHT + ".mp4").exists());
		assertFalse(new File(mDir.getRoot(), "alive.mp4").exists());

		// Failed writes (no folder yet) give the codec its buffers back, so later frames still reach the temp file
		DeviceH264Encoder.install(WIDTH, HEIGHT);
		File later = new File(mDir.getRoot(), "later");
		encoder = new VideoEncoderFromSurface(mContext, WIDTH, HEIGHT, later.getPath());
		feed(encoder, 10); // as many as Robolectric's codec has buffers
		// All 10 earlier writes failed; now that the folder exists, one more frame must still get
		// a free buffer and reach the temp file.
		assertTrue(later.mkdir());
		feed(encoder, 1);
		assertTrue(new File(later, WIDTH + "x" + HEIGHT + ".mp4").length() > 0);
	}

	private static void record(BaseVideoEncoder encoder) {
		feed(encoder, FRAMES);
		encoder.close();
	}

	private static void feed(BaseVideoEncoder encoder, int frames) {
		byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
		for (int n = 0; n < frames; n++) {
			for (int i = 0; i < frame.length; i++) {
				// Each frame differs: byte i is i % WIDTH plus 8 per frame index, wrapping within
				// a byte, so frame 2 starts 16,17,18.
				frame[i] = (byte) (i % WIDTH + n * 8);
			}
			encoder.encodeFrame(frame);
		}
	}

	private static CountDownLatch listen(BaseVideoEncoder encoder) {
		// The Handler runs on a looper thread of its own, so messages can arrive while the test
		// thread blocks on the latch.
		HandlerThread thread = new HandlerThread("recorder");
		thread.start();
		CountDownLatch done = new CountDownLatch(1);
		encoder.setHandler(new Handler(thread.getLooper(), msg -> {
			// Other message codes are ignored, so only 1000 releases the latch.
			if (msg.what == 1000) {
				done.countDown();
			}
			return true;
		}));
		return done;
	}

	// Annex-B start code, then an SPS (NAL type 7)
	private static void assertH264(File file) throws Exception {
		byte[] data = Files.readAllBytes(file.toPath());
		assertArrayEquals(new byte[] {0, 0, 0, 1}, Arrays.copyOf(data, 4));
		// The low five bits of the first NAL header byte give its type.
		assertEquals(7, data[4] & 0x1f);
	}
}
