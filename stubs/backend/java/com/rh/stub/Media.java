/*
 * Builds media bytes in memory: wav writes a 44-byte RIFF header, then a sine tone whose pitch
 * comes from the name's hash and fades over 20 ms at both ends, and png deflates a flat RGB image
 * into IHDR, IDAT and IEND chunks, each closed by a CRC-32.
 */
package com.rh.stub;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Media made by code: a sine tone as 16-bit PCM WAV and a solid-colour PNG. The name picks the
 * pitch or the colour, so the same name always gives the same bytes.
 */
final class Media {
    static final int SAMPLE_RATE = 16000;
    static final int SECONDS = 4;
    static final int IMAGE_SIZE = 32;

    private Media() {
    }

    static byte[] wav(String name) {
        return wav(name, SECONDS, SAMPLE_RATE);
    }

    static byte[] wav(String name, int seconds, int sampleRate) {
        int samples = sampleRate * seconds;
        double freq = 220 + Math.floorMod(name.hashCode(), 48) * 12.5;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2);
        b.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        b.putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2);
        b.putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        int fade = sampleRate / 50;
        for (int i = 0; i < samples; i++) {
            double gain = Math.min(1.0, Math.min(i, samples - 1 - i) / (double) fade);
            b.putShort((short) (Math.sin(2 * Math.PI * freq * i / sampleRate) * 8000 * gain));
        }
        return b.array();
    }

    static byte[] png(String name) {
        int h = name.hashCode();
        int r = 64 + ((h >> 16) & 0xbf);
        int g = 64 + ((h >> 8) & 0xbf);
        int bl = 64 + (h & 0xbf);
        byte[] raw = new byte[IMAGE_SIZE * (1 + IMAGE_SIZE * 3)];
        for (int y = 0, p = 0; y < IMAGE_SIZE; y++) {
            raw[p++] = 0;
            for (int x = 0; x < IMAGE_SIZE; x++) {
                raw[p++] = (byte) r;
                raw[p++] = (byte) g;
                raw[p++] = (byte) bl;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(IMAGE_SIZE).putInt(IMAGE_SIZE);
        ihdr.put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ihdr.array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
