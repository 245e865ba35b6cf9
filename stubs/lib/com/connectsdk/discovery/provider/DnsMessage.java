// Part of the stand-in for the device SDK's Zeroconf discovery: a small DNS message codec (RFC 1035 / 6763 records).
package com.connectsdk.discovery.provider;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A DNS message with the records DNS-SD uses: PTR, SRV, TXT, A. Names are written without
 * compression and read with it. Answer, authority and additional records are read into one list.
 */
public class DnsMessage {
    public static final int A = 1, PTR = 12, TXT = 16, SRV = 33;

    public static class Record {
        public String name;
        public int type;
        public int ttl;
        /** PTR: the instance name; SRV: the host name. */
        public String target;
        public int port;
        /** A: four bytes. */
        public byte[] address;
        /** TXT: "key=value" strings. */
        public List<String> texts = new ArrayList<>();

        public Record(String name, int type) {
            this.name = name;
            this.type = type;
        }
    }

    public int id;
    public boolean response;
    public final List<Record> questions = new ArrayList<>();
    public final List<Record> answers = new ArrayList<>();

    public byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeShort(out, id);
        writeShort(out, response ? 0x8400 : 0);
        writeShort(out, questions.size());
        writeShort(out, answers.size());
        // Authority and additional counts are always zero, so encode writes only questions and
        // answers.
        writeShort(out, 0);
        writeShort(out, 0);
        for (Record question : questions) {
            writeName(out, question.name);
            writeShort(out, question.type);
            writeShort(out, 1);
        }
        for (Record record : answers) {
            writeName(out, record.name);
            writeShort(out, record.type);
            writeShort(out, 1);
            writeShort(out, record.ttl >>> 16);
            writeShort(out, record.ttl & 0xffff);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (record.type == A) {
                data.write(record.address, 0, 4);
            } else if (record.type == PTR) {
                writeName(data, record.target);
            } else if (record.type == SRV) {
                // Priority and weight are always written as zero, and decode skips them, so only
                // port and host survive a round trip.
                writeShort(data, 0);
                writeShort(data, 0);
                writeShort(data, record.port);
                writeName(data, record.target);
            } else if (record.type == TXT) {
                for (String text : record.texts) {
                    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
                    data.write(bytes.length);
                    data.write(bytes, 0, bytes.length);
                }
            }
            writeShort(out, data.size());
            out.write(data.toByteArray(), 0, data.size());
        }
        return out.toByteArray();
    }

    public static DnsMessage decode(byte[] bytes, int length) {
        ByteBuffer in = ByteBuffer.wrap(bytes, 0, length);
        DnsMessage message = new DnsMessage();
        message.id = in.getShort() & 0xffff;
        message.response = (in.getShort() & 0x8000) != 0;
        int questions = in.getShort() & 0xffff;
        int records = (in.getShort() & 0xffff) + (in.getShort() & 0xffff) + (in.getShort() & 0xffff);
        for (int i = 0; i < questions; i++) {
            message.questions.add(new Record(readName(in), in.getShort() & 0xffff));
            in.getShort();
        }
        for (int i = 0; i < records; i++) {
            Record record = new Record(readName(in), in.getShort() & 0xffff);
            // The class is discarded, as for questions, so the top bit that mDNS sets for
            // cache-flush is lost.
            in.getShort();
            record.ttl = in.getInt();
            int size = in.getShort() & 0xffff;
            int end = in.position() + size;
            if (record.type == A && size == 4) {
                record.address = new byte[4];
                in.get(record.address);
            } else if (record.type == PTR) {
                record.target = readName(in);
            } else if (record.type == SRV) {
                in.getInt();
                record.port = in.getShort() & 0xffff;
                record.target = readName(in);
            } else if (record.type == TXT) {
                while (in.position() < end) {
                    byte[] text = new byte[in.get() & 0xff];
                    in.get(text);
                    record.texts.add(new String(text, StandardCharsets.UTF_8));
                }
            }
            in.position(end);
            message.answers.add(record);
        }
        return message;
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value >> 8);
        out.write(value);
    }

    /** Labels split at dots; a trailing dot is optional. */
    private static void writeName(ByteArrayOutputStream out, String name) {
        // No length check: RFC 1035 allows labels of at most 63 bytes, and a length byte of 192 or
        // more would be read back by readName as a compression pointer.
        for (String label : name.split("\\.")) {
            if (!label.isEmpty()) {
                byte[] bytes = label.getBytes(StandardCharsets.UTF_8);
                out.write(bytes.length);
                out.write(bytes, 0, bytes.length);
            }
        }
        out.write(0);
    }

    /** Reads a name (following compression pointers); it ends with a dot. */
    private static String readName(ByteBuffer in) {
        StringBuilder name = new StringBuilder();
        int resume = -1;
        int jumps = 0;
        while (true) {
            int length = in.get() & 0xff;
            if (length == 0) {
                break;
            }
            if ((length & 0xc0) == 0xc0) {
                int pointer = ((length & 0x3f) << 8) | (in.get() & 0xff);
                if (resume < 0) {
                    resume = in.position();
                }
                if (++jumps > 64) {
                    throw new IllegalArgumentException("name loop");
                }
                in.position(pointer);
                continue;
            }
            byte[] label = new byte[length];
            in.get(label);
            name.append(new String(label, StandardCharsets.UTF_8)).append('.');
        }
        if (resume >= 0) {
            in.position(resume);
        }
        return name.toString();
    }
}
