package gartedex.truenet.android;

final class LinkTask implements Runnable {
    final LinkRequest task;
    final int index;
    final LinkRunner runner;
    final ath.a.b.a.b block;

    /**
     * perform runs first so block sees the finished request; the count is released last. If block
     * throws, the task is never counted as done.
     */
    public final void run() {
        task.perform();
        block.a( task, index );
        LinkRunner.notifyTaskDone( runner );
    }

    LinkTask( LinkRequest task, int index, LinkRunner runner,  ath.a.b.a.b block ) {
        this.task = task;
        this.index = index;
        this.runner = runner;
        this.block = block;
    }
}
