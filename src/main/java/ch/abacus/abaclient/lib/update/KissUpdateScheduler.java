/*
 * Keeps the update timing in the client settings: every setter writes one value and saves the
 * settings right away, so the schedule survives restarts. A new check is due 14 days after the
 * last one, and a postponed update is offered again after 2 days.
 */
package ch.abacus.abaclient.lib.update;

import ch.abacus.abaclient.lib.GlobalBase;
import ch.abacus.abaclient.lib.settings.AbaClientSettings;

import java.time.LocalDateTime;

public class KissUpdateScheduler {
	private final GlobalBase mGlobalBase;
	private static final int DAYS_BETWEEN_UPDATE_CHECK = 14;
	private static final int DAYS_UPDATE_POSPONED = 2;

	public KissUpdateScheduler(GlobalBase globalBase) {
		this.mGlobalBase = globalBase;
	}

	private AbaClientSettings getAbaClientSettings() {
		return mGlobalBase.getAbaClientSettings();
	}

	public boolean isUpdatePending() {
		return getAbaClientSettings().isUpdatePending();
	}

	public boolean isUpdateCheckPending() {
		// The interval must be strictly passed; with a last check on day 1 at 10:00 this turns
		// true only after day 15 at 10:00.
		return getAbaClientSettings().getLastUpdateCheck().plusDays(DAYS_BETWEEN_UPDATE_CHECK).isBefore(LocalDateTime.now());
	}

	public void setUpdatePending(boolean updatePending) {
		getAbaClientSettings().setUpdatePending(updatePending);
		mGlobalBase.saveAbaClientSettings();
	}

	public void setUpdateCheckExecuted() {
		getAbaClientSettings().setLastUpdateCheck(LocalDateTime.now());
		mGlobalBase.saveAbaClientSettings();
	}

	public boolean isUpdatePosponedExpired() {
		return getAbaClientSettings().getLastTimeUpdatePosponed().plusDays(DAYS_UPDATE_POSPONED).isBefore(LocalDateTime.now());
	}

	public void setUpdatePosponedNow() {
		getAbaClientSettings().setLastTimeUpdatePosponed(LocalDateTime.now());
		mGlobalBase.saveAbaClientSettings();
	}
}
