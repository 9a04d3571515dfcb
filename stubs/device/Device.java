/*
 * Stand-in for the device the app runs on (Robolectric's has no memory figures, no storage
 * volumes and a media extractor that reads no file), playing this machine: its memory from
 * /proc/meminfo (the low-memory threshold is the kernel's min_free_kbytes), one private mounted
 * volume over the filesystem that holds the app's data directory, whose total and free bytes the
 * storage stats service reports, and a media extractor that reads PCM WAV files (one audio/raw
 * track) and refuses anything else. The start and the tests register the shadows in
 * robolectric.properties and call setUp before the app starts.
 */
package device;

import android.app.ActivityManager;
import android.app.usage.StorageStatsManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.ShadowStorageStatsManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Device {

    /** The device's folders that the app writes to by path. */
    public static void setUp() {
        new File("/sdcard/Download").mkdirs();
    }

    @Implements(ActivityManager.class)
    public static class Memory extends ShadowActivityManager {
        @Implementation
        @Override
        protected void getMemoryInfo(ActivityManager.MemoryInfo info) {
            try {
                String meminfo = read("/proc/meminfo");
                info.totalMem = kilobytes(meminfo, "MemTotal") * 1024;
                info.availMem = kilobytes(meminfo, "MemAvailable") * 1024;
                info.threshold = Long.parseLong(read("/proc/sys/vm/min_free_kbytes").trim()) * 1024;
                info.lowMemory = info.availMem <= info.threshold;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /** Reads a /proc file to its end (Files.readAllBytes stops short on some /proc/sys files). */
        private static String read(String path) throws IOException {
            try (InputStream in = new FileInputStream(path)) {
                return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
            }
        }

        private static long kilobytes(String meminfo, String key) {
            Matcher m = Pattern.compile(key + ":\\s*(\\d+) kB").matcher(meminfo);
            if (!m.find()) {
                throw new IllegalStateException(key + " not in /proc/meminfo");
            }
            return Long.parseLong(m.group(1));
        }
    }

    @Implements(StorageManager.class)
    public static class Volumes extends ShadowStorageManager {
        @Implementation
        protected List<VolumeInfo> getVolumes() {
            VolumeInfo internal = new VolumeInfo(VolumeInfo.ID_PRIVATE_INTERNAL, VolumeInfo.TYPE_PRIVATE, null, null);
            internal.state = VolumeInfo.STATE_MOUNTED;
            internal.path = dataDir().getPath();
            return Collections.singletonList(internal);
        }
    }

    /** Reports the internal volume (UUID_DEFAULT) from its filesystem. */
    @Implements(StorageStatsManager.class)
    public static class Stats extends ShadowStorageStatsManager {
        @Implementation
        @Override
        protected long getTotalBytes(UUID uuid) throws IOException {
            return StorageManager.UUID_DEFAULT.equals(uuid) ? dataDir().getTotalSpace() : super.getTotalBytes(uuid);
        }

        @Implementation
        @Override
        protected long getFreeBytes(UUID uuid) throws IOException {
            return StorageManager.UUID_DEFAULT.equals(uuid) ? dataDir().getFreeSpace() : super.getFreeBytes(uuid);
        }
    }

    private static File dataDir() {
        return RuntimeEnvironment.getApplication().getDataDir();
    }

    @Implements(MediaExtractor.class)
    public static class Extractor extends ShadowMediaExtractor {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            try (InputStream in = new FileInputStream(path)) {
                read(DataSource.toDataSource(path), in);
            } catch (IOException e) {
                refuse();
            }
            super.setDataSource(path);
        }

        @Implementation
        @Override
        protected void setDataSource(FileDescriptor fd) {
            read(DataSource.toDataSource(fd), new FileInputStream(fd)); // the caller's descriptor stays open
            super.setDataSource(fd);
        }

        /** Registers the file's one track: RIFF WAVE with a PCM "fmt " chunk and a "data" chunk. */
        private static void read(DataSource source, InputStream in) {
            try {
                ByteBuffer wav = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
                String riff = tag(wav);
                wav.getInt();
                if (!riff.equals("RIFF") || !tag(wav).equals("WAVE")) {
                    refuse();
                }
                MediaFormat format = null;
                int frameBytes = 0;
                byte[] samples = null;
                while (wav.remaining() >= 8 && (format == null || samples == null)) {
                    String tag = tag(wav);
                    int size = wav.getInt();
                    int start = wav.position();
                    // Only format tag 1 (PCM) is taken; Android's own WAV extractor also reads
                    // WAVE_FORMAT_EXTENSIBLE, A-law and mu-law.
                    if (tag.equals("fmt ") && wav.getShort() == 1) {
                        int channels = wav.getShort();
                        int sampleRate = wav.getInt();
                        wav.getInt();
                        frameBytes = wav.getShort();
                        format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, sampleRate, channels);
                    } else if (tag.equals("data")) {
                        samples = new byte[size];
                        wav.get(samples);
                    }
                    wav.position(Math.min(wav.limit(), start + size + (size & 1))); // bodies are padded to even sizes
                }
                format.setLong(MediaFormat.KEY_DURATION, samples.length / frameBytes * 1000000L / format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                reset(); // the registry holds the file as read now, and no earlier read
                addTrack(source, format, samples);
            } catch (IOException | RuntimeException e) {
                refuse();
            }
        }

        private static String tag(ByteBuffer wav) {
            byte[] tag = new byte[4];
            wav.get(tag);
            return new String(tag, StandardCharsets.US_ASCII);
        }

        /** Throws what a device throws, an IOException, which the shadowed methods do not declare. */
        @SuppressWarnings("unchecked")
        private static <E extends Exception> void refuse() throws E {
            throw (E) new IOException("Failed to instantiate extractor.");
        }
    }
}
