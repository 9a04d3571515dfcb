/*
 * Decodes the first track of an audio file with MediaExtractor and MediaCodec and writes the
 * decoded PCM to a fixed file on external storage, converting stereo chunks to mono.
 * decodeMusicFile opens the source, reads sample rate, channel count, duration and MIME type from
 * track 0, rejects non-audio or zero-duration input, and configures a decoder. getDecodeData then
 * starts that decoder, feeds extractor samples in and drains output buffers until the
 * end-of-stream flag appears. Each output chunk passes through convertChannelNumber before it is
 * written. getDecodeData releases the codec and extractor on each path it takes, so callers must
 * not use them afterwards.
 */
package com.EvvaLia;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class DecodeMusicFile {

  /**
   * 转换音频格式的，按字节算
   *
   * @param iSourceByte 原文件PCM 字节个数，1为8bit，2为16bit
   * @param iDistByte   目的个数
   */
  public static byte[] convertByteNumber(int iSourceByte, int iDistByte, byte[] bytes) {

    // Equal widths return the same array instance, not a copy; any pair other than 1 to 2 or 2 to
    // 1 also returns the input unchanged through the null check at the end.
    if (iSourceByte == iDistByte) {
      return bytes;
    }

    byte[] ret = null;
    int i, iBytesLen = bytes.length;

    switch (iSourceByte) {
      case 1:
        if (iDistByte == 2) {
          ret = new byte[iBytesLen * 2];
          for (i = 0; i < iBytesLen; i++) {
            // Scales the signed byte into the upper byte of a 16-bit value, e.g. byte 3 gives 768
            // and byte -2 gives -512; the two bytes from GetBytes are stored in the order
            // returned.
            short sValue = (short) (bytes[i] * 256);
            byte[] bSrc = CommonFunction.GetBytes(sValue, false); // PCM 采用Little-endian
            ret[i * 2] = bSrc[0];
            ret[i * 2 + 1] = bSrc[1];
          }
        }
        break;
      case 2:
        if (iDistByte == 1) {
          // One output byte per two-byte sample, so an odd trailing byte is dropped, e.g. 5 input
          // bytes give 2 outputs.
          ret = new byte[iBytesLen / 2];
          for (i = 0; i < ret.length; i++) {
            short sValue = CommonFunction.GetShort(bytes[i * 2], bytes[i * 2 + 1], false); // PCM 采用Little-endian
            // Integer division truncates toward zero, so 768 gives 3 but -300 gives -1.
            ret[i] = (byte) (sValue / 256);
          }
        }
        break;
      default:
        break;
    }

    if (ret == null) {
      return bytes;
    } else {
      return ret;
    }
  }

  /**
   * 转换PCM声道数，单声道与立体声之间转换
   *
   * @param iSourceChannel 原文件PCM 声 道 数，1为单声道，2为立体声
   * @param iDistChannel   目的声道数
   * @param iDistByte      目的采样位数 1为8bit，2为16bit
   * @param bytes          原始数据.
   */
  public static byte[] convertChannelNumber(int iSourceChannel, int iDistChannel, int iDistByte,
                                     byte[] bytes) {

    // Equal channel counts, or a destination width other than 1 or 2 bytes (e.g. 4 for 32-bit
    // output), return the input array unchanged; channel counts other than 1 and 2 fall through to
    // the null check and do the same.
    if (iSourceChannel == iDistChannel) {
      return bytes;
    }

    if (iDistByte != 2 && iDistByte != 1) {
      return bytes;
    }

    byte[] ret = null;
    int i, iBytesLen = bytes.length;

    switch (iSourceChannel) {
      case 1:
        if (iDistChannel == 2) {
          ret = new byte[iBytesLen * 2];
          switch (iDistByte) {
            case 1:
              for (i = 0; i < iBytesLen; i++) {
                ret[i * 2] = bytes[i];
                ret[i * 2 + 1] = bytes[i];
              }
              break;
            case 2:
              // Steps one two-byte sample at a time and writes it twice, so input index i maps to
              // output 2i through 2i+3; the input length must be even or bytes[i + 1] reads past
              // the end.
              for (i = 0; i < iBytesLen; i += 2) {
                byte low = bytes[i];
                byte high = bytes[i + 1];
                ret[i * 2] = low;
                ret[i * 2 + 1] = high;
                ret[i * 2 + 2] = low;
                ret[i * 2 + 3] = high;
              }
              break;
            default:
              break;
          }
        }

        break;
      case 2:
        if (iDistChannel == 1) {
          ret = new byte[iBytesLen / 2];
          switch (iDistByte) {
            case 1:
              for (i = 0; i < ret.length; i++) {
                // Sums left and right as signed values and halves with an arithmetic shift, e.g.
                // 10 and 20 give 15, while -3 and 0 give -2 because the shift rounds down.
                short sValue = (short) ((short) bytes[i * 2] + (short) bytes[i * 2 + 1]);
                sValue = (short) (sValue >> 1);
                ret[i] = (byte) sValue;
              }
              break;
            case 2:
              // i counts output bytes in steps of two, so the mono sample at i comes from the
              // four-byte stereo frame starting at 2i; the two bytes AverageShortByteArray returns
              // become that sample.
              for (i = 0; i < ret.length; i += 2) {
                byte[] tempByte = CommonFunction.AverageShortByteArray(bytes[i * 2],
                    bytes[i * 2 + 1], bytes[i * 2 + 2], bytes[i * 2 + 3], false);
                ret[i] = tempByte[0];
                ret[i + 1] = tempByte[1];
              }
              break;
            default:
              break;
          }

        }
        break;
      default:
        break;
    }

    if (ret == null) {
      return bytes;
    } else {
      return ret;
    }
  }


  /**
   * Runs the decode loop until the decoder reports end of stream, writing each output buffer to a
   * PCM file, and releases codec and extractor. A decoder or write error ends it with false.
   */
  @SuppressWarnings("unused")
  private static boolean getDecodeData(MediaExtractor extractor, MediaCodec codec, int iSampleRate,
                                    int iChannel) {
    FileOutputStream fos;
    try {
      // Opening without append truncates earlier output, so each decode replaces the previous
      // file; if opening fails, codec and extractor are released without being started.
      fos = new FileOutputStream("/sdcard/Download/output.pcm");
    } catch (FileNotFoundException e2) {
      e2.printStackTrace();
      codec.release();
      extractor.release();
      return false;
    }

    long startMs = System.currentTimeMillis();
    long presentationTimeUs = 0;

    MediaFormat outputFormat = codec.getOutputFormat();
    // Output width in bytes, e.g. bit-width 16 gives 2. Without the key it is 16-bit, the decoders'
    // default PCM encoding.
    int bytes_pr_sample = 16;
    if (outputFormat.containsKey("bit-width")) {
      bytes_pr_sample = outputFormat.getInteger("bit-width");
    }

    // Turns bits into bytes, e.g. 16 becomes 2, the width convertChannelNumber expects.
    bytes_pr_sample /= 8;

    // The codec must be started before its buffer arrays are fetched; indices returned by the
    // dequeue calls index into these arrays.
    codec.start();
    ByteBuffer[] inputBuffers = codec.getInputBuffers();
    ByteBuffer[] outputBuffers = codec.getOutputBuffers();

    // Track 0 matches the format decodeMusicFile used to configure the codec.
    extractor.selectTrack(0); //first track must be audio.
    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    boolean isInput = true;
    boolean outputDone = false;

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    boolean failed = false;
    while (!outputDone) {
      if (isInput) {
        try {
          // Waits at most 100 microseconds; a negative index means no input buffer is free yet,
          // and the loop goes on to drain output instead of blocking.
          int inputIndex = codec.dequeueInputBuffer(100);
          if (inputIndex >= 0) {
            ByteBuffer buffer = inputBuffers[inputIndex];
            int sampleSize = extractor.readSampleData(buffer, 0);
            if (sampleSize < 0) {
              // We shouldn't stop the playback at this point, just pass the EOS
              // flag to decoder, we will get it again from the
              // dequeueOutputBuffer
              isInput = false;
              sampleSize = 0;
            } else {
              // The EOS buffer reuses the last sample time.
              presentationTimeUs = extractor.getSampleTime();
            }
            // Once the extractor is exhausted, one empty buffer carrying the end-of-stream flag is
            // queued and isInput stays false, so nothing more is fed while output drains.
            int flags = isInput ? 0 : MediaCodec.BUFFER_FLAG_END_OF_STREAM;

            codec.queueInputBuffer(inputIndex, 0, sampleSize, presentationTimeUs, flags);

            if (isInput) {
              extractor.advance();
            }
          }
        } catch (Exception e) {
          Log.e("test", "getDecodeData异常" + e);
          failed = true;
          break;
        }

      }

      try {
        // Other negative results, such as try-again-later, match no branch and the loop simply
        // polls again.
        int outIndex = codec.dequeueOutputBuffer(info, 100);

        if (outIndex >= 0) {
          ByteBuffer buffer = outputBuffers[outIndex];

          // The data is copied out before the buffer is handed back to the codec, which may refill
          // it afterwards.
          byte[] outData = new byte[info.size];

          buffer.get(outData);
          buffer.clear();
          codec.releaseOutputBuffer(outIndex, false);

          // The end-of-stream buffer's data is still converted and written before the loop exits.
          if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            // Finish
            outputDone = true;
          }

          // Every output chunk is converted from the current channel count to mono in the output's
          // sample width before writing. iChannel follows format-change events.
          outData = convertChannelNumber(iChannel, 1, bytes_pr_sample, outData);
          fos.write(outData);
        } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
          outputBuffers = codec.getOutputBuffers();
          Log.e("test", "MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED [AudioDecoder]output buffers have changed.");
        } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          // Absent keys keep the current sample rate and channel count, while an absent bit-width
          // resets the width to 16 bits.
          outputFormat = codec.getOutputFormat();
          int output_sample_rate =
              (outputFormat.containsKey("sample-rate") ?
                  outputFormat.getInteger("sample-rate") : iSampleRate);
          int output_channel =
              (outputFormat.containsKey("channel-count") ?
                  outputFormat.getInteger("channel-count") : iChannel);
          bytes_pr_sample =
              (outputFormat.containsKey("bit-width") ?
                  outputFormat.getInteger("bit-width") : 16);

          iSampleRate = output_sample_rate;
          iChannel = output_channel;
          bytes_pr_sample = bytes_pr_sample / 8;

          Log.e("test", "MediaCodec.INFO_OUTPUT_FORMAT_CHANGED [AudioDecoder]output format has changed to " + codec.getOutputFormat());
        }
      } catch (Exception e) {
        // Either catch leaves the loop with failed set; the file is still closed and the codec
        // stopped and released below.
        Log.e("test", "getDecodeData异常" + e);
        failed = true;
        break;
      }

    }

    try {
      fos.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // stop must precede release; afterwards neither object can be used by the caller.
    codec.stop();
    codec.release();
    extractor.release();
    return !failed;
  }

  public static boolean decodeMusicFile(String musicFile) {
    //定义一个多媒体数据的解析类MediaExtractor
    MediaExtractor mediaExtractor = new MediaExtractor();
    //文件路径或者url
    try {
      // Tries the path string first; if that throws, retries with a descriptor from a
      // FileInputStream, which try-with-resources closes once setDataSource returns.
      mediaExtractor.setDataSource(musicFile);
    } catch (Exception e) {
      e.printStackTrace();

      try (FileInputStream musicStream = new FileInputStream(musicFile)) {
        mediaExtractor.setDataSource(musicStream.getFD());
      } catch (Exception e1) {
        e1.printStackTrace();
        mediaExtractor.release();
        return false;
      }
    }

    MediaFormat mediaFormat = mediaExtractor.getTrackFormat(0);

    // Fallbacks for missing keys are 44100 Hz and one channel; a missing duration stays 0 and is
    // rejected below.
    int iSampleRate = 44100;
    if (mediaFormat.containsKey("sample-rate")) {
      iSampleRate = mediaFormat.getInteger("sample-rate");
    }

    int iChannels = 1;
    if (mediaFormat.containsKey("channel-count")) {
      iChannels = mediaFormat.getInteger("channel-count");
    }

    long iDurationUs = 0;
    if (mediaFormat.containsKey("durationUs")) {
      iDurationUs = mediaFormat.getLong("durationUs");
    }

    String mime = "";
    if (mediaFormat.containsKey("mime")) {
      mime = mediaFormat.getString("mime");
    }

    Log.e("test", "歌曲信息Track info: mime:" + mime + " 采样率sampleRate:" + iSampleRate + " channels:" + iChannels + " duration:" + iDurationUs);

    if (TextUtils.isEmpty(mime) || !mime.startsWith("audio/")) {
      Log.e("test", "解码文件不是音频文件mime:" + mime);
      mediaExtractor.release();
      return false;
    }
    // The rewrite applies both to decoder lookup and to the format passed to configure.
    if (mime.equals("audio/ffmpeg")) {
      mime = "audio/mpeg";
      mediaFormat.setString("mime", mime);
    }

    if (iDurationUs <= 0) {
      Log.e("test", "音频文件duration为" + iDurationUs);
      mediaExtractor.release();
      return false;
    }

    MediaCodec mediaDecode = null;
    try {
      // Configured with no surface, no crypto and flags 0, i.e. as a decoder; on failure the
      // decoder, if created, and the extractor are released.
      mediaDecode = MediaCodec.createDecoderByType(mime);
      mediaDecode.configure(mediaFormat, null, null, 0);
    } catch (Exception e) {
      Log.e("test", "解码器configure出错");
      if (mediaDecode != null) {
        mediaDecode.release();
      }
      mediaExtractor.release();
      return false;
    }
    // Returns whether the whole file was decoded and written.
    return getDecodeData(mediaExtractor, mediaDecode, iSampleRate, iChannels);
  }


}
