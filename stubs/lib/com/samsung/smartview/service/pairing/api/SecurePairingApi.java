/*
 * A plain stand-in for the TV maker's PIN pairing library (its "SPC" crypto is not served by any
 * registry and would outgrow its callers), written from SamsungTvService's three calls. It is not
 * the maker's protocol: both sides prove they know the PIN with SHA-256 over the PIN and two
 * nonces, and the session key is derived the same way. standin.SamsungStandIn answers it.
 *   step 1 body: {"auth_Data":{"auth_type":"SPC","GeneratorClientHello":"<client nonce>:<h(pin,cn)>"}}
 *   step 1 reply carries "GeneratorServerHello":"<server nonce>:<h(pin,sn,cn)>"
 *   step 2 body: {"auth_Data":{"auth_type":"SPC","ServerAckMsg":"<h(pin,cn,sn,ack)>"}}
 *   step 2 reply carries "ClientAckMsg":"<h(pin,sn,cn,ack)>" and "session_id"
 *   step 3 (local): {"session_key":"<h(pin,cn,sn,key)>","session_id":"..."}, or "" if a proof fails
 * where h(a,b,...) is the hex SHA-256 of "a:b:..." (ByteUtils.bytesToHex). Replies may be nested, escaped JSON (the service
 * strips the backslashes), so fields are found by name, not by parsing.
 */
package com.samsung.smartview.service.pairing.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.bytes.ByteUtils;

public class SecurePairingApi {
    private final SecureRandom random = new SecureRandom();
    private String pin;
    private String clientNonce;
    private String serverNonce;

    /** The step 1 body for this PIN. */
    public String clientstep1(String pin) {
        this.pin = pin;
        this.clientNonce = String.format("%016x", random.nextLong());
        this.serverNonce = null;
        return "{\"auth_Data\":{\"auth_type\":\"SPC\",\"GeneratorClientHello\":\"" + clientNonce + ":" + hash(pin, clientNonce) + "\"}}";
    }

    /** The step 2 body, or null if the TV's reply does not prove it knows the PIN. */
    public String clientstep2(String step1Reply, String pin) {
        String[] hello = field(step1Reply, "GeneratorServerHello").split(":");
        if (clientNonce == null || hello.length != 2 || !hello[1].equals(hash(pin, hello[0], clientNonce))) {
            return null;
        }
        serverNonce = hello[0];
        return "{\"auth_Data\":{\"auth_type\":\"SPC\",\"ServerAckMsg\":\"" + hash(pin, clientNonce, serverNonce, "ack") + "\"}}";
    }

    /** The session as JSON with session_key and session_id, or "" if the TV's ack is wrong. */
    public String clientstep3(String step2Reply) {
        if (serverNonce == null || !field(step2Reply, "ClientAckMsg").equals(hash(pin, serverNonce, clientNonce, "ack"))) {
            return "";
        }
        return "{\"session_key\":\"" + hash(pin, clientNonce, serverNonce, "key") + "\",\"session_id\":\""
                + field(step2Reply, "session_id") + "\"}";
    }

    /** Hex SHA-256 of the parts joined with ':'. */
    private static String hash(String... parts) {
        try {
            return ByteUtils.bytesToHex(MessageDigest.getInstance("SHA-256").digest(String.join(":", parts).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The string value of a named field anywhere in the text, or "". */
    private static String field(String text, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(text == null ? "" : text);
        return matcher.find() ? matcher.group(1) : "";
    }
}
