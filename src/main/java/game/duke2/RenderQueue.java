package game.duke2;

import javax.microedition.lcdui.Graphics;

/**
 * Singly linked draw list of Cell nodes, kept sorted on insert and emptied after each draw pass.
 */
final class RenderQueue {
    public Cell head = null;

    public final void insert(Cell node) {
        if (head == null) {
            node.next = null;
            head = node;
            return;
        }
        // A node already in the list is left where it is, wherever it stands, which stops a
        // second insert from linking it twice and forming a cycle.
        for (Cell queued = head; queued != null; queued = queued.next) {
            if (node == queued) {
                return;
            }
        }
        Cell current = head;
        Cell prev = null;
        while (current != null) {
            // Ordered by offsetY, then offsetX; a node at offsetY -1 is placed among those at 0 by offsetX.
            if ((node.offsetY == -1 && current.offsetY == 0 ? node.offsetX < current.offsetX : node.offsetY < current.offsetY)
                    || (node.offsetY == current.offsetY && node.offsetX < current.offsetX)) {
                break;
            }
            prev = current;
            current = current.next;
        }
        // Reaching the end means the node sorts last; prev is non-null here because head was
        // non-null.
        if (current == null) {
            prev.next = node;
            node.next = null;
        } else if (prev == null) {
            node.next = current;
            head = node;
        } else {
            node.next = current;
            prev.next = node;
        }
    }

    public final void clear() {
        head = null;
    }

    public final void draw(Graphics g) {
        Cell cur = head;
        while (true) {
            if (cur == null) {
                // Drawing consumes the queue, so cells must be inserted again before the next
                // frame.
                head = null;
                return;
            }
            // Kinds other than 0, 1 and 2 are skipped without drawing.
            switch (cur.kind) {
                case 0x00: {
                    GameState.player.render(g);
                    break;
                }
                case 0x01: {
                    GameState.spriteManager.render(g, cur.flags);
                    break;
                }
                case 0x02: {
                    GameState.enemyManager.render(g, cur.flags);
                    break;
                }
            }
            cur = cur.next;
        }
    }
}
