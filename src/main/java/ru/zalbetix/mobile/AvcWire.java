/*
 * Validates and parses one framed H.264 access unit: a fixed magic, then big-endian width, height
 * and fps, then a non-negative 64-bit timestamp, then Annex B data that must begin with a start
 * code. parse walks the NAL units in one pass, records SPS and PPS byte ranges, and classifies the
 * slices as IDR or non-IDR. AccessUnit keeps a read-only view, so the codec config and the sample
 * are written straight into a caller's buffer. Malformed input always throws
 * IllegalArgumentException.
 */
package ru.zalbetix.mobile;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Разбор кадра H.264 из контейнера моста: заголовок, формат, метка времени
 * и данные Annex B.
 */
final class AvcWire {
    private static final byte[] FRAME_MAGIC = {
        'D', 'B', 'S', 'C', 'R', 'E', 'E', 'N', 'H'
    };
    private static final int FORMAT_BYTES = 5;
    /**
     * Magic plus 13 bytes: 2 for width, 2 for height, 1 for fps and 8 for the timestamp.
     */
    private static final int HEADER_BYTES = FRAME_MAGIC.length + 13;
    private static final byte[] START_CODE = {0, 0, 0, 1};
    private static final int MAX_PARAMETER_SET = 16 * 1024;
    /**
     * Largest Annex B payload; parse rejects anything longer than the header plus this.
     */
    static final int MAX_ACCESS_UNIT = 8 * 1024 * 1024 - 1024;

    record Format(int width, int height, int fps) {
        Format {
            // Width must be 48 to 4096, height 48 to 2304, both even, and fps 1 to 120.
            if (width < 48 || width > 4096 || height < 48 || height > 2304
                || (width & 1) != 0 || (height & 1) != 0 || fps < 1 || fps > 120)
                throw new IllegalArgumentException(
                    "Недопустимый формат H.264");
        }
    }

    /** Сырые границы байтов для SPS/PPS без дополнительных heap-копий. */
    private record Nal(int header, int end) {
        /**
         * header is the offset of the NAL header byte after the start code; end is exclusive, at
         * the next start code or the data limit.
         */
        int size() {
            return end - header;
        }
    }

    /** Кадр вместе со ссылками на уже вычисленные в одном проходе SPS/PPS. */
    static final class AccessUnit {
        private final Format format;
        private final long timestamp;
        private final ByteBuffer annexB;
        private final Nal sps;
        private final Nal pps;
        private final boolean keyframe;

        private AccessUnit(
            Format format, long timestamp, ByteBuffer annexB,
            Nal sps, Nal pps, boolean keyframe
        ) {
            this.format = format;
            this.timestamp = timestamp;
            this.annexB = annexB;
            this.sps = sps;
            this.pps = pps;
            this.keyframe = keyframe;
        }

        Format format() {
            return format;
        }

        long pts100ns() {
            return timestamp;
        }

        boolean isKeyframe() {
            return keyframe;
        }

        int size() {
            return annexB.remaining();
        }

        int codecConfigSize() {
            if (!keyframe) throw new IllegalStateException(
                "Нет параметров ключевого кадра");
            // Each parameter set gets a 4-byte start code: a 20-byte SPS and a 5-byte PPS need 8 +
            // 25 = 33 bytes.
            return START_CODE.length * 2 + sps.size() + pps.size();
        }

        void copyCodecConfig(ByteBuffer codec) {
            // Called for its check, so a non-keyframe throws before anything is written.
            codecConfigSize();
            putParameterSet(codec, sps);
            putParameterSet(codec, pps);
        }

        private void putParameterSet(ByteBuffer codec, Nal value) {
            // A duplicate keeps annexB's own position and limit untouched, so copies can repeat.
            ByteBuffer source = annexB.duplicate();
            ((Buffer) source).position(value.header()).limit(value.end());
            codec.put(START_CODE).put(source);
        }

        void copySample(ByteBuffer codec) {
            codec.put(annexB.duplicate());
        }
    }

    private AvcWire() {
    }

    static AccessUnit parse(ByteBuffer source) {
        // A read-only view with its own position, so the caller's buffer is not advanced.
        final ByteBuffer wire = source.asReadOnlyBuffer().order(ByteOrder.BIG_ENDIAN);
        // At least 5 data bytes are required: the shortest start code, a header byte and one
        // payload byte.
        if (wire.remaining() < HEADER_BYTES + 5 || wire.remaining()
            > HEADER_BYTES + MAX_ACCESS_UNIT) throw invalid();
        for (byte magic : FRAME_MAGIC) {
            if (wire.get() != magic) throw invalid();
        }
        Format quality = new Format(Short.toUnsignedInt(wire.getShort()),
            Short.toUnsignedInt(wire.getShort()), Byte.toUnsignedInt(wire.get()));
        long timestamp = wire.getLong();
        if (timestamp < 0) throw invalid();
        // All later offsets are relative to the start of the Annex B data.
        ByteBuffer annexB = wire.slice();
        boolean hasSps = false;
        boolean hasPps = false;
        boolean hasIdrSlice = false;
        boolean hasNonIdrSlice = false;
        Nal sps = null;
        Nal pps = null;
        int next = startCode(annexB, 0);
        if (next != 0) throw invalid();
        while (next >= 0) {
            // startCode returns only where byte +2 is 1 (a 3-byte code) or byte +3 is 1 (a 4-byte
            // code).
            int nal = next + (annexB.get(next + 2) == 1 ? 3 : 4);
            if (nal >= annexB.limit()) throw invalid();
            next = startCode(annexB, nal + 1);
            int end = next < 0 ? annexB.limit() : next;
            int header = Byte.toUnsignedInt(annexB.get(nal));
            // Rejects a set forbidden bit and a NAL with no bytes after its header.
            if ((header & 0x80) != 0 || end <= nal + 1) throw invalid();
            // The low 5 bits give the NAL type. An IDR slice requires an earlier SPS and PPS in
            // the same unit, which guarantees that keyframes carry both ranges, and a later SPS or
            // PPS replaces an earlier one.
            switch (header & 0x1f) {
                case 7 -> { if (end - nal > MAX_PARAMETER_SET) throw invalid(); hasSps = true; sps = new Nal(nal, end); }
                case 8 -> { if (end - nal > MAX_PARAMETER_SET) throw invalid(); hasPps = true; pps = new Nal(nal, end); }
                case 5 -> { if (!hasSps || !hasPps) throw invalid(); hasIdrSlice = true; }
                case 1 -> { hasNonIdrSlice = true; }
                default -> {
                }
            }
        }
        // Кадр должен содержать либо только IDR-срезы, либо только не-IDR-срезы.
        if (hasIdrSlice == hasNonIdrSlice)
            throw invalid();
        return new AccessUnit(quality, timestamp, annexB, sps, pps, hasIdrSlice);
    }

    /** Принимает только ключевой (IDR) кадр. */
    static AccessUnit parseBaseline(ByteBuffer source) {
        AccessUnit frame = parse(source);
        if (!frame.isKeyframe()) throw invalid();
        return frame;
    }

    private static int startCode(ByteBuffer data, int from) {
        // Returns the first offset of 00 00 01 or 00 00 00 01; for bytes 00 00 00 01 at offset 0
        // it returns 0 through the second branch.
        for (int i = from; i <= data.limit() - 3; ++i) {
            if (data.get(i) != 0 || data.get(i + 1) != 0) continue;
            if (data.get(i + 2) == 1
                || (data.get(i + 2) == 0 && i + 3 < data.limit()
                    && data.get(i + 3) == 1)) return i;
        }
        return -1;
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Некорректный кадр H.264");
    }
}
