/*
 * Turns a byte stream into command/response exchanges with an ELM-style adapter: subclasses push
 * bytes in through receive and report errors through failed, while exchange sends one
 * carriage-return-terminated command and waits on this object's monitor for the '>' prompt.
 * failure is sticky, so once set, receive drops data and every later exchange throws it until a
 * new channel is used.
 */
package com.sybetia.preview;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public abstract class ElmChannel implements AutoCloseable {
    private final StringBuilder input = new StringBuilder();
    private IOException failure;

    protected synchronized void receive(byte[] bytes) {
        if (failure != null) return;
        // Buffered text is capped at 16 KiB; exceeding it fails the whole channel rather than
        // truncating.
        if (input.length() + bytes.length > 16 * 1024) { failed(new IOException("适配器响应过长")); return; }
        input.append(new String(bytes, StandardCharsets.US_ASCII)); notifyAll();
    }

    protected synchronized void failed(IOException error) { failure = error; notifyAll(); }

    public final String exchange(String command, long timeoutMs) throws IOException {
        synchronized (this) {
            if (failure != null) throw failure;
            // Leftover text is discarded before sending so a late reply to an earlier command is
            // not returned for this one.
            input.setLength(0);
        }
        // write runs outside the lock so the receiving thread can append and notify meanwhile.
        write((command + "\r").getBytes(StandardCharsets.US_ASCII));
        long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
        synchronized (this) {
            while (failure == null) {
                // The adapter signals the end of a response with the '>' prompt
                int prompt = input.indexOf(">");
                if (prompt >= 0) {
                    String response = input.substring(0, prompt);
                    input.delete(0, prompt + 1);
                    return response;
                }
                // Remaining milliseconds are recomputed on each wake because notifyAll fires on
                // every receive; e.g. timeoutMs 3000 with 1200 ms elapsed waits at most 1800 ms
                // more.
                long left = (deadline - System.nanoTime()) / 1_000_000L;
                if (left <= 0) {
                    // A timeout is stored as failure, so the channel stays failed afterwards.
                    failure = new IOException("适配器响应超时（未收到 >），请重新连接");
                    throw failure;
                }
                // Math.max keeps the argument at least 1 because wait(0) would wait with no limit.
                try { wait(Math.max(1L, left)); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IOException("连接已取消", e); }
            }
            throw failure;
        }
    }

    protected abstract void write(byte[] bytes) throws IOException;

    @Override public abstract void close();
}
