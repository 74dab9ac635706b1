/*
 * Holds what the recording encoders share: frame size, one YUV420 frame buffer, the output folder
 * and an optional Handler, while subclasses supply encodeFrame and close. The static helpers are
 * used in order: find the first listed encoder for a MIME type, take its first semi-planar color
 * format, then swap NV21's V,U pairs into the U,V order that such a format expects.
 */
package com.obtedor.lib.recorder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Handler;

import java.io.File;

/**
 * 视频编码器基类: 保存帧尺寸、输出目录, 并提供编码器选择和NV21转换
 */
public abstract class BaseVideoEncoder {
	// 视频的码率
	protected static final int BIT_RATE = 2000000;

	protected int mWidth;
	protected int mHeight;
	protected int mColorFormat;
	protected MediaCodec mMediaCodec;
	// 一帧YUV420数据
	protected byte[] mFrameData;
	protected String fileName;
	// 输出目录, 以File.separator结尾
	protected String FILE_NAME_BASE;
	// 生成MP4后收到消息1000
	protected Handler handler;

	public BaseVideoEncoder(Context context, int width, int height, String targetDir) {
		mWidth = width;
		mHeight = height;
		// Full Y plane plus U and V at a quarter size each, so a 64x48 frame needs 3072 + 1536 =
		// 4608 bytes; odd sizes round down in the integer division.
		mFrameData = new byte[width * height * 3 / 2];
		// 未指定目录时使用应用自己的外部文件目录
		if (targetDir == null) {
			targetDir = context.getExternalFilesDir(null).getPath();
		}
		FILE_NAME_BASE = targetDir + File.separator;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public abstract void encodeFrame(byte[] input);

	public abstract void close();

	/**
	 * 返回第一个支持mimeType的编码器, 没有时返回null
	 */
	protected static MediaCodecInfo selectCodec(String mimeType) {
		int numCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (!codecInfo.isEncoder()) {
				continue;
			}
			for (String type : codecInfo.getSupportedTypes()) {
				// Case is ignored, so VIDEO/AVC matches video/avc; list order decides which
				// encoder wins when several match.
				if (type.equalsIgnoreCase(mimeType)) {
					return codecInfo;
				}
			}
		}
		return null;
	}

	/**
	 * 返回编码器支持的第一个YUV420半平面颜色格式, 没有时返回0
	 */
	protected static int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {
		MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
		for (int colorFormat : capabilities.colorFormats) {
			switch (colorFormat) {
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
			case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
				return colorFormat;
			}
		}
		// Planar-only encoders end here, since COLOR_FormatYUV420Planar is not one of the three
		// cases above.
		return 0;
	}

	/**
	 * NV21 (Y, 然后V,U交错) 转为 NV12 (Y, 然后U,V交错)
	 */
	protected static void NV21toI420SemiPlanar(byte[] nv21bytes, byte[] i420bytes, int width, int height) {
		int ySize = width * height;
		System.arraycopy(nv21bytes, 0, i420bytes, 0, ySize);
		// Walks the chroma bytes from ySize to 1.5*ySize in pairs, swapping each pair; for a 4x2
		// frame, bytes 8..11 go from V0,U0,V1,U1 to U0,V0,U1,V1. Both arrays need at least
		// ySize*3/2 bytes.
		for (int i = ySize; i < ySize * 3 / 2; i += 2) {
			i420bytes[i] = nv21bytes[i + 1];
			i420bytes[i + 1] = nv21bytes[i];
		}
	}
}
