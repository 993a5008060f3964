/*
 * Wraps JPEG files into a PDF, one page per JPEG. Each image is embedded as it is (DCTDecode) and
 * its page is exactly as many points wide and high as the image has pixels, read from the JPEG's
 * frame header.
 */
package com.bellebex.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class JpegPdf {

    private JpegPdf() {}

    /** Writes pdf with one page per JPEG and returns the number of pages written. */
    public static int build(List<File> jpegs, File pdf) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        // Objects 1 and 2 are the catalog and the page tree; page i uses objects 3i+3 to 3i+5.
        for (int i = 0; i < jpegs.size(); i++) kids.append(3 * i + 3).append(" 0 R ");
        ascii(out, "%PDF-1.4\n");
        obj(out, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
        obj(out, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + jpegs.size() + " >>", null);
        for (File f : jpegs) {
            byte[] jpg = Files.readAllBytes(f.toPath());
            int[] frame = frame(jpg, f);
            int w = frame[0], h = frame[1], n = offsets.size() + 1;
            String space = frame[2] == 1 ? "/DeviceGray" : frame[2] == 4 ? "/DeviceCMYK" : "/DeviceRGB";
            obj(out, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "]"
                    + " /Resources << /XObject << /Im0 " + (n + 1) + " 0 R >> >> /Contents " + (n + 2) + " 0 R >>", null);
            obj(out, offsets, "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace " + space + " /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpg.length + " >>", jpg);
            byte[] draw = ("q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.US_ASCII);
            obj(out, offsets, "<< /Length " + draw.length + " >>", draw);
        }
        int xref = out.size();
        ascii(out, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int o : offsets) ascii(out, String.format(Locale.US, "%010d 00000 n \n", o));
        ascii(out, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        try (FileOutputStream fos = new FileOutputStream(pdf)) { out.writeTo(fos); }
        return jpegs.size();
    }

    private static void ascii(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        out.write(b, 0, b.length);
    }

    /** Writes the next object, with stream as its stream when not null, and records its offset. */
    private static void obj(ByteArrayOutputStream out, List<Integer> offsets, String dict, byte[] stream) {
        offsets.add(out.size());
        ascii(out, offsets.size() + " 0 obj\n" + dict + "\n");
        if (stream != null) {
            ascii(out, "stream\n");
            out.write(stream, 0, stream.length);
            ascii(out, "\nendstream\n");
        }
        ascii(out, "endobj\n");
    }

    /** Width, height and component count from the first SOF marker. */
    private static int[] frame(byte[] b, File f) throws IOException {
        if (b.length < 4 || (b[0] & 0xFF) != 0xFF || (b[1] & 0xFF) != 0xD8) throw new IOException("not a JPEG: " + f);
        int i = 2;
        while (i + 9 < b.length) {
            if ((b[i] & 0xFF) != 0xFF) throw new IOException("broken JPEG: " + f);
            int m = b[i + 1] & 0xFF;
            if (m == 0xFF) { i++; continue; }
            if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC)
                return new int[] { u16(b, i + 7), u16(b, i + 5), b[i + 9] & 0xFF };
            i += 2 + u16(b, i + 2);
        }
        throw new IOException("no JPEG frame: " + f);
    }

    private static int u16(byte[] b, int i) { return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF); }
}
