/*
 * Holds one message as an ordered list of byte-array frames, built frame by frame until the shared
 * end marker arrives or handed over whole at construction. Frames go in through addFrame, which
 * seals the message on END_FRAME. Equality compares the sealed state and every frame byte for
 * byte, which lets isPing and isInfo match a received message against the prebuilt command
 * constants.
 */
package com.zhihu.wish.protorpc;

import java.util.ArrayList;
import java.util.List;

public class STPMessage {
    /**
     * Static initializers run in text order, so this must stay above the blocks below that append
     * it to each constant.
     */
    private final static Frame END_FRAME = new Frame();
    final static STPMessage PING = new STPMessage();
    final static STPMessage ping;
    final static STPMessage PONG;
    final static STPMessage INFO;
    final static STPMessage info;
    static {
        PING.addFrame(newFrame("PING".getBytes()));
        PING.addFrame(END_FRAME);
    }
    static {
        ping = new STPMessage();
        ping.addFrame(newFrame("ping".getBytes()));
        ping.addFrame(END_FRAME);
    }
    static {
        PONG = new STPMessage();
        PONG.addFrame(newFrame("PONG".getBytes()));
        PONG.addFrame(END_FRAME);
    }
    static {
        INFO = new STPMessage();
        INFO.addFrame(newFrame("INFO".getBytes()));
        INFO.addFrame(END_FRAME);
    }

    static {
        info = new STPMessage();
        info.addFrame(newFrame("info".getBytes()));
        info.addFrame(END_FRAME);
    }

    public static class Frame {
        byte[] content;

        private Frame() {
        }

        /**
         * Identity only: a frame ends a message only if it is this shared END_FRAME instance,
         * never a new frame, even one with empty content.
         */
        @Override
        public boolean equals(Object o) {
            return this == o;
        }
    }

    private List<byte[]> content;
    private boolean done = false;

    /**
     * A message given its list is sealed at once, so any later addFrame throws.
     */
    public STPMessage(List<byte[]> content) {
        this.content = content;
        this.done = true;
    }

    public STPMessage() {
        this.content = new ArrayList<byte[]>();
    }

    /**
     * Throws once the message is sealed; the end frame itself is not stored, so PING holds a
     * single four-byte entry.
     */
    public void addFrame(Frame frame) {
        if (done) {
            throw new RuntimeException("");
        }
        if (frame.equals(END_FRAME)) {
            done = true;
        } else {
            this.content.add(frame.content);
        }
    }

    public static Frame newFrame(byte[] content) {
        Frame frame = new Frame();
        frame.content = content;
        return frame;
    }

    public static Frame endFrame() {
        return END_FRAME;
    }

    public List<byte[]> getContent() {
        return content;
    }

    /**
     * Matches either case of the command, e.g. a sealed message whose sole frame is "ping"; an
     * unsealed message with the same bytes is not a ping.
     */
    public boolean isPing() {
        return ping.equals(this) || PING.equals(this);
    }

    public boolean isInfo() {
        return info.equals(this) || INFO.equals(this);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof STPMessage)) {
            return false;
        }
        STPMessage msg = (STPMessage)o;
        boolean ret = false;
        // Messages differ whenever one is sealed and the other is not; with equal flags, the
        // content lists must match in size and each frame byte for byte.
        if (msg.done == this.done) {
            if (msg.content == null && this.content == null) {
                ret = true;
            } else if (msg.content == null || this.content == null) {
                ret = false;
            } else if (this.content.size() != msg.content.size()) {
                ret = false;
            } else {
                ret = true;
                for (int i=0; i<this.content.size(); i++) {
                    byte[] otherBytes = msg.content.get(i);
                    byte[] ownBytes = this.content.get(i);
                    if (otherBytes.length != ownBytes.length) {
                        ret = false;
                        break;
                    }
                    for (int j=0; j<ownBytes.length; j++) {
                        if (ownBytes[j] != otherBytes[j]) {
                            ret = false;
                            break;
                        }
                    }
                    if (!ret) {
                        break;
                    }
                }
            }
        } 
        return ret;

    }
}
