/*
 * Tests DecodeMusicFile's two sample converters on hand-made byte arrays, and runs decodeMusicFile
 * end to end on small WAV files built by wav. The expected arrays encode the converters' rules.
 * Widening 8 to 16 bits puts the 8-bit sample in the high byte, and narrowing keeps the high byte.
 * Mono to stereo copies each sample, and stereo to mono averages each pair. Unsupported
 * combinations return the input array itself.
 */
package com.EvvaLia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import org.cocos2dx.javascript.AppTestBase;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class DecodeMusicFileTest extends AppTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void convertByteNumberWidens8To16BitLittleEndian() {
        // Each 8-bit sample becomes a little-endian 16-bit one with a zero low byte: -3 becomes
        // {0, -3}.
        assertArrayEquals(new byte[] {0, -3, 0, 1}, DecodeMusicFile.convertByteNumber(1, 2, new byte[] {-3, 1}));
    }

    @Test
    public void convertByteNumberNarrows16To8BitDroppingAnOddTrailingByte() {
        byte[] samples = {0, -3, -1, 0, 0x34, 0x12, 7}; // -768, 255, 0x1234, odd byte
        // Only the high byte of each pair survives; the seventh byte does not form a whole sample.
        assertArrayEquals(new byte[] {-3, 0, 0x12}, DecodeMusicFile.convertByteNumber(2, 1, samples));
    }

    @Test
    public void convertChannelNumberDuplicatesMonoSamplesOf1And2Bytes() {
        assertArrayEquals(new byte[] {1, 1, 2, 2}, DecodeMusicFile.convertChannelNumber(1, 2, 1, new byte[] {1, 2}));
        assertArrayEquals(new byte[] {1, 2, 1, 2, 3, 4, 3, 4},
                DecodeMusicFile.convertChannelNumber(1, 2, 2, new byte[] {1, 2, 3, 4}));
    }

    @Test
    public void convertChannelNumberAveragesStereoSamplesOf1And2Bytes() {
        // -100 and -51 give -76, so the average rounds toward negative infinity, not toward zero.
        // The lone trailing 9 is not a whole frame and is dropped.
        assertArrayEquals(new byte[] {75, -76},
                DecodeMusicFile.convertChannelNumber(2, 1, 1, new byte[] {100, 50, -100, -51, 9}));
        // left 1 and right 256 give 128; left -2 and right 4 give 1 (16-bit little-endian)
        assertArrayEquals(new byte[] {(byte) 0x80, 0, 1, 0},
                DecodeMusicFile.convertChannelNumber(2, 1, 2, new byte[] {1, 0, 0, 1, -2, -1, 4, 0}));
    }

    @Test
    public void conversionsLeaveEqualAndUnknownFormatsAsTheyAre() {
        // assertSame checks the very same array is returned. That happens when the counts are
        // equal or when a byte count of 3 or a channel count of 3 is given.
        byte[] samples = {1, 2, 3, 4};
        assertSame(samples, DecodeMusicFile.convertByteNumber(2, 2, samples));
        assertSame(samples, DecodeMusicFile.convertByteNumber(1, 3, samples));
        assertSame(samples, DecodeMusicFile.convertByteNumber(3, 1, samples));
        assertSame(samples, DecodeMusicFile.convertChannelNumber(2, 2, 2, samples));
        assertSame(samples, DecodeMusicFile.convertChannelNumber(1, 2, 3, samples));
        assertSame(samples, DecodeMusicFile.convertChannelNumber(1, 3, 2, samples));
        assertSame(samples, DecodeMusicFile.convertChannelNumber(3, 1, 2, samples));
    }

    @Test
    public void decodeMusicFileDecodesA2Channel16BitWavToMono16BitInDownload() throws Exception {
        String music = wav(new byte[] {10, 20, -10, -30, 1, 2, 3, 4}); // (5130, -7434), (513, 1027)
        // decodeMusicFile writes to this fixed path, so the test reads the output there and
        // deletes it whether it passes or not.
        File output = new File("/sdcard/Download/output.pcm");
        try {
            assertTrue(DecodeMusicFile.decodeMusicFile(music));
            assertArrayEquals(new byte[] {-128, -5, 2, 3}, Files.readAllBytes(output.toPath())); // -1152, 770
        } finally {
            output.delete();
        }
    }

    @Test
    public void decodeMusicFileFailsWhenTheOutputCannotBeWrittenOrTheDecoderFails() throws Exception {
        String music = wav(new byte[] {1, 2, 3, 4});
        Path output = Paths.get("/sdcard/Download/output.pcm");
        // Linking the output to /dev/full makes every write fail for lack of space, and
        // decodeMusicFile has to return false instead of throwing.
        Files.createSymbolicLink(output, Paths.get("/dev/full")); // a full disk
        try {
            assertFalse(DecodeMusicFile.decodeMusicFile(music));
        } finally {
            Files.delete(output);
        }

        // Registers a raw-audio decoder in Robolectric's codec shadow whose processing always
        // throws.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> {
            throw new IllegalStateException("decoder error");
        }));
        try {
            // The decode runs on another thread with a 10-second limit, so a decoding loop that
            // never ends fails the test instead of hanging it.
            Future<Boolean> decoded = Executors.newSingleThreadExecutor().submit(() -> DecodeMusicFile.decodeMusicFile(music));
            assertFalse(decoded.get(10, TimeUnit.SECONDS));
        } finally {
            ShadowMediaCodec.clearCodecs();
            // The failed decode may or may not have created the output file, hence deleteIfExists.
            Files.deleteIfExists(output);
        }
    }

    @Test
    public void decodeMusicFileRefusesAMissingFileAndAWavWithoutSamples() throws Exception {
        assertFalse(DecodeMusicFile.decodeMusicFile(new File(folder.getRoot(), "missing.wav").getPath()));
        // A WAV with an empty data chunk has no samples and so no duration.
        assertFalse(DecodeMusicFile.decodeMusicFile(wav(new byte[0]))); // no duration
    }

    /** A PCM WAV file of 2-channel 16-bit samples at 8000 Hz. */
    private String wav(byte[] samples) throws IOException {
        File file = folder.newFile();
        // A 44-byte header: the RIFF size is 36 plus the data length. A 16-byte fmt chunk follows
        // with PCM format 1, 2 channels, 8000 Hz, byte rate 8000 * 4 = 32000, block align 4 and 16
        // bits. Then comes the data chunk with its length.
        ByteBuffer wav = ByteBuffer.allocate(44 + samples.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 2).putInt(8000).putInt(32000).putShort((short) 4).putShort((short) 16)
                .put("data".getBytes()).putInt(samples.length).put(samples);
        Files.write(file.toPath(), wav.array());
        return file.getPath();
    }
}
