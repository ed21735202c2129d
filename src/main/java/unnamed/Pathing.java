package unnamed;

/**
 * Path search over the map's 6-pixel cells: A* over the 8 neighbours of each cell (passable kinds
 * 0-4; no corner cutting past an impassable cell), then the cell path is cut to the corners that
 * a straight walk cannot skip.
 */
public final class Pathing {
    /** Waypoints of the last path, {x, y, ...}; GameMain allocates 64 of them. */
    static int[][] nodes;
    /** Search state: [0] open heap size (the rest of GameMain's six are not used). */
    static int[] openList;
    /** Per cell: path cost from the start (orthogonal step 2, diagonal 3), and heap position. */
    private static char[] cost;
    private static char[] heapPos;
    /** Open heap of cell indices, ordered by cost plus the estimate to the goal. */
    private static char[] heap;
    /** Per cell: 0 unseen, else 1 + the step direction that reached it; 16 set once closed. */
    private static byte[] via;
    /** Neighbour steps: 4 orthogonal, then 4 diagonal. */
    private static final int[] STEP_X = {1, -1, 0, 0, 1, 1, -1, -1};
    private static final int[] STEP_Y = {0, 0, 1, -1, 1, -1, 1, -1};
    private static int goalCol;
    private static int goalRow;

    /** Runs once the arrays are set; drops the per-map search arrays. */
    static void init() {
        cost = null;
        heapPos = null;
        heap = null;
        via = null;
    }

    private static boolean passable(int col, int row) {
        return Level.cellAt(col, row) <= 4;
    }

    /**
     * Finds a path from (fromX, fromY) to (toX, toY), world pixels. Writes waypoints as x, y pairs
     * into out (cell centres, the last one the target point; at most out.length / 2 of them) and
     * returns their number: 0 when already there, -1 when the target cell cannot be reached.
     */
    static int findPath(int fromX, int fromY, int toX, int toY, int[] out) {
        int cols = Level.cols;
        int n = cols * Level.rows;
        // Only the target cell must be passable; the start only has to lie inside the map.
        if (fromX < 0 || fromY < 0 || toX < 0 || toY < 0 || !passable(toX / 6, toY / 6)
                || fromX >= Level.mapWidth || fromY >= Level.mapHeight) {
            return -1;
        }
        if (fromX == toX && fromY == toY) {
            return 0;
        }
        // The search arrays are reused across calls and only regrown for a larger map.
        if (via == null || via.length < n) {
            cost = new char[n];
            heapPos = new char[n];
            heap = new char[n];
            via = new byte[n];
        }
        // Only via is reset. cost and heapPos are read only for cells whose via is non-zero, and
        // those were written during this search.
        for (int i = 0; i < n; ++i) {
            via[i] = 0;
        }
        goalCol = toX / 6;
        goalRow = toY / 6;
        int start = fromY / 6 * cols + fromX / 6;
        int goal = goalRow * cols + goalCol;
        openList[0] = 0;
        cost[start] = 0;
        // A non-zero via marks the start as seen. Its direction is never read, since the walk back
        // stops at the start.
        via[start] = 9;
        push(start);
        boolean found = false;
        while (openList[0] > 0) {
            int cell = pop();
            // A closed cell is never reopened, even if a cheaper route to it turns up later.
            via[cell] |= 16;
            if (cell == goal) {
                found = true;
                break;
            }
            int col = cell % cols;
            int row = cell / cols;
            for (int d = 0; d < 8; ++d) {
                int nc = col + STEP_X[d];
                int nr = row + STEP_Y[d];
                // A diagonal step needs both orthogonal neighbours passable, so a path never clips
                // the corner of a wall.
                if (!passable(nc, nr) || d >= 4 && (!passable(nc, row) || !passable(col, nr))) {
                    continue;
                }
                int next = nr * cols + nc;
                // Steps of 2 and 3 stand in for 1 and the square root of 2 in whole numbers.
                int newCost = cost[cell] + (d < 4 ? 2 : 3);
                if (via[next] == 0) {
                    cost[next] = (char) newCost;
                    via[next] = (byte) (d + 1);
                    push(next);
                } else if ((via[next] & 16) == 0 && newCost < cost[next]) {
                    cost[next] = (char) newCost;
                    via[next] = (byte) (d + 1);
                    // A lower cost can only lower the score, so moving the cell up the heap keeps
                    // it in order.
                    siftUp(heapPos[next]);
                }
            }
        }
        if (!found) {
            return -1;
        }
        // Walk back from the goal; cost[] now holds each path cell's successor.
        int cell = goal;
        while (cell != start) {
            // The low 4 bits hold the step direction plus 1; undoing that step gives the previous
            // cell.
            int d = (via[cell] & 15) - 1;
            int prev = cell - STEP_Y[d] * cols - STEP_X[d];
            cost[prev] = (char) cell;
            cell = prev;
        }
        // Keep a cell only when a straight walk from the last waypoint cannot reach the one after it.
        int count = 0;
        int x = fromX;
        int y = fromY;
        cell = start;
        // If nodes fill before the goal, the path ends short of it and the target point is not
        // added.
        while (cell != goal && count < nodes.length) {
            int next = cost[cell];
            // Greedily skips cells while the line from the last waypoint to the cell after next
            // stays clear.
            while (next != goal && clear(x, y, cost[next] % cols * 6 + 3, cost[next] / cols * 6 + 3)) {
                next = cost[next];
            }
            int[] node = nodes[count++];
            node[0] = next % cols * 6 + 3;
            node[1] = next / cols * 6 + 3;
            x = node[0];
            y = node[1];
            cell = next;
        }
        if (cell == goal) {
            // The last waypoint is the target point itself; it replaces the goal's centre when the
            // line to it is clear, and always when the nodes are full.
            int x0 = count > 1 ? nodes[count - 2][0] : fromX;
            int y0 = count > 1 ? nodes[count - 2][1] : fromY;
            // When nodes are full, the last waypoint is replaced so that the target still fits.
            if (count > 0 && (count == nodes.length || clear(x0, y0, toX, toY))) {
                --count;
            }
            int[] node = nodes[count++];
            node[0] = toX;
            node[1] = toY;
        }
        // Only out.length / 2 waypoints are copied; any more stay in nodes.
        if (count > out.length / 2) {
            count = out.length / 2;
        }
        for (int i = 0; i < count; ++i) {
            out[i << 1] = nodes[i][0];
            out[(i << 1) + 1] = nodes[i][1];
        }
        return count;
    }

    /** Whether the straight walk from (x0, y0) to (x1, y1) keeps 2 pixels clear of impassable cells. */
    private static boolean clear(int x0, int y0, int x1, int y1) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        int dist = Math.max(Math.abs(dx), Math.abs(dy));
        // Samples every 2 px along the line. For example, dist 10 tests steps 0, 2, 4, 6, 8 and
        // 10, and at each one the four corners 2 px away.
        for (int step = 0; step <= dist; step += 2) {
            // The guard avoids dividing by zero when both points are the same; only the start
            // point is then tested.
            int x = x0 + dx * step / (dist == 0 ? 1 : dist);
            int y = y0 + dy * step / (dist == 0 ? 1 : dist);
            if (Level.tileAt(x - 2, y - 2) > 4 || Level.tileAt(x + 2, y - 2) > 4
                    || Level.tileAt(x - 2, y + 2) > 4 || Level.tileAt(x + 2, y + 2) > 4) {
                return false;
            }
        }
        return true;
    }

    /** Cost so far plus the octile estimate to the goal. */
    private static int score(int cell) {
        int dx = Math.abs(cell % Level.cols - goalCol);
        int dy = Math.abs(cell / Level.cols - goalRow);
        // Matches the step costs exactly. For example, dx 5 and dy 2 gives 12: 2 diagonal steps
        // (6) plus 3 straight steps (6).
        return cost[cell] + (dx > dy ? 2 * dx + dy : 2 * dy + dx);
    }

    private static void push(int cell) {
        int i = openList[0]++;
        heap[i] = (char) cell;
        heapPos[cell] = (char) i;
        siftUp(i);
    }

    private static int pop() {
        int top = heap[0];
        // Called only while the heap is non-empty.
        int last = heap[--openList[0]];
        if (openList[0] > 0) {
            heap[0] = (char) last;
            siftDown(0);
        }
        return top;
    }

    private static void siftUp(int i) {
        int cell = heap[i];
        int s = score(cell);
        while (i > 0) {
            int parent = (i - 1) >> 1;
            // On equal scores the climb stops, so a new cell stays below older ones.
            if (score(heap[parent]) <= s) {
                break;
            }
            heap[i] = heap[parent];
            heapPos[heap[i]] = (char) i;
            i = parent;
        }
        heap[i] = (char) cell;
        heapPos[cell] = (char) i;
    }

    private static void siftDown(int i) {
        int size = openList[0];
        int cell = heap[i];
        int s = score(cell);
        while (true) {
            int child = (i << 1) + 1;
            if (child >= size) {
                break;
            }
            int childScore = score(heap[child]);
            // Follows the smaller child so the parent still scores lowest.
            if (child + 1 < size && score(heap[child + 1]) < childScore) {
                childScore = score(heap[++child]);
            }
            if (childScore >= s) {
                break;
            }
            heap[i] = heap[child];
            heapPos[heap[i]] = (char) i;
            i = child;
        }
        heap[i] = (char) cell;
        heapPos[cell] = (char) i;
    }
}
