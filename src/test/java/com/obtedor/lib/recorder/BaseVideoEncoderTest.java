/*
 * Checks BaseVideoEncoder's static helpers under Robolectric: the NV21 swap on a tiny frame, and
 * encoder and color-format selection against codecs registered in ShadowMediaCodecList, including
 * the cases where nothing matches.
 */
package com.obtedor.lib.recorder;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class BaseVideoEncoderTest {

	@Test
	public void nv21BecomesSemiPlanarUV() {
		// 4x2 frame: 8 Y bytes, then the V,U pairs
		byte[] nv21 = {1, 2, 3, 4, 5, 6, 7, 8, 10, 20, 11, 21};
		byte[] out = new byte[nv21.length];
		BaseVideoEncoder.NV21toI420SemiPlanar(nv21, out, 4, 2);
		// Y bytes are untouched, and each chroma pair, 10,20 and 11,21, comes out reversed.
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 20, 10, 21, 11}, out);
	}

	@Test
	public void selectsFirstEncoderOfTypeAndSemiPlanarFormat() {
		// MediaCodecList reads its codecs once, so all are listed before the first query
		addCodec("avc.decoder", "video/avc", false, COLOR_FormatYUV420SemiPlanar);
		// An encoder of another type, which the AVC search must pass over, as it must the AVC
		// decoder above.
		addCodec("hevc.encoder", "video/hevc", true, COLOR_FormatYUV420SemiPlanar);
		// The only AVC encoder; its planar format is listed first, so selectColorFormat has to
		// skip it and return the packed semi-planar one.
		addCodec("avc.encoder", "video/avc", true, COLOR_FormatYUV420Planar, COLOR_FormatYUV420PackedSemiPlanar);
		addCodec("planar.encoder", "video/mp4v-es", true, COLOR_FormatYUV420Planar);
		// No codec lists an audio type, so the loop runs out and null comes back.
		assertNull(BaseVideoEncoder.selectCodec("audio/mp4a-latm"));

		// An upper-case query shows that the type match ignores case.
		MediaCodecInfo codec = BaseVideoEncoder.selectCodec("VIDEO/AVC");
		assertEquals("avc.encoder", codec.getName());
		assertEquals(COLOR_FormatYUV420PackedSemiPlanar, BaseVideoEncoder.selectColorFormat(codec, "video/avc"));

		codec = BaseVideoEncoder.selectCodec("video/mp4v-es");
		// This encoder offers only a planar format, so no semi-planar format is found and 0 is
		// returned.
		assertEquals(0, BaseVideoEncoder.selectColorFormat(codec, "video/mp4v-es"));
	}

	private static void addCodec(String name, String mimeType, boolean encoder, int... colorFormats) {
		// Each codec gets one MIME type at a fixed 64x48 size, with the encoder flag set on both
		// the info and its capabilities.
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
				.setCapabilities(CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(MediaFormat.createVideoFormat(mimeType, 64, 48))
						.setIsEncoder(encoder).setColorFormats(colorFormats).build())
				.build());
	}
}
