// Stand-in for the androidoperationqueue library, which no registry serves: a serial queue on its
// own thread. stop pauses it; start runs what is queued, in order.
package kr.pe.burt.android.lib.androidoperationqueue;

import java.util.ArrayDeque;
import java.util.Deque;

public class AndroidOperationQueue {

    private final Deque<Operation> operations = new ArrayDeque<>();
    private boolean running;

    public AndroidOperationQueue(String name) {
        Thread worker = new Thread(this::runOperations, name);
        worker.setDaemon(true);
        worker.start();
    }

    public synchronized void addOperation(Operation operation) {
        operations.add(operation);
        notifyAll();
    }

    public synchronized void start() {
        running = true;
        notifyAll();
    }

    public synchronized void stop() {
        running = false;
    }

    private void runOperations() {
        while (true) {
            Operation next;
            synchronized (this) {
                while (!running || operations.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                next = operations.poll();
            }
            next.run(this, null);
        }
    }
}
