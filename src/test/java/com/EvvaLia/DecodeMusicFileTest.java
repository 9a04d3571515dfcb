package com.EvvaLia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.cocos2dx.javascript.AppTestBase;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@Config(shadows = DecodeMusicFileTest.DeviceMediaExtractor.class)
public class DecodeMusicFileTest extends AppTestBase {

    /** Robolectric's extractor, which like a device's cannot open a path where there is no file. */
    @Implements(MediaExtractor.class)
    public static class DeviceMediaExtractor extends ShadowMediaExtractor {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            if (!new File(path).exists()) {
                throw new UncheckedIOException(new IOException("Failed to instantiate extractor."));
            }
            super.setDataSource(path);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void convertByteNumberWidens8To16BitLittleEndian() {
        assertArrayEquals(new byte[] {0, -3, 0, 1}, DecodeMusicFile.convertByteNumber(1, 2, new byte[] {-3, 1}));
    }

    @Test
    public void convertByteNumberNarrows16To8BitDroppingAnOddTrailingByte() {
        byte[] samples = {0, -3, -1, 0, 0x34, 0x12, 7}; // -768, 255, 0x1234, odd byte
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
        assertArrayEquals(new byte[] {75, -76},
                DecodeMusicFile.convertChannelNumber(2, 1, 1, new byte[] {100, 50, -100, -51, 9}));
        // left 1 and right 256 give 128; left -2 and right 4 give 1 (16-bit little-endian)
        assertArrayEquals(new byte[] {(byte) 0x80, 0, 1, 0},
                DecodeMusicFile.convertChannelNumber(2, 1, 2, new byte[] {1, 0, 0, 1, -2, -1, 4, 0}));
    }

    @Test
    public void conversionsLeaveEqualAndUnknownFormatsAsTheyAre() {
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
    public void decodeMusicFileDecodesAnAudioTrackToMono8BitLayoutInDownload() throws Exception {
        String music = track("audio/raw", 1000, new byte[] {10, 20, -10, -30, 1, 2});
        File output = new File("/sdcard/Download/output.pcm");
        List<File> made = new ArrayList<>();
        for (File dir = output.getParentFile(); !dir.exists(); dir = dir.getParentFile()) {
            made.add(dir);
        }
        assertTrue(made.isEmpty() || output.getParentFile().mkdirs());
        try {
            assertTrue(DecodeMusicFile.decodeMusicFile(music));
            assertArrayEquals(new byte[] {15, -20, 1}, Files.readAllBytes(output.toPath()));
        } finally {
            output.delete();
            made.forEach(File::delete);
        }
    }

    @Test
    public void decodeMusicFileRefusesAMissingFileAndTracksThatAreNotAudioOrHaveNoDuration() throws Exception {
        assertFalse(DecodeMusicFile.decodeMusicFile(new File(folder.getRoot(), "missing.mp3").getPath()));
        assertFalse(DecodeMusicFile.decodeMusicFile(track("video/avc", 1000, new byte[4])));
        assertFalse(DecodeMusicFile.decodeMusicFile(track("audio/raw", 0, new byte[4])));
    }

    /** A file whose first track the extractor reads as 2-channel samples of this type and duration. */
    private String track(String mime, long durationUs, byte[] samples) throws IOException {
        String path = folder.newFile().getPath();
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
        if (durationUs > 0) {
            format.setLong(MediaFormat.KEY_DURATION, durationUs);
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, samples);
        return path;
    }
}
