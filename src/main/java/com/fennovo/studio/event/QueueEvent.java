package com.fennovo.studio.event;

/**
 * A list action: 1 pause/resume all or bulk delete confirmed, 2 row delete confirmed, 3 row delete
 * tapped, 4 long press, 5 selection changed (checked = all selected).
 */
public class QueueEvent {
    private final boolean checked;
    private final int action;
    private final int position;

    public QueueEvent(boolean checked, int action, int position) {
        this.checked = checked;
        this.action = action;
        this.position = position;
    }

    public boolean getChecked() {
        return checked;
    }

    public int getAction() {
        return action;
    }

    public int getPosition() {
        return position;
    }
}
