/*
 * Stand-in for the device's H.264 ("video/avc") hardware encoder, which Robolectric does not have.
 * install lists it in MediaCodecList and registers it with Robolectric's MediaCodec; each NV12
 * frame queued is encoded for real by jcodec's pure-Java H.264 encoder.
 */
package com.obtedor.lib.recorder;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;

public class DeviceH264Encoder implements ShadowMediaCodec.CodecConfig.Codec {
	public static final String NAME = "device.h264.encoder";

	private final H264Encoder mEncoder = H264Encoder.createH264Encoder();
	private final Picture mPicture;

	private DeviceH264Encoder(int width, int height) {
		mPicture = Picture.create(width, height, ColorSpace.YUV420J);
	}

	/** Installs the encoder for one frame size; Robolectric clears it after each test. */
	public static void install(int width, int height) {
		MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(NAME).setIsEncoder(true)
				.setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
						.setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build())
				.build());
		int frameSize = width * height * 3 / 2;
		for (String name : new String[] {NAME, "video/avc"}) {
			ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(frameSize, frameSize * 2,
					new DeviceH264Encoder(width, height)));
		}
	}

	/** Reads one NV12 frame (Y plane, then U,V pairs) and writes its Annex-B H.264 stream. */
	@Override
	public void process(ByteBuffer in, ByteBuffer out) {
		// Input is always read as NV12, whatever color format the codec was configured with, and
		// jcodec does the encoding; a real device encoder reads the configured format.
		byte[] y = mPicture.getPlaneData(0);
		byte[] u = mPicture.getPlaneData(1);
		byte[] v = mPicture.getPlaneData(2);
		for (int i = 0; i < y.length; i++) {
			y[i] = (byte) ((in.get() & 0xff) - 128);
		}
		for (int i = 0; i < u.length; i++) {
			u[i] = (byte) ((in.get() & 0xff) - 128);
			v[i] = (byte) ((in.get() & 0xff) - 128);
		}
		out.put(mEncoder.encodeFrame(mPicture, ByteBuffer.allocate(out.capacity())).getData());
	}
}
