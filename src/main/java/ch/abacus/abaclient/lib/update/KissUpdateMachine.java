/*
 * Runs a client self-update as a chain of states: each step records the next UpdateState with
 * setNextState and calls runNextState, which dispatches to that step's handler, so the whole
 * process runs as nested calls on the caller's thread while Swing work is posted to the event
 * thread. The chain decides through KissUpdateScheduler whether a check is due, fetches a JSON
 * version descriptor, compares versions, asks the user, downloads the installer to a temp file,
 * then either launches msiexec on Windows or lets the user save the file elsewhere. mUpdateInfo
 * and mUpdateFile are filled by earlier steps and read by later ones, so the states must run in
 * that order.
 */
package ch.abacus.abaclient.lib.update;

import ch.abacus.abaclient.lib.FileManager;
import ch.abacus.abaclient.lib.GlobalBase;
import ch.abacus.abaclient.lib.ViewHelper;
import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.abaclient.lib.settings.GsonFactory;
import ch.abacus.abaclient.lib.settings.UpdateChannel;
import ch.abacus.abaclient.lib.view.AbaClientProgressFrame;
import ch.abacus.java.FileUtil;
import ch.abacus.java.OSUtil;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;

public class KissUpdateMachine {
	/**
	 * Placeholders in order: canonical installer path, install level, canonical target directory;
	 * both paths are quoted so spaces survive.
	 */
	private static final String WIN_STRING_MSI_WITH_PLACEHOLDER = "msiexec /i \"%s\" INSTALLLEVEL=%d TARGETDIR=\"%s\" /qb+";
	private static final int INSTALL_LEVEL_WIN_WITH_MANAGER = 5;
	private static final int INSTALL_LEVEL_WIN_WITHOUT_MANAGER = 3;
	/**
	 * Written only through setNextState, so every transition is logged.
	 */
	private UpdateState mUpdateState = UpdateState.UNINITIALIESED;
	private final GlobalBase mGlobalBase;
	private UpdateInfo mUpdateInfo;
	private File mUpdateFile;
	private final KissUpdateScheduler mUpdateScheduler;
	/**
	 * Built on the event thread by showUpdateView; posted tasks run in order, so a later
	 * setToolTip or setVisible task runs after the creation task posted before it.
	 */
	private AbaClientProgressFrame mUpdateFrame;
	/**
	 * Run after the Windows installer is launched and after the file is saved on other systems,
	 * both regardless of mCloseAbaclient; closeUpdateView runs it only when mCloseAbaclient is
	 * true.
	 */
	private final Runnable mCloseFunction;
	@Nullable
	private final Runnable mNoUpdateInfo;
	private final boolean mCloseAbaclient;
	/**
	 * Carries the dialog answer from the event thread back to the thread running
	 * askToDownloadUpdate.
	 */
	private final AtomicInteger mDownloadUpdateQuestionResult;

	private enum UpdateState {
		UNINITIALIESED,
		CHECK_IF_UPDATE_CHECK_IS_PENDING,
		CHECKING_FOR_UPDATE,
		NO_NEWER_VERSION_AVAIBLE,
		ASK_FOR_DOWNLOAD_UPDATE,
		UPDATE_POSPONED,
		DOWNLOADING_UPDATE,
		STARTING_UPDATE,
		MAC_LET_USER_INSTALL_UPDATE,
		LINUX_LET_USER_INSTALL_UPDATE,
		NO_UPDATE_CHECK_PENDING,
		ERROR_STATE
	}

	private static final Logger LOG = Logger.getLogger(KissUpdateMachine.class.getSimpleName());

	public KissUpdateMachine(GlobalBase globalBase, Runnable closeFunction, @Nullable Runnable noUpdateInfo,
			boolean closeAbaclient) {
		this.mGlobalBase = globalBase;
		this.mDownloadUpdateQuestionResult = new AtomicInteger();
		this.mCloseFunction = closeFunction;
		this.mNoUpdateInfo = noUpdateInfo;
		this.mCloseAbaclient = closeAbaclient;
		mUpdateScheduler = new KissUpdateScheduler(mGlobalBase);
	}

	/**
	 * With the channel set to DISABLE nothing is checked and only the view is closed;
	 * skipCheckIsPending true shows the frame and checks at once, ignoring the schedule.
	 */
	public void startUpdateProcess(boolean skipCheckIsPending) {
		if (mGlobalBase.getAbaClientSettings().getUpdateChannel() == UpdateChannel.DISABLE) {
			closeUpdateView();
			return;
		}

		if (!skipCheckIsPending) {
			setNextState(UpdateState.CHECK_IF_UPDATE_CHECK_IS_PENDING);
		} else {
			showUpdateView();
			setNextState(UpdateState.CHECKING_FOR_UPDATE);
		}
		runNextState();
	}

	/**
	 * Only records the state; the caller must follow with runNextState.
	 */
	private void setNextState(UpdateState state) {
		log("UPDATE-Process - State-Changed " + mUpdateState + " -> " + state);
		this.mUpdateState = state;
	}

	private void runNextState() {
		// The three terminal states close the view and end the chain.
		switch (mUpdateState) {
			case CHECK_IF_UPDATE_CHECK_IS_PENDING:
				checkIfUpdateCheckIsPending();
				break;
			case CHECKING_FOR_UPDATE:
				checkForUpdate();
				break;
			case NO_NEWER_VERSION_AVAIBLE:
				noNewerVersionAvaible();
				break;
			case ASK_FOR_DOWNLOAD_UPDATE:
				askToDownloadUpdate();
				break;
			case UPDATE_POSPONED:
				updatePosponed();
				break;
			case DOWNLOADING_UPDATE:
				downloadMSI();
				break;
			case STARTING_UPDATE:
				startUpdate();
				break;
			case MAC_LET_USER_INSTALL_UPDATE:
				macLetUserInstallUpdate();
				break;
			case LINUX_LET_USER_INSTALL_UPDATE:
				linuxLetUserInstallUpdate();
				break;
			case UNINITIALIESED:
			case ERROR_STATE:
			case NO_UPDATE_CHECK_PENDING:
				closeUpdateView();
				return;
		}
	}

	private void showUpdateView() {
		SwingUtilities.invokeLater(() -> {
			mUpdateFrame = new AbaClientProgressFrame();
			mUpdateFrame.setToolTip(NlsMap.getNlsText("ABACLIENT_UPDATE"));
		});
	}

	private void checkIfUpdateCheckIsPending() {
		if (isUpdateCheckPending()) {
			showUpdateView();
			setNextState(UpdateState.CHECKING_FOR_UPDATE);
			runNextState();
		} else {
			setNextState(UpdateState.NO_UPDATE_CHECK_PENDING);
			runNextState();
		}
	}

	/**
	 * A check is due either when no update is pending and the check interval has passed, or when
	 * an update was found earlier and its postponement has expired; for example, pending with a
	 * postponement three days old gives true.
	 */
	private boolean isUpdateCheckPending() {
		return !mUpdateScheduler.isUpdatePending() && mUpdateScheduler.isUpdateCheckPending()
				||
				mUpdateScheduler.isUpdatePending() && mUpdateScheduler.isUpdatePosponedExpired();
	}

	private void noNewerVersionAvaible() {
		// Clearing the flag returns the next start to the regular check interval.
		mUpdateScheduler.setUpdatePending(false);
		closeUpdateView();
		if (mNoUpdateInfo != null) {
			SwingUtilities.invokeLater(mNoUpdateInfo);
		}
	}

	private void updateUpdateView(String text) {
		SwingUtilities.invokeLater(() -> mUpdateFrame.setToolTip(text));
	}

	/**
	 * The close function is posted after the hide task, so the frame is hidden before the client
	 * closes.
	 */
	private void closeUpdateView() {
		closeUpdateFrame();
		SwingUtilities.invokeLater(() -> {
			if (mCloseAbaclient)
				mCloseFunction.run();
		});
	}

	private void closeUpdateFrame() {
		SwingUtilities.invokeLater(() -> {
			if (mUpdateFrame != null)
				mUpdateFrame.setVisible(false);
		});
	}

	private void updatePosponed() {
		// Stores the postponement time, so a pending update is not offered again until
		// isUpdatePosponedExpired turns true.
		mUpdateScheduler.setUpdatePosponedNow();
		closeUpdateView();
	}

	private void checkForUpdate() {
		updateUpdateView(NlsMap.getNlsText("SUCHT_NACH_AKTUALISIERUNGEN"));
		try {
			URI resouceOfVersionJSon = generateUpdateCheckURI();
			File jsonStringFile = FileManager.tmpFile("versionsinfo");
			// The descriptor is saved to a temp file first and parsed from there.
			FileUtils.copyURLToFile(resouceOfVersionJSon.toURL(), jsonStringFile);

			Gson gson = GsonFactory.createGson();

			UpdateInfo updateInfo;
			try (FileReader reader = new FileReader(jsonStringFile)) {
				updateInfo = gson.fromJson(reader, UpdateInfo.class);
			}
			// Gson returns null for an empty stream, so an empty file lands here and leads to
			// ERROR_STATE.
			if (updateInfo == null || updateInfo.version() == null) {
				throw new IOException("No version in the update info.");
			}

			LOG.log(Level.INFO,
					"Current Version: " + mGlobalBase.getVersionsInfo().versionsNr() + " ; Newest Version: "
							+ updateInfo.version());

			// Only a current version ordering strictly before the remote one counts as newer;
			// equal or later goes to NO_NEWER_VERSION_AVAIBLE.
			if (mGlobalBase.getVersionsInfo().versionsNr().compareTo(updateInfo.version()) < 0) {
				mUpdateInfo = updateInfo;
				setNextState(UpdateState.ASK_FOR_DOWNLOAD_UPDATE);
				// Saved before the dialog, so a pending update is remembered even if the client
				// ends while asking.
				mUpdateScheduler.setUpdatePending(true);
			} else {
				setNextState(UpdateState.NO_NEWER_VERSION_AVAIBLE);
			}
			// The check time is stored for both outcomes before the next state runs.
			mUpdateScheduler.setUpdateCheckExecuted();
			runNextState();
		} catch (URISyntaxException | IOException | JsonParseException e) {
			LOG.log(Level.SEVERE, "", e);
			setNextState(UpdateState.ERROR_STATE);
			runNextState();
		}
	}

	/**
	 * List.contains compares whole elements, so this is true only when some header value list
	 * holds an element equal to " 301 " or " 302 ".
	 */
	private static boolean isRedirected(Map<String, List<String>> header) {
		for (List<String> hv : header.values()) {
			if (hv.contains(" 301 ") || hv.contains(" 302 "))
				return true;
		}
		return false;
	}

	/**
	 * Reads only the response headers of the channel's descriptor URL, follows Location while
	 * isRedirected holds, and returns the last URL; an empty or null header map throws
	 * IOException, which checkForUpdate turns into ERROR_STATE.
	 */
	private URI generateUpdateCheckURI() throws URISyntaxException, IOException {
		String link = "https://updates.example/" + mGlobalBase.getAbaClientSettings().getUpdateChannel().getPath()
				+ "/currentVersion.json";
		URL url = new URL(link);

		HttpURLConnection http = (HttpURLConnection) url.openConnection();
		Map<String, List<String>> header = http.getHeaderFields();
		http.disconnect();
		if (header == null || header.isEmpty()) {
			throw new IOException("Unable to get header-fields of update-server.");
		}

		// Follow redirects to the final location
		while (isRedirected(header)) {
			// Only the first Location value is followed.
			link = header.get("Location").get(0);
			url = new URL(link);
			http = (HttpURLConnection) url.openConnection();
			header = http.getHeaderFields();
			http.disconnect();
		}

		return url.toURI();
	}

	private void askToDownloadUpdate() {
		// The progress frame is hidden so it does not sit behind the modal dialog.
		closeUpdateFrame();

		try {
			Runnable showDownloadQuestion = () -> {
				String dialogText = NlsMap
						.getNlsText("NEUE_VERSION_VON_ABACLIENT_GEFUNDEN_WOLLEN_SIE_DAS_UPDATE_INSTAL");
				int dialogResult = JOptionPane.showConfirmDialog(null, dialogText,
						NlsMap.getNlsText("FRAGE"), JOptionPane.YES_NO_OPTION);
				mDownloadUpdateQuestionResult.set(dialogResult);
			};

			// invokeAndWait throws when called on the event thread, so there the dialog runs
			// directly; elsewhere it blocks until the answer is stored.
			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeAndWait(showDownloadQuestion);
			} else {
				showDownloadQuestion.run();
			}

			int dialogResult = mDownloadUpdateQuestionResult.get();

			// Any answer other than YES, including closing the dialog, postpones the update.
			if (dialogResult == JOptionPane.YES_OPTION) {
				setNextState(UpdateState.DOWNLOADING_UPDATE);
			} else {
				setNextState(UpdateState.UPDATE_POSPONED);
			}
			runNextState();
		} catch (InterruptedException | InvocationTargetException e) {
			// After interruption no further state runs, so the chain ends here without closing the
			// client.
			logUncriticalError("Error with Update-Swing-Thread.", e);
		}
	}

	private void log(String log) {
		LOG.log(Level.INFO, log);
	}

	private void logUncriticalError(@Nonnull String message, @Nonnull Exception e) {
		LOG.log(Level.SEVERE, message, e);
	}

	private void downloadMSI() {
		updateUpdateView(NlsMap.getNlsText("UPDATE_WIRD_GELADEN"));

		// Cleared before downloading, so a failed download leaves no pending update and the next
		// start waits for the regular interval.
		mUpdateScheduler.setUpdatePending(false);

		try {
			URL pathUpdatFile = new URL(mUpdateInfo.getUpdateFileAccordingSystemAndLanguage());
			// The temp file takes the extension of the download URL, which later becomes the
			// extension offered in the save dialog.
			File msiFile = FileManager.tmpFile(FileUtil.getExtensionFromName(pathUpdatFile.toString()), false);
			FileUtils.copyURLToFile(pathUpdatFile, msiFile);
			mUpdateFile = msiFile;

			// Only Windows installs automatically; any system that is neither Windows nor Mac
			// takes the Linux path.
			if (OSUtil.isWindows()) {
				setNextState(UpdateState.STARTING_UPDATE);
			} else if (OSUtil.isMac()) {
				setNextState(UpdateState.MAC_LET_USER_INSTALL_UPDATE);
			} else {
				setNextState(UpdateState.LINUX_LET_USER_INSTALL_UPDATE);
			}
			runNextState();
		} catch (IOException e) {
			logUncriticalError("Error donwloading update", e);
			setNextState(UpdateState.ERROR_STATE);
			runNextState();
		}
	}

	private void startUpdate() {
		LOG.log(Level.INFO, "Starting update @KissUpdateMachine::startUpdate");

		try {
			String installationString = createInstallationStringWin();
			LOG.log(Level.INFO, "UpdateCommand: " + installationString);
			// exec does not wait for the installer, so the client closes while msiexec runs.
			Runtime.getRuntime().exec(installationString);

			closeUpdateFrame();
			mCloseFunction.run();
		} catch (IOException e) {
			LOG.log(Level.INFO, "@KissUpdateMachine::startUpdate ERROR");
			logUncriticalError("Error executing the update", e);
			setNextState(UpdateState.ERROR_STATE);
			runNextState();
		}
	}

	private static int installLevel() {
		// Installs at level 5 when the manager executable is present, otherwise at level 3.
		if (FileManager.containsManagerExe()) {
			return INSTALL_LEVEL_WIN_WITH_MANAGER;
		} else {
			return INSTALL_LEVEL_WIN_WITHOUT_MANAGER;
		}
	}

	private String createInstallationStringWin() throws IOException {
		LOG.log(Level.INFO, "@KissUpdateMachine::createInstallationStringWin: Start");

		int installLevel = installLevel();

		// The installer targets the current installation directory, so the update replaces it in
		// place.
		String targetDIR = FileManager.mainInstallationPath().getCanonicalPath();
		return String.format(WIN_STRING_MSI_WITH_PLACEHOLDER, mUpdateFile.getCanonicalPath(), installLevel, targetDIR);
	}

	private void linuxLetUserInstallUpdate() {
		// Linux shares the save dialog flow used on Mac.
		macLetUserInstallUpdate();
	}

	/**
	 * Lets the user choose where to save the downloaded update file.
	 */
	private void macLetUserInstallUpdate() {
		FileDialog fd = new FileDialog((Frame) null,
				NlsMap.getNlsText("SPEICHERORT_FUER_UPDATE_DATEI"), FileDialog.SAVE);
		// Suggests a name built from the new version and the downloaded file's extension.
		fd.setFile("abaclient_" + mUpdateInfo.version() + "." + FileUtil.getExtensionFromName(mUpdateFile.getName()));
		fd.setVisible(true);
		String filename = fd.getFile();
		// A null file name means the dialog was cancelled, which counts as postponing.
		if (filename == null) {
			setNextState(UpdateState.UPDATE_POSPONED);
			runNextState();
		} else {
			// Directory and name are joined with "/".
			File userDesitnationFile = new File(fd.getDirectory() + "/" + filename);
			try {
				FileUtil.copy(mUpdateFile, userDesitnationFile);
				String msg = NlsMap.getNlsText("DIE_NEUSTE_ABACLIENT_VERSION_WURDE_UNTER_1_ABGELEGT_UND_IST_BERE",
						userDesitnationFile.getAbsolutePath());
				JOptionPane.showMessageDialog(null, msg);
				mCloseFunction.run();

			} catch (IOException e) {
				// A failed copy is only logged; no further state runs and the client stays open.
				logUncriticalError("Error executing the update", e);
			}
		}
	}

	/**
	 * Posts an information dialog with the client icon to the event thread; it does not depend on
	 * any machine state.
	 */
	public static void showNoUpdatesAvaible() {
		SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,
				NlsMap.getNlsText("KEIN_UPDATE_VERFUEGBAR"),
				NlsMap.getNlsText("INFORMATION"), JOptionPane.INFORMATION_MESSAGE,
				new ImageIcon(ViewHelper.getIcon())));
	}
}
