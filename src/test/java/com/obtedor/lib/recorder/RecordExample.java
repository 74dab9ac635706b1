/*
 * Reads a raw NV21 clip named by system properties, cuts it into frames and feeds every frame to
 * both a buffer-mode and a surface-mode encoder, each writing to its own subfolder of the out
 * folder. The pure-Java H.264 encoder is installed first so both find a video/avc codec. After
 * closing both, it waits for the surface encoder's Handler message, then prints the size of each
 * alive.mp4.
 */
package com.obtedor.lib.recorder;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * 示例: 把NV21原始帧文件分别用buffer模式和surface模式录制为MP4, Robolectric作为Android宿主
 * mvn -B -q test -Dtest=RecordExample -Dframes=FILE -Dwidth=W -Dheight=H -Dout=DIR
 */
@RunWith(RobolectricTestRunner.class)
public class RecordExample {

	@Test
	public void record() throws Exception {
		// Integer.getInteger returns null for a missing property, so unboxing throws if -Dwidth or
		// -Dheight is not given.
		int width = Integer.getInteger("width");
		int height = Integer.getInteger("height");
		File out = new File(System.getProperty("out"));
		DeviceH264Encoder.install(width, height);

		Context context = RuntimeEnvironment.getApplication();
		File bufferDir = new File(out, "buffer");
		File surfaceDir = new File(out, "surface");
		bufferDir.mkdirs();
		surfaceDir.mkdirs();
		VideoEncoderFromBuffer bufferEncoder = new VideoEncoderFromBuffer(context, width, height, bufferDir.getPath());
		VideoEncoderFromSurface surfaceEncoder = new VideoEncoderFromSurface(context, width, height, surfaceDir.getPath());
		HandlerThread thread = new HandlerThread("example");
		thread.start();
		CountDownLatch done = new CountDownLatch(1);
		surfaceEncoder.setHandler(new Handler(thread.getLooper(), msg -> {
			done.countDown();
			return true;
		}));

		// 相机预览帧: 每帧 width*height*3/2 字节
		byte[] clip = Files.readAllBytes(Paths.get(System.getProperty("frames")));
		int frameSize = width * height * 3 / 2;
		// Only whole frames are sent; a partial frame at the end of the clip is dropped.
		for (int i = 0; i + frameSize <= clip.length; i += frameSize) {
			byte[] frame = Arrays.copyOfRange(clip, i, i + frameSize);
			bufferEncoder.encodeFrame(frame);
			surfaceEncoder.encodeFrame(frame);
		}
		bufferEncoder.close();
		surfaceEncoder.close();
		// Waits with no timeout for the first message of any kind from the surface encoder.
		done.await();

		for (File file : new File[] {new File(bufferDir, "alive.mp4"), new File(surfaceDir, "alive.mp4")}) {
			System.out.println(file.getPath() + " " + file.length() + " bytes");
		}
	}
}
