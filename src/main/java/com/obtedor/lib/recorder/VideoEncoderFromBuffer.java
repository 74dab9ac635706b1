/*
 * Encodes camera frames to H.264 with a MediaCodec in ByteBuffer mode and writes them into an MP4
 * file through a MediaMuxer. The constructor picks an AVC encoder, configures and starts it, and
 * opens the muxer on FILE_NAME_BASE + "alive.mp4". Each encodeFrame call queues one frame and
 * drains whatever output is ready. close then stops and releases both. The muxer track is added
 * lazily, on the first format change or the first non-empty sample, and mMuxerStarted and
 * mTrackIndex record that; timestamps count microseconds from construction.
 */
package com.obtedor.lib.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/***
 * 使用buffer模式编写码视频数据
 */
@SuppressLint("NewApi")
public class VideoEncoderFromBuffer extends BaseVideoEncoder {
    
	private MediaCodec.BufferInfo mBufferInfo;
	private MediaMuxer mMuxer;
    
	/**
	 * -1 means no track yet; it is replaced by the index that addTrack returns.
	 */
	private int mTrackIndex = -1;
	private boolean mMuxerStarted;
	/**
	 * System.nanoTime() reference from which every presentation timestamp is measured.
	 */
	private long mStartTime = 0;
	
	
	public VideoEncoderFromBuffer(Context context, int width, int height) {
		this(context, width, height, null);
	}

	@SuppressLint("NewApi")
	public VideoEncoderFromBuffer(Context context, int width, int height,String filePath) {
		super(context, width, height,filePath);
		
		mBufferInfo = new MediaCodec.BufferInfo();
		
		MediaCodecInfo codecInfo = selectCodec("video/avc");
		// Returning here leaves the codec and muxer uncreated.
		if (codecInfo == null) {
			// Unable to find an appropriate codec for this format.
			return;
		}
		mColorFormat = selectColorFormat(codecInfo, "video/avc");
		
		// 配置编码器
		MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc",mWidth, mHeight);
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
		mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
		mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,mColorFormat);
		// KEY_I_FRAME_INTERVAL is in seconds, so 25 asks for a key frame every 25 seconds, not
		// every 25 frames.
		mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL,25);
			
		// 初始化并启动编码器
		try {
			mMediaCodec = MediaCodec.createByCodecName(codecInfo.getName());
			// No surface and no crypto are passed, and CONFIGURE_FLAG_ENCODE makes the codec an
			// encoder, so frames arrive through input ByteBuffers.
			mMediaCodec.configure(mediaFormat, null, null,MediaCodec.CONFIGURE_FLAG_ENCODE);
			mMediaCodec.start();
		} catch(IOException e) {
			e.printStackTrace();
		}

		// 配置文件尚未开始写入
		fileName=FILE_NAME_BASE+"alive.mp4";
		// The clock starts at construction, so a first frame sent 2 s later is stamped 2,000,000
		// µs, not 0.
		mStartTime = System.nanoTime();
		try {
			mMuxer = new MediaMuxer(fileName, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mTrackIndex = -1;
		mMuxerStarted = false;
	}

	@Override
	public void encodeFrame(byte[] input) throws IllegalStateException {
		if(mMediaCodec==null){
			
			return ;
		}
		
		// If the constructor failed to create the muxer, creation is retried here and the current
		// frame is dropped; the next call encodes normally once it exists.
		if(mMuxer==null){
			try {
				mMuxer = new MediaMuxer(fileName, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ;
		}
		
		long presentationTimeUs=0;
		NV21toI420SemiPlanar(input, mFrameData, mWidth, mHeight);
		
		ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
		ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();
		
		
		int inputBufIndex=0;
		try
		{
			// Waits up to 10,000 µs (10 ms) for a free input buffer; an IllegalStateException,
			// thrown when the codec is not executing, drops the frame.
			inputBufIndex= mMediaCodec.dequeueInputBuffer(10000);
		}
		catch(IllegalStateException ee)
		{
		    return;
		}
		
		// A negative index means no input buffer freed up in time; the frame is lost, but ready
		// output is still drained below.
		if (inputBufIndex >= 0) {
			
			// Example: 40,000,000 ns after construction gives 40,000,000 / 1000 = 40,000 µs.
			presentationTimeUs= (System.nanoTime()-mStartTime)/1000;
			
			
			ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
			inputBuffer.clear();
			inputBuffer.put(mFrameData);
			mMediaCodec.queueInputBuffer(inputBufIndex, 0, mFrameData.length, presentationTimeUs, 0);
		}

		// get output data
		int outputBufferIndex= mMediaCodec.dequeueOutputBuffer( mBufferInfo, 10000);
		// Only a real buffer index fetches the next one, so a buffers-changed or format-changed
		// status ends the loop after being handled; the rest is drained on the next call.
		do {
			if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				outputBuffers = mMediaCodec.getOutputBuffers();
			}
			else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				MediaFormat newFormat = mMediaCodec.getOutputFormat();
	
				// now that we have the Magic Goodies, start the muxer
				mTrackIndex = mMuxer.addTrack(newFormat);
				mMuxer.start();
				mMuxerStarted = true;
			}
			else if (outputBufferIndex < 0) {
				// let's ignore it
			}
			else {
				ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
				if (outputBuffer == null) {
					throw new RuntimeException("encoderOutputBuffer " + outputBufferIndex +
							" was null");
				}
	
				// Zeroing the size keeps config data out of the file while still letting the
				// buffer be released below.
				if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					// The codec config data was pulled out and fed to the muxer when we got
					// the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
					mBufferInfo.size = 0;
				}
	
				if (mBufferInfo.size != 0) {
					// Starts the muxer if a sample arrives before any format-change status, since
					// writeSampleData needs a started muxer and a valid track.
					if (!mMuxerStarted) {
						MediaFormat newFormat = mMediaCodec.getOutputFormat();
	
						// now that we have the Magic Goodies, start the muxer
						mTrackIndex = mMuxer.addTrack(newFormat);
						mMuxer.start();
						mMuxerStarted = true;
					}
	
					// adjust the ByteBuffer values to match BufferInfo
					outputBuffer.position(mBufferInfo.offset);
					// Example: offset 0 and size 1200 expose bytes 0 to 1199 to the muxer.
					outputBuffer.limit(mBufferInfo.offset + mBufferInfo.size);
					
					mMuxer.writeSampleData(mTrackIndex, outputBuffer, mBufferInfo);
				}
		
				try
				{
					// The buffer must go back to the codec before the next dequeue, or the encoder
					// runs out of output buffers.
					mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
					outputBufferIndex= mMediaCodec.dequeueOutputBuffer(mBufferInfo,10000);
					
				}
				catch(IllegalStateException ee)
				{
				    return;
				}
			}
		} while(outputBufferIndex>=0);
	}
	
	@Override
	@SuppressLint("NewApi")
	public void close() {
		if(mMediaCodec != null) {
			try {
				mMediaCodec.stop();
				mMediaCodec.release();
				// Nulling the codec makes later encodeFrame calls return at once.
				mMediaCodec = null;
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		if(mMuxer!=null){
			try {
				// stop runs only after start, since stopping a muxer that never started throws.
				if (mMuxerStarted) {
					mMuxer.stop();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// release runs in any case, so the output file and native resources are freed.
			mMuxer.release();
			
			mMuxer=null;
			
		}
	}
}
