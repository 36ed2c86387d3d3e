package com.fennovo.studio.event;

/**
 * A download callback for the row at a list position. Status: 1 pending, 2 connected, 3 progress,
 * -1 error, -2 paused, -3 completed, -100 out of space.
 */
public class TransferRecord {
    private final int position;
    private final int status;
    private final long soFar;
    private final long total;
    private final int speed;

    public TransferRecord(int position, int status, long soFar, long total, int speed) {
        this.position = position;
        this.status = status;
        this.soFar = soFar;
        this.total = total;
        this.speed = speed;
    }

    public int getPosition() {
        return position;
    }

    public int getStatus() {
        return status;
    }

    public long getSoFar() {
        return soFar;
    }

    public long getTotal() {
        return total;
    }

    public int getSpeed() {
        return speed;
    }
}
