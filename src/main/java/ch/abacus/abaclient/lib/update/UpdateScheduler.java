package ch.abacus.abaclient.lib.update;

import ch.abacus.abaclient.lib.GlobalBase;
import ch.abacus.abaclient.lib.settings.AbaClientSettings;
import ch.abacus.abaclient.lib.settings.UpdateChannel;

import java.time.LocalDateTime;

/** Determines when to check for software updates. */
class UpdateScheduler {
	private final GlobalBase mGlobalBase;

	/** Days to wait before checking again for updates on channels other than "intern". */
	private static final int DAYS_BETWEEN_UPDATE_CHECK = 14;

	/** Days to wait after a postponed update, also used as check interval for the "intern" channel. */
	private static final int DAYS_UPDATE_POSPONED = 2;

	UpdateScheduler(GlobalBase globalBase) {
		mGlobalBase = globalBase;
	}

	private AbaClientSettings getAbaClientSettings() {
		return mGlobalBase.getAbaClientSettings();
	}

	/**
	 * Checks if an update is waiting to be installed.
	 *
	 * @return true if an update is pending
	 */
	public boolean isUpdatePending() {
		return getAbaClientSettings().isUpdatePending();
	}

	/**
	 * Checks if it is time to check for an update.
	 *
	 * @return true if an update check should be performed
	 */
	public boolean isUpdateCheckPending(final UpdateChannel updateChannel) {
		// Interval counted from the last recorded check: 2 days on the intern channel, 14 on every
		// other channel.
		int daysToWait = DAYS_BETWEEN_UPDATE_CHECK;
		if (updateChannel == UpdateChannel.INTERN) {
			daysToWait = DAYS_UPDATE_POSPONED;
		}

		// Strictly after the deadline: a check made at 09:00 on day 1 with 14 days to wait is due
		// only after 09:00 on day 15. If getLastUpdateCheck returns null, this throws.
		return getAbaClientSettings().getLastUpdateCheck().plusDays(daysToWait).isBefore(LocalDateTime.now());
	}

	/**
	 * Marks whether an update is ready to be installed.
	 */
	public void setUpdatePending(final boolean isPending) {
		// The flag is written to disk at once so it persists across restarts.
		getAbaClientSettings().setUpdatePending(isPending);
		mGlobalBase.saveAbaClientSettings();
	}

	/**
	 * Records that a check for updates has just been executed.
	 */
	public void setUpdateCheckExecuted() {
		// Resets the interval used by isUpdateCheckPending; the settings are saved immediately.
		getAbaClientSettings().setLastUpdateCheck(LocalDateTime.now());
		mGlobalBase.saveAbaClientSettings();
	}

	/**
	 * Checks if the waiting period after a postponed update has expired.
	 *
	 * @return true if enough time has passed since the user last postponed an update
	 */
	public boolean isUpdatePosponedExpired() {
		// True only once two full days have passed since the last postponement; the same strict
		// comparison as the check interval.
		return getAbaClientSettings().getLastTimeUpdatePosponed().plusDays(DAYS_UPDATE_POSPONED).isBefore(LocalDateTime.now());
	}

	/**
	 * Marks that the user has chosen to postpone an update right now.
	 */
	public void setUpdatePosponedNow() {
		// Starts the two-day waiting period read by isUpdatePosponedExpired.
		getAbaClientSettings().setLastTimeUpdatePosponed(LocalDateTime.now());
		mGlobalBase.saveAbaClientSettings();
	}
}
