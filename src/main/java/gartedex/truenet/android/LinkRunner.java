package gartedex.truenet.android;

import android.content.Context;

import ath.a.b.b.e;
import ath.a.b.b.h;
import ath.a.j;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Runs one LinkRequest per link on a fixed thread pool and calls onComplete once the active count
 * falls back to zero.
 */
public final class LinkRunner {

    public static final Companion Companion;
    private int activeCount;
    private final Context context;
    private final ExecutorService executor;
    private final List<String> links;
    private final long timeout;
    private final int retryCount;

    @NotNull
    private ath.a.b.a.a_2 onComplete;

    public static final class Companion {
        private Companion() {
        }

        public Companion( e defaultsMarker) {
            this();
        }
    }

    public LinkRunner( @NotNull Context context,  @NotNull List<String> links, @NotNull ThreadFactory threadFactory, long timeout, int retryCount, int threadCount ) {
        this.context = context;
        this.links = links;
        this.timeout = timeout;
        this.retryCount = retryCount;
        this.executor = Executors.newFixedThreadPool( threadCount, threadFactory );
        // Defaults to a no-op so onTaskDone can always call onComplete without a null check.
        this.onComplete = (ath.a.b.a.a_2) EmptyCallback.INSTANCE;
    }

    public final void setOnComplete( @NotNull ath.a.b.a.a_2 callback) {
        h.b( callback, "<set-?>" );
        this.onComplete = callback;
    }

    /**
     * Guarded by this, the same lock as onTaskDone, so increments and decrements never interleave.
     */
    private final int incrementCount() {
        synchronized( this ) {
            this.activeCount += 1;
            int count = this.activeCount;
            return count;
        }
    }

    private final void onTaskDone() {
        synchronized( this ) {
            activeCount -= 1;
            // runForEachLink holds this lock while it queues, so the count reaches zero only once
            // every link of the run has been counted.
            if ( activeCount <= 0) {
                onComplete.a();
            }
            j unit = j.a;
        }
    }

    public final synchronized void runForEachLink( @NotNull ath.a.b.a.b block ) {
        h.b( block, "block" );
        int index = 0;
        for ( String link : links ) {
            // The count is raised before execute so a task that finishes at once can't take the
            // count below the number still queued.
            incrementCount();
            // Index is the link's position in the list, so block can match each result to its
            // link.
            executor.execute( new LinkTask( new LinkRequest( context, link, retryCount, timeout ), index++, this, block ) );
        }
    }

    static {
        Companion = new Companion( null );
    }

    /**
     * Gives LinkTask access to the private onTaskDone.
     */
    public static final void notifyTaskDone( LinkRunner $this ) {
        $this.onTaskDone();
    }
}
