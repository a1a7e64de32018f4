package com.fensavel.gael_clientes;

/** Mensaje de un chat con el conductor. */
public class ChatEntry {
    private final String text;
    private final boolean mine;
    private final String tag;
    private long time;
    private long status;

    public ChatEntry(String text, boolean mine, String tag) {
        this.text = text;
        this.mine = mine;
        this.tag = tag;
    }

    public String getText() {
        return text;
    }

    public boolean isMine() {
        return mine;
    }

    public String getTag() {
        return tag;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getStatus() {
        return status;
    }

    public void setStatus(long status) {
        this.status = status;
    }
}
