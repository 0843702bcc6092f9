package com.beltavio.android.backend.sync;

import android.util.Log;

import at.ixdavan.bauinf.utils.EventQueue;
import at.ixdavan.bauinf.utils.ObserverManager2;
import at.ixdavan.bauinf.utils.ObserverNotificator;

import com.beltavio.android.backend.utils.Preferences;

import java.net.URL;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Schedules a database for an update check on a http resource.
 * 
 * Schedules all available files for an update check, the files are provided via schedule()
 * 
 * schedule() file immediately starts the check and adds a file according, the check result doesn't influence a further scheduling
 * 
 * After a certain period the files are checked for an update. This is done with a
 * scheduled executor owned by this checker.
 */
public class HttpDbUpdateChecker implements Runnable
{
	/** Time (in seconds) between two update checks. */
	public static final int CHECK_INTERVAL_SECONDS = 120;

	private static final String TAG = HttpDbUpdateChecker.class.getSimpleName();

	/**
	 * Candidates which are checked periodically for updates.
	 */
	private final Vector<UpdateCandidate> candidates = new Vector<HttpDbUpdateChecker.UpdateCandidate>();

	/**
	 * Volatile so the executor thread and the helper queue see a shutdown() flag set from any
	 * other thread without locking.
	 */
	private volatile boolean shutdownCalled = false;

	private final ScheduledExecutorService exeService;

	private final ScheduledFuture<?> futureForThis;

	private final ObserverManager2<UpdateCheckerListener> listeners;

	private final CheckAndEnqueueProcessor enqueueProcessor;

	/** Starts its own thread for periodically checking all scheduled for an update. */
	public HttpDbUpdateChecker()
	{
		this.exeService = Executors.newScheduledThreadPool(1);
		// Initial delay 0 runs the first pass at once; later passes start every 120 seconds. With
		// a single thread, a pass that overruns delays the next one rather than overlapping it.
		this.futureForThis = exeService.scheduleAtFixedRate(this, 0, CHECK_INTERVAL_SECONDS, TimeUnit.SECONDS);

		// start listener machinery
		final ListenerNotificator noti = new ListenerNotificator();
		this.listeners = new ObserverManager2<UpdateCheckerListener>(noti);

		// start scheduling machinery
		this.enqueueProcessor = new CheckAndEnqueueProcessor();
		// Runs as a daemon so this helper thread never keeps the process alive on its own.
		enqueueProcessor.startAsDaemon(TAG + "-helper");

		Log.i(TAG, TAG + " created, ready for scheduling and processing");
	}

	/**
	 * Adds the listener.
	 * 
	 * No duplicate listener is added. Therefor safely call the method multiple times with the same listener.
	 * 
	 * @param listener
	 *            new listener
	 * @return true if listener was added
	 */
	public boolean addListener(final UpdateCheckerListener listener)
	{
		return this.listeners.add(listener);
	}

	/**
	 * Removes the listener.
	 * 
	 * @param listener
	 *            listener to remove
	 * @return true if listener was known and is removed now
	 */
	public boolean removeListener(final UpdateCheckerListener listener)
	{
		return this.listeners.remove(listener);
	}

	/** Enqueues a candidate which is checked asynchronously for updates every {@link #CHECK_INTERVAL_SECONDS} seconds. */
	public void schedule(final UpdateCandidate candidate, boolean doFirstCheckImmediately, final UpdateAvailableHandler handler)
	{
		Log.d(TAG, "schedule candidate: " + candidate);

		// first set handler, as the asynchronous update check might occur directly afterwards
		candidate.setHandler(handler);

		// An immediate check goes through the helper queue, so the caller never blocks on network
		// I/O. The candidate joins the periodic list only if that first check asks for more
		// checks.
		if (doFirstCheckImmediately) {
			// do first check, and enqueue if update is not available
			// doing this asynchronously relieves the GUI thread from network blocking trouble
			final CheckAndEnqueue queue = new CheckAndEnqueue(candidate, true);
			this.enqueueProcessor.queue(queue);
		}
		else {
			// don't check now, simply add to queue
			addToCandidateList(candidate);
		}
	}

	/**
	 * Schedules an asynchronous update check. If doFirstCheckImmediately is true than first
	 * a check it done and as soon as a newer files is available no more checks are enqueued.
	 * 
	 * Otherwise the candidate is added without any check.
	 * 
	 * The scheduled check is then performed every {@link #CHECK_INTERVAL_SECONDS} seconds.
	 * 
	 * Is an update available the {@link Preferences#DbSubAppMetaData#mapDbIdToHttpUpdateAvailable(UUID, boolean)} is set for the
	 * candidate if the src url is determinable
	 * 
	 * @param candidate
	 *            the candidate to schedule
	 * @param doFirstCheckImmediately
	 *            the check is also processed asynchronously directly if true
	 */
	public void schedule(final UpdateCandidate candidate, boolean doFirstCheckImmediately)
	{
		// DefaultHandler returns true, so with it checking stops after the first update is found.
		this.schedule(candidate, doFirstCheckImmediately, new DefaultHandler());
	}

	/**
	 * Removes the {@link UpdateCandidate} with the given id from the internal list.
	 * 
	 * Does not call the exeService for removing it from scheduling.
	 * 
	 * When updateCandidate was removed a {@link UpdateCheckerListener#candidateRemoved(HttpDbUpdateChecker, UpdateCandidate)} is
	 * called.
	 * 
	 * @param dbId
	 *            id of the db
	 */
	public void removeCandidate(final UUID dbId)
	{
		// get candidate
		final UpdateCandidate candidate = getCandidate(dbId);

		// An unknown dbId is a silent no-op, and no event is sent.
		if (candidate != null) {
			// and remove
			final boolean removed = this.candidates.remove(candidate);
			Log.d(TAG, "candidateRemoved=" + removed + ", candidate: " + candidate);

			if (removed) {
				// if removed notify listener
				this.listeners.notifyAll(Event.CANDIDATE_REMOVED, candidate);
			}
		}
	}

	/**
	 * Searches for an {@link UpdateCandidate} with the given dbID. If no candidate found null is returned
	 */
	private UpdateCandidate getCandidate(final UUID dbId)
	{
		UpdateCandidate candidate = null;
		// Locks the Vector itself for the whole scan, so the size read and the get(i) calls see
		// one consistent list.
		synchronized (this.candidates) {
			final int candidateCount = this.candidates.size();
			for (int i = 0; i < candidateCount; i++) {
				final UpdateCandidate cand = this.candidates.get(i);
				if (cand.dbId.equals(dbId)) {
					candidate = cand;
					break;
				}
			}
		}
		return candidate;
	}

	/**
	 * Does check if exists in array or not.
	 * 
	 * @return true / false
	 */
	public boolean containsCandidate(final UUID dbId)
	{
		return this.getCandidate(dbId) != null;
	}

	private void addToCandidateList(final UpdateCandidate candidate)
	{
		boolean added;
		// Checking contains() and adding inside one lock keeps two threads from both adding the
		// same dbId. Equality is by dbId only, so a second candidate with the same dbId but
		// another url is rejected.
		synchronized (this.candidates) {
			if (this.candidates.contains(candidate)) {
				Log.w(TAG, "do not add candidate as it is already part of the list: " + candidate);
				added = false;
			}
			else {
				this.candidates.add(candidate);
				Log.d(TAG, "add candidate: " + candidate);
				added = true;
			}
		}
		// The listeners are notified outside the lock, so a listener that calls back into this
		// checker cannot deadlock on the candidate list.
		if (added) {
			this.listeners.notifyAll(Event.CANDIDATE_ADDED, candidate);
		}
	}

	/**
	 * Runs every {@link #CHECK_INTERVAL_SECONDS} seconds.
	 */
	@Override
	public void run()
	{
		// The future is cancelled from inside its own run. cancel(false) does not interrupt the
		// current pass. The executor itself is not shut down here.
		if (this.shutdownCalled) {
			// stop
			Log.i(TAG, "shutdown now");
			this.futureForThis.cancel(false);
			return;
		}

		int count;
		UpdateCandidate[] currentCandidates;
		// Works on a snapshot so network checks run without holding the lock, and so schedule()
		// and removeCandidate() can change the list during a pass.
		synchronized (this.candidates) {
			count = this.candidates.size();
			currentCandidates = new UpdateCandidate[count];
			this.candidates.toArray(currentCandidates);
		}

		Log.d(TAG, "start checking for update(s) of " + count + " database(s)");
		// The loop runs backwards over the snapshot only. Candidates added during the pass wait
		// for the next one.
		for (int i = count - 1; i >= 0; i--) {
			// on each loop check that there is no shutdown request
			if (this.shutdownCalled) {
				break;
			}

			final UpdateCandidate candidate = currentCandidates[i];
			final boolean keepInCheckList = performCheck(candidate);

			if (!keepInCheckList) {
				// remove candidate if no more checks are needed
				Log.i(TAG, "stop checking for updates: dbId=" + candidate.dbId + " on " + candidate.url);
				// This removal sends no CANDIDATE_REMOVED event, unlike removeCandidate(). A
				// candidate already removed elsewhere is a harmless no-op.
				this.candidates.remove(candidate);
			}
		}
	}

	/**
	 * Shuts down the checking process.
	 * 
	 * Does remove all listeners afterwards.
	 * 
	 * Does most likely finish the current query and does stop then.
	 */
	public void shutdown()
	{
		Log.d(TAG, "shutdown called");
		// The flag is set first so that a pass in progress stops before its next candidate.
		// Listeners receive SHUTTING_DOWN before they are all dropped.
		this.shutdownCalled = true;
		this.enqueueProcessor.shutdown();
		this.listeners.notifyAll(Event.SHUTTING_DOWN);
		this.listeners.removeAll();
	}

	public boolean isShutdown()
	{
		return this.shutdownCalled;
	}

	/**
	 * Performs the check.
	 * 
	 * @return true, when the check should be redone again; false when no more checks are needed or the check failed
	 */
	private boolean performCheck(final UpdateCandidate candidate)
	{
		boolean continueChecks = true;
		try {
			final AndroidHttpGetter getter = new AndroidHttpGetter();
			// The remote file is compared against the stored HTTP Last-Modified string of the
			// candidate.
			final boolean isNewerFileAvailable = getter.isNewerFileAvailable(candidate.url, candidate.httpLastModified);

			// notify listeners to check
			this.listeners.notifyAll(Event.CHECK_PERFORMED, candidate, isNewerFileAvailable);

			if (isNewerFileAvailable) {
				// let candidate do the update handling
				continueChecks = !candidate.handler.updateAvailable(candidate, this);

				// notify listener on update
				this.listeners.notifyAll(Event.UPDATE_AVAILABLE, candidate);
			}
			Log.d(TAG, "continueChecks=" + continueChecks + ", isNewerFileAvailable=" + isNewerFileAvailable);
		}
		catch (final Exception e) {
			Log.e(TAG, "error while executing update check on " + candidate.url);
			continueChecks = false;
		}
		return continueChecks;
	}

	/** Handler which is invoked when an update is available. */
	public interface UpdateAvailableHandler
	{
		/**
		 * Checker has found a new update. The handler is called, when an update is available.
		 * 
		 * @param candidate
		 *            the {@link UpdateCandidate} to which the handler belongs
		 * @param checker
		 *            {@link HttpDbUpdateChecker} who triggers the check
		 * 
		 * @return <code>true</code>, when the checking should be stopped. <code>false</code>, when checking should be proceeded
		 */
		boolean updateAvailable(UpdateCandidate candidate, HttpDbUpdateChecker checker);
	}

	/**
	 * Candidate which represents a database on a http server.
	 */
	public static class UpdateCandidate
	{
		public final URL url;

		public final String httpLastModified;

		public final UUID dbId;

		private UpdateAvailableHandler handler;

		public UpdateCandidate(final URL url, final String lastModifiedAsHttpDate, final UUID dbId)
		{
			this.url = url;
			this.httpLastModified = lastModifiedAsHttpDate;
			this.dbId = dbId;
		}

		/**
		 * Private, but reachable from the outer class. Allows exactly one handler per candidate
		 * object.
		 */
		private void setHandler(final UpdateAvailableHandler handler)
		{
			if (this.handler != null) {
				throw new IllegalStateException("handler can only be set once");
			}
			this.handler = handler;
		}

		private UpdateAvailableHandler getHandler()
		{
			return this.handler;
		}

		/**
		 * Identity is the dbId alone. url and httpLastModified are ignored by contains(), remove()
		 * and hashing.
		 */
		@Override
		public boolean equals(Object obj)
		{
			if (obj instanceof UpdateCandidate) {
				final UpdateCandidate other = (UpdateCandidate)obj;
				return this.dbId.equals(other.dbId);
			}
			return false;
		}

		@Override
		public int hashCode()
		{
			return this.dbId.hashCode();
		}

		@Override
		public String toString()
		{
			return "dbId=" + this.dbId + ", lastModified: '" + this.httpLastModified + "', url: " + this.url;
		}
	}

	protected static enum Event {
		UPDATE_AVAILABLE, CHECK_PERFORMED, CANDIDATE_ADDED, CANDIDATE_REMOVED, SHUTTING_DOWN;
	}

	/**
	 * A unit of work for the helper queue. It runs one check and, if more checks are wanted, adds
	 * the candidate to the periodic list.
	 */
	private class CheckAndEnqueue
	{

		private final UpdateCandidate candidate;

		private final boolean queueForRepetition;

		public CheckAndEnqueue(final UpdateCandidate candidate, final boolean queueForRepetition)
		{
			this.candidate = candidate;
			this.queueForRepetition = queueForRepetition;
		}

		public void run()
		{
			final boolean enqueue = performCheck(this.candidate);
			if (enqueue) {
				// With queueForRepetition false, the check runs once and is never repeated,
				// whatever the result.
				if (this.queueForRepetition) {
					// add update candidate
					addToCandidateList(this.candidate);
				}
			}
			else {
				Log.i(TAG, "do not enqueue candiate after first check: " + this.candidate);
			}
		}
	}

	private class ListenerNotificator implements ObserverNotificator<UpdateCheckerListener>
	{
		/**
		 * Notifies all listener of a candidate update.
		 * 
		 * @param listener
		 *            listener to notify
		 * @param args
		 *            0 = event, 1 = candidate, 2 = isNewerFileAvailable
		 */
		@Override
		public void notify(final UpdateCheckerListener listener, Object... args)
		{
			// The argument layout depends on the event. CHECK_PERFORMED needs three arguments, the
			// others need one or two, and SHUTTING_DOWN needs only the event.
			final Event e = (Event)args[0];

			switch (e) {
			case UPDATE_AVAILABLE:
				listener.updateAvailable(HttpDbUpdateChecker.this, (UpdateCandidate)args[1]);
				break;
			case CHECK_PERFORMED:
				listener.checkPerformed(HttpDbUpdateChecker.this, (UpdateCandidate)args[1], (Boolean)args[2]);
				break;
			case CANDIDATE_ADDED:
				listener.candidateAdded(HttpDbUpdateChecker.this, (UpdateCandidate)args[1]);
				break;
			case CANDIDATE_REMOVED:
				listener.candidateRemoved(HttpDbUpdateChecker.this, (UpdateCandidate)args[1]);
				break;
			case SHUTTING_DOWN:
				listener.shuttingDown(HttpDbUpdateChecker.this);
				break;
			default:
				throw new IllegalArgumentException("unknown event: " + args[0]);
			}
		}
	}

	/**
	 * Class for handling all events during a http update check.
	 */
	public interface UpdateCheckerListener
	{
		/**
		 * Called when a new update is available
		 */
		void updateAvailable(HttpDbUpdateChecker checker, UpdateCandidate candidate);

		/**
		 * Is called after every performed check
		 */
		void checkPerformed(HttpDbUpdateChecker checker, UpdateCandidate candidate, boolean isNewerFileAvailable);

		/**
		 * A new checking candidate is added to the scheduling list
		 * 
		 * Does not trigger when a new candidate is directly checked instead of just scheduled.
		 * 
		 * @param candidate
		 *            newly added candidate
		 */
		void candidateAdded(HttpDbUpdateChecker checker, UpdateCandidate candidate);

		/**
		 * A candidate has been removed is removed from scheduling list
		 * 
		 * @param candidate
		 *            removed candidate
		 */
		void candidateRemoved(HttpDbUpdateChecker checker, UpdateCandidate candidate);

		/**
		 * The HttpCheckerUpdater shuts down now.
		 */
		void shuttingDown(HttpDbUpdateChecker checker);
	}

	private static class CheckAndEnqueueProcessor extends EventQueue<CheckAndEnqueue>
	{

		@Override
		protected void processEvent(CheckAndEnqueue event)
		{
			event.run();
		}

		@Override
		protected void cleanupForShutdown()
		{
			// nothing
		}
	}

	/**
	 * A listener adapter, override the needed method and go on.
	 */
	public static class UpdateCheckerListenerAdapter implements UpdateCheckerListener
	{

		@Override
		public void updateAvailable(HttpDbUpdateChecker checker, UpdateCandidate candidate)
		{
			// is override
		}

		@Override
		public void checkPerformed(HttpDbUpdateChecker checker, UpdateCandidate candidate, boolean isNewerFileAvailable)
		{
			// is override
		}

		@Override
		public void candidateAdded(HttpDbUpdateChecker checker, UpdateCandidate candidate)
		{
			// is override
		}

		@Override
		public void candidateRemoved(HttpDbUpdateChecker checker, UpdateCandidate candidate)
		{
			// is override
		}

		@Override
		public void shuttingDown(HttpDbUpdateChecker checker)
		{
			// is override
		}

	}

	/**
	 * Default handler which writes some Log messages. This handler is used, if no other handler is provided.
	 * 
	 * It maps the remote db to be updated available.
	 */
	public static class DefaultHandler implements UpdateAvailableHandler
	{

		@Override
		public boolean updateAvailable(final UpdateCandidate candidate, final HttpDbUpdateChecker checker)
		{
			Log.d(TAG, "update available for " + candidate);
			// raise flag
			if (Preferences.DbSubAppMetaData.getMappedHttpSourceUrl(candidate.dbId) != null) {
				Preferences.DbSubAppMetaData.mapDbIdToHttpUpdateAvailable(candidate.dbId, true);
			}
			else {
				Log.w(TAG, "getMappedHttpSourceUrl() returned null for " + candidate.dbId);
			}
			// stop further checks
			return true;
		}
	}

}
