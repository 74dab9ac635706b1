/*
 * Encodes frames to H.264 with a MediaCodec and appends the raw encoded bytes to a temporary file,
 * then converts that stream into an MP4 with mp4parser when closed. The constructor configures the
 * encoder for semi-planar YUV 420 input and opens a FileOutputStream on tempFileName. The
 * synchronized encodeFrame queues one frame and drains ready output into that stream. close stops
 * the codec, closes the stream, and starts a thread that writes fileName and, only on success,
 * deletes the temporary file and sends message 1000 to handler.
 */
package com.obtedor.lib.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.H264TrackImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 将视频数据编码为H264裸流写入临时文件,关闭时转换为MP4文件,生成的视频文件没有音频
 */
@SuppressLint("NewApi")
public class VideoEncoderFromSurface extends BaseVideoEncoder {
	private static final String TAG = "VideoEncoderFromSurface";

	private FileOutputStream mFileOutputStream = null;
	/**
	 * Built as FILE_NAME_BASE + width + "x" + height + ".mp4", for example FILE_NAME_BASE +
	 * "640x480.mp4"; it holds a raw H.264 stream despite the extension.
	 */
	private String tempFileName = null;


	public VideoEncoderFromSurface(Context context, int width, int height) {
		this(context, width, height, null);
	}

	@SuppressLint("NewApi")
	public VideoEncoderFromSurface(Context context, int width, int height,String targetDir) {
		super(context, width, height,targetDir);

		Log.i(TAG, "VideoEncoderFromSurface()");
		// 创建MediaFormat并进行配置
		MediaFormat format = MediaFormat.createVideoFormat("video/avc",mWidth, mHeight);
		format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE); // 视频的码率
		format.setInteger(MediaFormat.KEY_FRAME_RATE, 25); // 帧率
		// The input color format is fixed here rather than queried from the codec.
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT,MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL,25);
		Log.d(TAG, "format: " + format);

		// 创建编码器并启动
		try {
			mMediaCodec = MediaCodec.createEncoderByType("video/avc");
			mMediaCodec.configure(format, null, null,MediaCodec.CONFIGURE_FLAG_ENCODE);
			mMediaCodec.start();
		} catch(IOException e) {
			e.printStackTrace();
		}

		tempFileName=FILE_NAME_BASE+mWidth+"x"+mHeight+".mp4";
		// Unlike tempFileName, this path puts File.separator between FILE_NAME_BASE and the name.
		fileName=FILE_NAME_BASE+File.separator+"alive.mp4";
		// 配置输出文件
		try {
			// A failure here is swallowed; encodeFrame tries to open the stream again when it
			// first has output.
			mFileOutputStream = new FileOutputStream(tempFileName);
		} catch (Exception e) {
		}
	}


	@Override
	public synchronized void encodeFrame(byte[] input) throws IllegalStateException {
		if(mMediaCodec==null||input==null){
			return ;
		}

		NV21toI420SemiPlanar(input, mFrameData, mWidth, mHeight);
		ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
		ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();

		// Waits up to 10 ms; a negative index drops this frame.
		int inputBufIndex = mMediaCodec.dequeueInputBuffer(10000);
		if (inputBufIndex >= 0) {
			ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
			inputBuffer.clear();
			inputBuffer.put(mFrameData);
			// Every frame is stamped 0; only the encoded bytes are written out, so the timestamp
			// is not kept anyway.
			mMediaCodec.queueInputBuffer(inputBufIndex, 0, mFrameData.length, 0, 0);
		}

		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		// This first dequeue does not wait; the ones inside the loop wait up to 10 ms each.
		int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(info, 0);
		// The next dequeue runs after every branch, so status codes do not end the loop; it stops
		// at the first negative index that follows.
		do {
			if(outputBufferIndex== MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED){
				outputBuffers = mMediaCodec.getOutputBuffers();
			}
			else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				// The format is read and discarded, since nothing is muxed here.
				mMediaCodec.getOutputFormat();
			}
			else if (outputBufferIndex < 0) {

			}else {
				ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
				outputBuffer.position(info.offset);
				outputBuffer.limit(info.offset + info.size);
				// Codec-config buffers are not filtered, so they are written into the stream along
				// with the frames.
				byte[] outData = new byte[info.size];
				outputBuffer.get(outData);

				// Restores the position to where the codec reported the data starts.
				outputBuffer.position(info.offset);

				try {
					if(mFileOutputStream == null) {
						mFileOutputStream = new FileOutputStream(tempFileName);
					}
					mFileOutputStream.write(outData);
				} catch (Exception ioe) {
					Log.w(TAG, "failed writing debug data to file");
					// The buffer goes back to the codec, else encoding stalls once all are held.
					mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
					return;
				}

				mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
			}

			outputBufferIndex = mMediaCodec.dequeueOutputBuffer(info,10000 );
		} while(outputBufferIndex>=0);
	}

	@Override
	@SuppressLint("NewApi")
	public void close() {
		try {
			mMediaCodec.stop();
			mMediaCodec.release();
			mMediaCodec = null;
		}catch(Exception e) {
			e.printStackTrace();
		}

		try {
			// The stream is closed before the thread starts, so every written byte is in the file
			// before it is parsed; close returns before the MP4 exists.
			mFileOutputStream.close();
			new Thread(){
				@Override
				public void run(){
					h264ToMp4();
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void h264ToMp4(){
		DataSource channel = null;
		FileOutputStream fos = null;
		try {
			channel = new FileDataSourceImpl(tempFileName);
			// H264TrackImpl parses the raw stream from the file into a track that
			// DefaultMp4Builder can wrap.
			H264TrackImpl h264Track = new H264TrackImpl(channel);
			Movie movie = new Movie();
			movie.addTrack(h264Track);
			Container out = new DefaultMp4Builder().build(movie);
			fos = new FileOutputStream(new File(fileName));
			out.writeContainer(fos.getChannel());
			fos.close();
			// The raw stream is deleted and message 1000 sent only once the conversion succeeded;
			// on failure the raw stream stays in tempFileName.
			new File(tempFileName).delete();
			if(handler!=null){
				handler.sendEmptyMessage(1000);
			}
		} catch (Exception e) {
			e.printStackTrace();

		}finally{
			try {
				if (channel != null) { channel.close(); }
				// On success fos was already closed, and closing a FileOutputStream again has no
				// effect.
				if (fos != null) { fos.close(); }
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
