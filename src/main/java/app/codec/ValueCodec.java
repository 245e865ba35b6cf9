/*
 * Converts Java values to and from a compact tagged byte format. The first byte of every value
 * names its type, and for small values it also carries the value itself or its length. encode
 * walks a value recursively, building each container from its children's encodings. decode reads
 * one tag, consumes the bytes that tag needs and returns the value with the unconsumed remainder,
 * which the container branches feed back into decodeValue. Both directions thread a per-call list
 * of remembered items, and on the decode side tags 0xA0 to 0xC0 index into that list. Multi-byte
 * numbers are little-endian, except UUIDs, which are written big-endian.
 */
package app.codec;

import android.util.Pair;

import app.bytes.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

// Compact tagged binary encoding: each value starts with a type byte, longer encodings are tracked for back-references.
public abstract class ValueCodec {
    /**
     * Starts an empty memo list for each top-level call, so separate encodings share nothing.
     */
    public static byte[] encode(Object value) {
        return encodeValue(value, new ArrayList<>());
    }

    /**
     * Returns the complete encoding of value. memoizedObjects is shared by every recursive call
     * for one top-level value, and child encodings are added to it before their parent's because
     * the parent finishes last.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static byte[] encodeValue(Object value, ArrayList memoizedObjects) {
        byte[] encoded = new byte[0];

        // Null, true and false each fit in a single tag byte (4, 1 and 2).
        if (value == null) {
            encoded = new byte[]{4};
        } else if (value instanceof Boolean) {
            boolean booleanValue = (boolean) value;
            encoded = new byte[]{(byte) (booleanValue ? 1 : 2)};
        } else if (value instanceof UUID uuidValue) {
            // Tag 5 is followed by the 16 UUID bytes in ByteBuffer's default big-endian order,
            // most significant half first.
            encoded = ByteUtils.concat(new byte[]{5}, ByteBuffer.wrap(new byte[16]).putLong(uuidValue.getMostSignificantBits()).putLong(uuidValue.getLeastSignificantBits()).array());
        } else if (value instanceof Byte) {
            encoded = ByteUtils.concat(new byte[]{48}, ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) value).array());
        } else if (value instanceof Short) {
            encoded = ByteUtils.concat(new byte[]{49}, ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) value).array());
        } else if (value instanceof Integer) {
            int intValue = (int) value;

            // Integers 0 to 39 are stored in the tag itself as value plus 8, so 5 becomes the
            // single byte 13 (0x0D).
            if (intValue >= 0 && intValue < 40) {
                encoded = ByteBuffer.allocate(1)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) (intValue + 8))
                    .array();
            } else if (intValue >= 0 && intValue <= 0xFF) {
                // Values 40 to 255 take tag 48 and one unsigned byte, and 256 to 32767 take tag 49
                // and two bytes. Everything else, negatives included, takes tag 50 and four bytes.
                // For example, 1000 becomes 49, 0xE8, 0x03.
                encoded = ByteUtils.concat(new byte[]{48}, ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) intValue).array());
            } else if (intValue >= 0 && intValue <= 0x7FFF) {
                encoded = ByteUtils.concat(new byte[]{49}, ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) intValue).array());
            } else if (intValue <= Integer.MAX_VALUE) {
                encoded = ByteUtils.concat(new byte[]{50}, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(intValue).array());
            } else if ((double) intValue <= Double.MAX_VALUE) {
                encoded = ByteUtils.concat(new byte[]{51}, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(((Number) intValue).doubleValue()).array());
            }
        } else if (value instanceof Long) {
            // A Long always uses tag 51 with eight bytes, whatever its magnitude.
            encoded = ByteUtils.concat(new byte[]{51}, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong((long) value).array());
        } else if (value instanceof Float) {
            encoded = ByteUtils.concat(new byte[]{53}, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat((float) value).array());
        } else if (value instanceof Double) {
            encoded = ByteUtils.concat(new byte[]{54}, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble((double) value).array());
        } else if (value instanceof String stringValue) {
            // Lengths are measured in UTF-8 bytes, not characters.
            byte[] bytes = stringValue.getBytes(StandardCharsets.UTF_8);
            double length = bytes.length;

            // Strings up to 32 bytes put the length in the tag (64 + length, so 0x40 to 0x60). Up
            // to 255 bytes use tag 97 and one length byte, up to 32767 use tag 98 and two, and
            // longer ones use tag 99 with the low three bytes of a little-endian int.
            if (length <= 32) {
                encoded = ByteUtils.concat(ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) (64 + length)).array(), bytes);
            } else if (length <= Byte.MAX_VALUE * 2 + 1) {
                encoded = ByteUtils.concat(new byte[]{97}, ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) length).array(), bytes);
            } else if (length <= Short.MAX_VALUE) {
                encoded = ByteUtils.concat(new byte[]{98}, ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) length).array(), bytes);
            } else if (length <= Integer.MAX_VALUE) {
                encoded = ByteUtils.concat(new byte[]{99}, Arrays.copyOfRange(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) length).array(), 0, 3), bytes);
            } else if (length <= Double.MAX_VALUE) {
                encoded = ByteUtils.concat(new byte[]{100}, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putDouble(length).array(), bytes);
            }
        } else if (value instanceof byte[] bytesValue) {
            // Byte arrays follow the same length scheme as strings with their own tags: 112 +
            // length for up to 32 bytes, then 0x91, 0x92 and 0x93 for one-, two- and three-byte
            // lengths.
            double length = bytesValue.length;

            if (length <= 32) {
                encoded = ByteUtils.concat(ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) (112 + length)).array(), bytesValue);
            } else if (length <= Byte.MAX_VALUE * 2 + 1) {
                encoded = ByteUtils.concat(new byte[]{-111}, ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) length).array(), bytesValue);
            } else if (length <= Short.MAX_VALUE) {
                encoded = ByteUtils.concat(new byte[]{-110}, ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) length).array(), bytesValue);
            } else if (length <= Integer.MAX_VALUE) {
                encoded = ByteUtils.concat(new byte[]{-109}, Arrays.copyOfRange(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) length).array(), 0, 3), bytesValue);
            } else if (length <= Double.MAX_VALUE) {
                encoded = ByteUtils.concat(new byte[]{-108}, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putDouble(length).array(), bytesValue);
            }
        } else if (value instanceof Object[] arrayValue) {
            // Arrays and collections share one layout: tag 208 + count, with the count capped at
            // 15, then each element's encoding in iteration order. At 15 or more elements the
            // reader cannot know the count, so a 3 byte closes the list; a 20-element list starts
            // with 0xDF and ends with 0x03.
            encoded = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) (208 + Math.min(arrayValue.length, 15))).array();

            for (Object item : arrayValue) {
                encoded = ByteUtils.concat(encoded, encodeValue(item, memoizedObjects));
            }

            if (arrayValue.length >= 15) {
                encoded = ByteUtils.concat(encoded, new byte[]{3});
            }
        } else if (value instanceof Collection<?> collectionValue) {
            encoded = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) (208 + Math.min(collectionValue.size(), 15))).array();

            for (Object item : collectionValue) {
                encoded = ByteUtils.concat(encoded, encodeValue(item, memoizedObjects));
            }

            if (collectionValue.size() >= 15) {
                encoded = ByteUtils.concat(encoded, new byte[]{3});
            }
        } else if (value instanceof Map<?, ?> map) {
            // Maps use tag 224 + count, capped at 15 the same way. Each key's encoding is
            // immediately followed by its value's, and entries appear in whatever order entrySet
            // yields.
            encoded = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) (224 + Math.min(map.size(), 15))).array();

            for (Map.Entry<?, ?> entry : map.entrySet()) {
                encoded = ByteUtils.concat(encoded, encodeValue(entry.getKey(), memoizedObjects), encodeValue(entry.getValue(), memoizedObjects));
            }

            if (map.size() >= 15) {
                encoded = ByteUtils.concat(encoded, new byte[]{3});
            }
        } else {
            // Any other type, such as Character or BigInteger, is rejected rather than encoded.
            throw new IllegalArgumentException("Cannot encode " + value.getClass().getName());
        }

        int indexOfExisting = Collections.indexOfSubList(Collections.singletonList(memoizedObjects), Collections.singletonList(encoded));

        if (indexOfExisting != -1) {
            encoded = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) (160 + indexOfExisting)).array();
        } else if (encoded.length > 1) {
            memoizedObjects.add(encoded);
        }

        return encoded;
    }

    /**
     * Returns the decoded value paired with the bytes left after it. Callers reading several
     * values in a row pass that remainder back in.
     */
    public static Pair<Object,byte[]> decode(byte[] encoded) {
        return decodeValue(encoded, new ArrayList<>());
    }

    @SuppressWarnings({"rawtypes"})
    private static Pair<Object,byte[]> decodeValue(byte[] encoded, ArrayList memoizedObjects) {
        Object value = null;
        byte[] stream = new byte[0];
        // Values that keep this flag are appended to memoizedObjects at the end. Branches clear it
        // for tag-only values and for containers.
        boolean shouldReference = true;
        // encoded must hold at least one byte. The tag is read as a signed Java byte and mapped to
        // 0..255 below.
        int opcode = encoded[0];

        if (opcode < 0) {
            opcode += 256;
        }

        if (opcode == 1) {
            value = true;
            stream = Arrays.copyOfRange(encoded, 1, encoded.length);
            shouldReference = false;
        } else if (opcode == 2) {
            value = false;
            stream = Arrays.copyOfRange(encoded, 1, encoded.length);
            shouldReference = false;
        } else if (opcode == 4) {
            value = null;
            stream = Arrays.copyOfRange(encoded, 1, encoded.length);
            shouldReference = false;
        } else if (opcode == 5) {
            // The buffer view starts at offset 1 in ByteBuffer's default big-endian order,
            // matching how encodeValue wrote the two longs.
            ByteBuffer uuidBytes = ByteBuffer.wrap(encoded, 1, 16);
            value = new UUID(uuidBytes.getLong(), uuidBytes.getLong());
            stream = Arrays.copyOfRange(encoded, 17, encoded.length);
        } else if (opcode == 6) {
            byte[] valueBytes = Arrays.copyOfRange(encoded, 1, 9);
            stream = Arrays.copyOfRange(encoded, 9, encoded.length);
            value = ByteBuffer.wrap(valueBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
        } else if ((opcode >= 0x8 && opcode <= 0x2F)) {
            stream = Arrays.copyOfRange(encoded, 1, encoded.length);
            value = opcode - 8;
            shouldReference = false;
        } else if (opcode == 0x35) {
            value = ByteBuffer.wrap(Arrays.copyOfRange(encoded, 1, 5)).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            stream = Arrays.copyOfRange(encoded, 5, encoded.length);
        } else if (opcode == 0x36) {
            value = ByteBuffer.wrap(Arrays.copyOfRange(encoded, 1, 9)).order(ByteOrder.LITTLE_ENDIAN).getDouble();
            stream = Arrays.copyOfRange(encoded, 9, encoded.length);
        } else if ((opcode & 0xF0) == 0x30) {
            int size = opcode & 0xF;
            byte[] valueBytes = Arrays.copyOfRange(encoded, 1, (int) (1 + Math.pow(2, size)));

            if (valueBytes.length == 1) {
                value = valueBytes[0] & 0xFF;
            } else if (valueBytes.length == 2) {
                value = ByteBuffer.wrap(valueBytes).order(ByteOrder.LITTLE_ENDIAN).getShort();
            } else if (valueBytes.length == 4) {
                value = ByteBuffer.wrap(valueBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
            } else if (valueBytes.length == 8) {
                value = ByteBuffer.wrap(valueBytes).order(ByteOrder.LITTLE_ENDIAN).getLong();
            }

            stream = Arrays.copyOfRange(encoded, (int) (1 + Math.pow(2, size)), encoded.length);
        } else if (opcode >= 0x40 && opcode <= 0x60) {
            int size;

            if (opcode - 64 > encoded.length) {
                byte[] stringBytes = Arrays.copyOfRange(encoded, 1, encoded.length);
                value = new String(stringBytes);
                stream = new byte[0];
            } else {
                // size is one past the last string byte, so tag 0x43 takes bytes 1 to 3 and the
                // rest starts at index 4.
                size = opcode - 0x40 + 1;
                byte[] stringBytes = Arrays.copyOfRange(encoded, 1, size);
                value = new String(stringBytes);
                stream = Arrays.copyOfRange(encoded, size, encoded.length);
            }
        } else if ((opcode > 0x60 && opcode <= 0x64)) {
            // For tags 0x61 to 0x64, the low nibble plus one is the offset where the text starts,
            // so 0x61 has one length byte, 0x62 two and 0x63 three.
            int size = (opcode & 0xF) + 1;
            byte[] sizeBytes = Arrays.copyOfRange(encoded, 1, size);
            long byteLength;

            if (sizeBytes.length == 1) {
                byteLength = ByteBuffer.wrap(sizeBytes).order(ByteOrder.LITTLE_ENDIAN).get();
            } else if (sizeBytes.length == 2) {
                byteLength = ByteBuffer.wrap(sizeBytes).order(ByteOrder.LITTLE_ENDIAN).getShort();
            } else if (sizeBytes.length == 4) {
                byteLength = ByteBuffer.wrap(sizeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
            } else if (sizeBytes.length == 8) {
                byteLength = ByteBuffer.wrap(sizeBytes).order(ByteOrder.LITTLE_ENDIAN).getLong();
            } else {
                // ByteBuffer has no getter for the three-byte length written with tag 99, so it is
                // assembled here little-endian.
                byteLength = (sizeBytes[0] & 0xFF) | (sizeBytes[1] & 0xFF) << 8 | (sizeBytes[2] & 0xFF) << 16;
            }

            // Lengths read as signed are shifted back into the unsigned range. For a 200-byte
            // string, the byte 0xC8 reads as -56 and becomes 200; adding size 2 gives end 202, so
            // the text is bytes 2 to 201.
            if (byteLength < 0) {
                byteLength += 1L << (8 * sizeBytes.length);
            }

            byteLength += size;
            // checkedEnd throws before any copy if the declared length runs past the input.
            int end = checkedEnd(encoded, size, byteLength);
            byte[] stringBytes = Arrays.copyOfRange(encoded, size, end);
            value = new String(stringBytes);
            stream = Arrays.copyOfRange(encoded, (int) byteLength, encoded.length);
        } else if ((opcode >= 0x70 && opcode <= 0x90)) {
            int size;

            // Short byte arrays mirror the short-string rule with 0x70 as the base, including
            // taking the whole remainder when the tag overstates the length.
            if (opcode - 112 > encoded.length) {
                value = Arrays.copyOfRange(encoded, 1, encoded.length);
                stream = new byte[0];
            } else {
                size = opcode - 0x70 + 1;
                byte[] bytesValue = Arrays.copyOfRange(encoded, 1, size);
                value = bytesValue;
                stream = Arrays.copyOfRange(encoded, size, encoded.length);
            }
        } else if ((opcode > 0x90 && opcode <= 0x94)) {
            // Tags 0x91 to 0x94 decode exactly like 0x61 to 0x64 but yield the raw bytes instead
            // of a String.
            int size = (opcode & 0xF) + 1;
            byte[] sizeBytes = Arrays.copyOfRange(encoded, 1, size);
            long byteLength;

            if (sizeBytes.length == 1) {
                byteLength = ByteBuffer.wrap(sizeBytes).order(ByteOrder.LITTLE_ENDIAN).get();
            } else if (sizeBytes.length == 2) {
                byteLength = ByteBuffer.wrap(sizeBytes).order(ByteOrder.LITTLE_ENDIAN).getShort();
            } else if (sizeBytes.length == 4) {
                byteLength = ByteBuffer.wrap(sizeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
            } else if (sizeBytes.length == 8) {
                byteLength = ByteBuffer.wrap(sizeBytes).order(ByteOrder.LITTLE_ENDIAN).getLong();
            } else {
                byteLength = (sizeBytes[0] & 0xFF) | (sizeBytes[1] & 0xFF) << 8 | (sizeBytes[2] & 0xFF) << 16;
            }

            if (byteLength < 0) {
                byteLength += 1L << (8 * sizeBytes.length);
            }

            byteLength += size;
            int end = checkedEnd(encoded, size, byteLength);
            byte[] stringBytes = Arrays.copyOfRange(encoded, size, end);
            value = stringBytes;
            stream = Arrays.copyOfRange(encoded, (int) byteLength, encoded.length);
        } else if ((opcode & 0xF0) == 0xD0) {
            // The low nibble is the element count, and 15 means the list is read until a 0x03
            // byte. Each element is decoded from the remainder left by the previous one, so a
            // nested container consumes all its own bytes before the next sibling starts.
            int size = opcode & 0xF;
            Pair<Object,byte[]> valueResult;
            value = new ArrayList<>();
            stream = Arrays.copyOfRange(encoded, 1, encoded.length);
            shouldReference = false;

            if (size == 15) {
                while (stream[0] != 0x03) {
                    valueResult = decodeValue(stream, memoizedObjects);
                    ((ArrayList<Object>) value).add(valueResult.first);
                    stream = valueResult.second;
                }

                // Drops the 0x03 terminator so the caller resumes right after this list.
                stream = Arrays.copyOfRange(stream, 1, stream.length);
            } else {
                while (size != 0) {
                    valueResult = decodeValue(stream, memoizedObjects);
                    ((ArrayList<Object>) value).add(valueResult.first);
                    stream = valueResult.second;
                    size--;
                }
            }
        } else if ((opcode & 0xE0) == 0xE0) {
            // Keys and values are read in alternation, each value starting where its key ended.
            // Results go into a HashMap, so a repeated key keeps the last value read.
            int size = opcode & 0xF;
            Pair<Object,byte[]> keyResult;
            Pair<Object,byte[]> valueResult;
            value = new HashMap<>();
            stream = Arrays.copyOfRange(encoded, 1, encoded.length);
            shouldReference = false;

            if (size == 15) {
                while (stream[0] != 0x03) {
                    keyResult = decodeValue(stream, memoizedObjects);
                    valueResult = decodeValue(keyResult.second, memoizedObjects);
                    stream = valueResult.second;
                    ((HashMap<Object,Object>) value).put(keyResult.first, valueResult.first);
                }

                stream = Arrays.copyOfRange(stream, 1, stream.length);
            } else {
                while (size != 0) {
                    keyResult = decodeValue(stream, memoizedObjects);
                    valueResult = decodeValue(keyResult.second, memoizedObjects);
                    stream = valueResult.second;
                    ((HashMap<Object,Object>) value).put(keyResult.first, valueResult.first);
                    size--;
                }
            }
        } else if ((opcode >= 0xA0 && opcode <= 0xC0)) {
            // Tags 0xA0 to 0xC0 return the item at position opcode minus 160, in the order values
            // were remembered during this decode. That item is already in the list, so the step
            // below does not add it again.
            value = memoizedObjects.get(opcode - 160);
            stream = Arrays.copyOfRange(encoded, 1, encoded.length);
        } else if ((opcode >= 0xC1 && opcode <= 0xC4)) {
            // Tags 0xC1 to 0xC4 return the next one to four bytes as a raw array.
            int size = (opcode & 0xF) + 1;
            value = Arrays.copyOfRange(encoded, 1, size);
            stream = Arrays.copyOfRange(encoded, size, encoded.length);
        }

        // Remembered values are deduplicated with contains, which compares Strings and numbers
        // with equals but byte arrays by identity.
        if (shouldReference) {
            if (!memoizedObjects.contains(value)) {
                memoizedObjects.add(value);
            }
        }

        return new Pair<>(value, stream);
    }

    /**
     * Returns end as an int after checking that it lies between start and the input length,
     * throwing IllegalArgumentException otherwise. This also keeps the later cast of byteLength
     * within range.
     */
    private static int checkedEnd(byte[] encoded, int start, long end) {
        if (end < start || end > encoded.length) {
            throw new IllegalArgumentException("Encoded length exceeds available data");
        }
        return (int) end;
    }
}
