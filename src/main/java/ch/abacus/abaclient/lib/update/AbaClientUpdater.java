/*
 * Runs the client's self-update as a state machine: each step stores the next state with
 * setNextState and then calls runNextState, which hands control to that state's handler, so a
 * whole run is one chain of nested calls. The chain checks with UpdateScheduler whether a check is
 * due, fetches the channel's version JSON and compares versions, and asks the user. It then
 * downloads the installer from the storage prefix. On Windows it verifies the signature and
 * launches msiexec; on Mac and Linux the user saves the file. Later steps read mUpdateInfo,
 * mUpdateFile and mUpdateFrame, which earlier steps set, so the steps only work in that order. A
 * disabled channel, an error, a postponement or a check that is not due ends by hiding the
 * progress frame and, when mCloseAbaclient is set, running the close function.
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
import ch.abacus.java.StringUtil;
import ch.abacus.java.WindowsUtil;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;

public class AbaClientUpdater {
	private static final String WIN_STRING_MSI_WITH_PLACEHOLDER = "msiexec /i \"%s\" INSTALLLEVEL=%d TARGETDIR=\"%s\" /qb+";
	/**
	 * Chosen by installLevel when FileManager.containsManagerExe() is true; the level below is
	 * used otherwise.
	 */
	private static final int INSTALL_LEVEL_WIN_WITH_MANAGER = 5;
	private static final int INSTALL_LEVEL_WIN_WITHOUT_MANAGER = 3;

	/**
	 * runNextState maps each state to one handler; UNINITIALIESED, NO_UPDATE_CHECK_PENDING and
	 * ERROR_STATE all just close the view.
	 */
	private enum UpdateState {
		UNINITIALIESED, //
		CHECK_IF_UPDATE_CHECK_IS_PENDING, //
		CHECKING_FOR_UPDATE, //
		NO_NEWER_VERSION_AVAIBLE,

		ASK_FOR_DOWNLOAD_UPDATE, //
		UPDATE_POSPONED, //

		DOWNLOADING_UPDATE, //
		VALIDATE_MSI, //
		STARTING_UPDATE, //

		MAC_LET_USER_INSTALL_UPDATE, //
		LINUX_LET_USER_INSTALL_UPDATE, //

		NO_UPDATE_CHECK_PENDING, //
		ERROR_STATE;
	}

	/**
	 * Only setNextState writes this and runNextState reads it, so a handler must set the next
	 * state before it calls runNextState.
	 */
	private UpdateState mUpdateState = UpdateState.UNINITIALIESED;

	private final GlobalBase mGlobalBase;
	/**
	 * Set by checkForUpdate only when a newer version with a file for this system was found; the
	 * ask, download and save steps read it.
	 */
	private UpdateInfo mUpdateInfo;
	/**
	 * The downloaded installer in a temp file, set by downloadUpdate and used by the validation,
	 * msiexec and save steps.
	 */
	private File mUpdateFile;

	private final UpdateScheduler mUpdateScheduler;
	/**
	 * Created only by showUpdateView, so it is still null when the flow ends before a check
	 * (disabled channel or no check due); closeUpdateFrame tests for null for this case.
	 */
	private AbaClientProgressFrame mUpdateFrame;
	/**
	 * Run after msiexec starts, after the file is saved on Mac or Linux, and by closeUpdateView
	 * when mCloseAbaclient is true.
	 */
	private final Runnable mCloseFunction;
	private final @Nullable Runnable mNoUpdateInfo;
	private final boolean mCloseAbaclient;


	/**
	 * Written on the Event Dispatch Thread by DlgReleaseNotes or the yes/no dialog, then read by
	 * askToDownloadUpdate once the dialog step has returned.
	 */
	private final AtomicInteger mDownloadUpdateQuestionResult;
	private static final Logger LOG = Logger.getLogger(AbaClientUpdater.class.getSimpleName());


	public AbaClientUpdater(GlobalBase globalBase, Runnable closeFunction, @Nullable Runnable noUpdateInfo, boolean closeAbaclient) {
		mGlobalBase = globalBase;

		mDownloadUpdateQuestionResult = new AtomicInteger();
		mCloseFunction = closeFunction;
		mNoUpdateInfo = noUpdateInfo;
		mCloseAbaclient = closeAbaclient;
		mUpdateScheduler = new UpdateScheduler(mGlobalBase);
	}

	/**
	 * With skipCheckIsPending the frame is shown and the server is queried at once; otherwise the
	 * scheduler first decides whether a check is due.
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

	private void setNextState(UpdateState state) {
		log("UPDATE-Process - State-Changed " + mUpdateState + " -> " + state);
		mUpdateState = state;
	}

	/**
	 * Handlers call setNextState and then this method again, so control returns here only when the
	 * last state of the chain has finished.
	 */
	private void runNextState() {
		switch (mUpdateState) {
		case UNINITIALIESED:
		case NO_UPDATE_CHECK_PENDING:
		case ERROR_STATE:
			closeUpdateView();
			break;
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
			downloadUpdate();
			break;
		case VALIDATE_MSI:
			validateMSI();
			break;
		case STARTING_UPDATE:
			startMSIUpdate();
			break;
		case MAC_LET_USER_INSTALL_UPDATE:
			macLetUserInstallUpdate();
			break;
		case LINUX_LET_USER_INSTALL_UPDATE:
			linuxLetUserInstallUpdate();
			break;
		default:
			break;
		}
	}

	/**
	 * Creates a new frame on each call; it is called just before CHECKING_FOR_UPDATE so the status
	 * texts of the check have a frame to go to.
	 */
	private void showUpdateView() {
		mUpdateFrame = new AbaClientProgressFrame();
		mUpdateFrame.setToolTip(NlsMap.getNlsText("ABACLIENT_UPDATE"));
	}

	private void checkIfUpdateCheckIsPending() {
		if (isUpdateCheckPending()) {
			showUpdateView();
			setNextState(UpdateState.CHECKING_FOR_UPDATE);
		} else {
			setNextState(UpdateState.NO_UPDATE_CHECK_PENDING);
		}

		runNextState();
	}

	/**
	 * Because && binds tighter than ||, there are two cases: no update is pending and a check is
	 * due for the current channel, or an update found earlier is pending and its postponement has
	 * expired.
	 */
	private boolean isUpdateCheckPending() {
		return !mUpdateScheduler.isUpdatePending() && mUpdateScheduler.isUpdateCheckPending(mGlobalBase.getAbaClientSettings().getUpdateChannel())
				|| mUpdateScheduler.isUpdatePending() && mUpdateScheduler.isUpdatePosponedExpired();
	}

	private void noNewerVersionAvaible() {
		// Clearing the pending flag sends the next run back to ordinary check scheduling.
		mUpdateScheduler.setUpdatePending(false);
		closeUpdateView();
		if (mNoUpdateInfo != null) {
			SwingUtilities.invokeLater(mNoUpdateInfo);
		}
	}

	/**
	 * Runs on the Event Dispatch Thread and needs mUpdateFrame to have been created by
	 * showUpdateView.
	 */
	private void updateUpdateView(final String text) {
		SwingUtilities.invokeLater(() -> {
			mUpdateFrame.setToolTip(text);
		});
	}

	/**
	 * Both tasks are queued on the Event Dispatch Thread, so the frame is hidden before the client
	 * is closed.
	 */
	private void closeUpdateView() {
		closeUpdateFrame();

		SwingUtilities.invokeLater(() -> {
			if (mCloseAbaclient) {
				mCloseFunction.run();
			}
		});
	}

	private void closeUpdateFrame() {
		SwingUtilities.invokeLater(() -> {
			if (mUpdateFrame != null) {
				mUpdateFrame.setVisible(false);
			}
		});
	}

	private void updatePosponed() {
		// The stored time lets isUpdateCheckPending tell later when the postponement has expired.
		mUpdateScheduler.setUpdatePosponedNow();
		closeUpdateView();
	}

	/**
	 * A newer version only counts when UpdateInfo also offers a file for this system; for example,
	 * on German Windows, with a server version that compares higher and msi_de set, the next state
	 * is ASK_FOR_DOWNLOAD_UPDATE. If msi_de is missing, the next state is
	 * NO_NEWER_VERSION_AVAIBLE.
	 */
	private void checkForUpdate() {
		updateUpdateView(NlsMap.getNlsText("SUCHT_NACH_AKTUALISIERUNGEN"));

		try {
			final URI resouceOfVersionJSon = generateUpdateCheckURI();

			File jsonStringFile = FileManager.tmpFile("versionsinfo");

			FileUtils.copyURLToFile(resouceOfVersionJSon.toURL(), jsonStringFile);

			final Gson gson = GsonFactory.createGson();

			final UpdateInfo updateInfo = gson.fromJson(FileUtil.readStringFromFileUTF8(jsonStringFile.getAbsolutePath()), UpdateInfo.class);
			jsonStringFile.delete();
			// An empty body reads as null, a body without version as an info without version.
			if (updateInfo == null || updateInfo.version() == null) {
				throw new IOException("No version in the update info.");
			}

			LOG.log(Level.INFO, "Current Version: " + mGlobalBase.getVersionsInfo().versionsNr() + " ; Newest Version: " + updateInfo.version());
			if (mGlobalBase.getVersionsInfo().versionsNr().compareTo(updateInfo.version()) < 0 // Neue Version verfügbar
					&& updateInfo.getUpdateFileAccordingSystemAndLanguage() != null) { // Datei für dieses System vorhanden
				mUpdateInfo = updateInfo;
				setNextState(UpdateState.ASK_FOR_DOWNLOAD_UPDATE);
				// Marks the update as pending, so a later postponement is tracked by the
				// scheduler.
				mUpdateScheduler.setUpdatePending(true);
			} else {
				setNextState(UpdateState.NO_NEWER_VERSION_AVAIBLE);
			}
			// The check time is recorded for both outcomes, but only after the file was read and
			// parsed.
			mUpdateScheduler.setUpdateCheckExecuted();
			runNextState();

		} catch (URISyntaxException | IOException | JsonParseException e) {
			LOG.log(Level.SEVERE, "", e);
			setNextState(UpdateState.ERROR_STATE);
			runNextState();
		}
	}

	/**
	 * Scans the value list of every header for an entry equal to " 301 " or " 302 ".
	 */
	private static boolean isRedirected(Map<String, List<String>> header) {
		for (List<String> hv : header.values()) {
			if (hv.contains(" 301 ") || hv.contains(" 302 ")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the channel's currentVersion.json address, requests its headers, follows Location for
	 * as long as they show a redirect, and returns the last URL. It throws IOException when the
	 * first request yields no headers.
	 */
	private URI generateUpdateCheckURI() throws URISyntaxException, IOException {
		// The update server is a setting, "abaclient.update.url", with the public server as default.
		String link = System.getProperty("abaclient.update.url", "https://updates.vendor.example/") + mGlobalBase.getAbaClientSettings().getUpdateChannel().getPath() + "/currentVersion.json";
		URL url = new URL(link);

		HttpURLConnection http = (HttpURLConnection) url.openConnection();
		// getHeaderFields sends the request; only the headers are needed, so the connection is
		// closed right after.
		Map<String, List<String>> header = http.getHeaderFields();
		http.disconnect();
		if (header == null || header.isEmpty()) {
			throw new IOException("Unable to get header-fields of update-server.");
		}
		while (isRedirected(header)) {
			// The first Location value becomes the next address to request.
			link = header.get("Location").get(0);
			url = new URL(link);
			http = (HttpURLConnection) url.openConnection();
			header = http.getHeaderFields();
			http.disconnect();
		}
		return url.toURI();
	}

	/**
	 * Release notes, if present, are shown in DlgReleaseNotes; otherwise a yes/no dialog is shown.
	 * Yes hides the frame and moves on to the download. Any other answer, including closing the
	 * dialog, postpones the update.
	 */
	private void askToDownloadUpdate() {
		try {
			Runnable showDownloadQuestion = () -> {
				if (mUpdateInfo.getReleaseNotes() != null && !mUpdateInfo.getReleaseNotes().isEmpty()) {
					DlgReleaseNotes dlgReleaseNotes = new DlgReleaseNotes(mUpdateFrame, mUpdateInfo, mDownloadUpdateQuestionResult);
					dlgReleaseNotes.setVisible(true);
				} else {
					String dialogText = NlsMap.getNlsText("NEUE_VERSION_VON_ABACLIENT_GEFUNDEN_WOLLEN_SIE_DAS_UPDATE_INSTAL");

					int dialogResult = JOptionPane.showConfirmDialog(mUpdateFrame, dialogText, //
							NlsMap.getNlsText("FRAGE"), JOptionPane.YES_NO_OPTION);
					mDownloadUpdateQuestionResult.set(dialogResult);
				}
			};

			// The question has to run on the Event Dispatch Thread; invokeAndWait blocks until it
			// is answered, so the result can be read right after.
			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeAndWait(showDownloadQuestion);
			} else {
				showDownloadQuestion.run();
			}

			int dialogResult = mDownloadUpdateQuestionResult.get();

			if (dialogResult == JOptionPane.YES_OPTION) {
				mUpdateFrame.setVisible(false);
				setNextState(UpdateState.DOWNLOADING_UPDATE);
			} else {
				setNextState(UpdateState.UPDATE_POSPONED);
				closeUpdateFrame();
			}
			runNextState();

		} catch (InterruptedException | InvocationTargetException e) {
			logUncriticalError("Error with Update-Swing-Thread.", e);
		}
	}

	private void log(String log) {
		LOG.log(Level.INFO, log);
	}

	private void logUncriticalError(@Nonnull String message, @Nonnull Exception e) {
		// Only logged; nothing is shown to the user.
		LOG.log(Level.SEVERE, message, e);
	}

	/**
	 * A missing URL postpones the update. A URL outside the storage prefix closes the view and
	 * shows a notice. Otherwise the file is saved under a temp name with the URL's extension, and
	 * the next state depends on the OS: Windows goes to signature validation, Mac and Linux go to
	 * the save dialog.
	 */
	private void downloadUpdate() {

		String updateURL = mUpdateInfo.getUpdateFileAccordingSystemAndLanguage();
		if (updateURL == null) {
			setNextState(UpdateState.UPDATE_POSPONED);
			runNextState();
			return;
		}

		// Only URLs under the storage prefix are downloaded; the check runs before anything
		// is fetched.
		if (!isFromUpdateStorage(updateURL)) {
			closeUpdateView();
			showOnOwnFrame(owner -> JOptionPane.showMessageDialog(owner, NlsMap.getNlsText("DAS_UPDATE_IST_NICHT_VERTRAUENSWUERDIG"), //
					NlsMap.getNlsText("INFORMATION"), JOptionPane.INFORMATION_MESSAGE, //
					new ImageIcon(ViewHelper.getIcon())));
			return;
		}

		updateUpdateView(NlsMap.getNlsText("UPDATE_WIRD_GELADEN"));

		// Cleared before the download, so a failed download leaves no pending update behind.
		mUpdateScheduler.setUpdatePending(false);
		try {
			URI pathUpdatFile = new URI(updateURL);

			HttpURLConnection con = (HttpURLConnection) pathUpdatFile.toURL().openConnection();
			con.setInstanceFollowRedirects(false);

			File msiFile = FileManager.tmpFile(FileUtil.getExtensionFromName(pathUpdatFile.toString()), false);

			FileUtils.copyURLToFile(pathUpdatFile.toURL(), msiFile);
			mUpdateFile = msiFile;
			if (OSUtil.isWindows()) {
				setNextState(UpdateState.VALIDATE_MSI);
			} else if (OSUtil.isMac()) {
				setNextState(UpdateState.MAC_LET_USER_INSTALL_UPDATE);
			} else {
				setNextState(UpdateState.LINUX_LET_USER_INSTALL_UPDATE);
			}
			runNextState();

		} catch (Exception e) {
			logUncriticalError("Error downloading update", e);
			setNextState(UpdateState.ERROR_STATE);
			runNextState();
		}
	}

	/**
	 * Both the raw string and its normalized URI must start with the prefix: prefix +
	 * "../other/f.msi" passes the first test but normalizes to an address outside the prefix and
	 * is rejected. A URL that cannot be parsed also returns false.
	 */
	private static boolean isFromUpdateStorage(String updateURL) {
		// The storage prefix is a setting, "abaclient.update.storage", with the public storage as default.
		String prefix = System.getProperty("abaclient.update.storage", "https://storage.googleapis.com/images.vendor.example/");
		try {
			return updateURL.startsWith(prefix) && new URI(updateURL).normalize().toString().startsWith(prefix);
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * A valid signature moves on to STARTING_UPDATE; an invalid one deletes the file, shows a
	 * notice and runs no further state.
	 */
	private void validateMSI() {
		try {
			if (validateCertMSI()) {
				// If the signature is valid, start installing
				setNextState(UpdateState.STARTING_UPDATE);
				runNextState();
			} else {
				// Invalid signature: remove the downloaded file.
				FileUtil.delete(mUpdateFile);
				showOnOwnFrame(owner -> JOptionPane.showMessageDialog(owner, NlsMap.getNlsText("DAS_HERUNTERGELADENE_UPDATE_IST_KORRUPT"), //
						NlsMap.getNlsText("INFORMATION"), JOptionPane.INFORMATION_MESSAGE, //
						new ImageIcon(ViewHelper.getIcon())));
			}
		} catch (Exception e) {
			logUncriticalError("Error validatie the msi", e);
		}
	}

	/**
	 * Two checks in order: the certificate's CN must equal the expected name, ignoring case, and
	 * only then must the status from WindowsUtil be exactly "Valid".
	 */
	private boolean validateCertMSI() throws Exception {
		Path path = Path.of(mUpdateFile.getPath());
		Properties properties = WindowsUtil.getCertificateValues(path);
		String cn = StringUtil.nonNull(properties.getProperty("CN"));
		if (!StringUtil.equalsIgnoreCase(cn, "Example Vendor Ltd")) {
			LOG.log(Level.SEVERE, "Invalid MSI signature CN=" + cn);

			return false;
		}
		WindowsUtil.SignatureInfo signatureInfo = WindowsUtil.getSignatureInfo(path);
		if (!signatureInfo.status().equals("Valid")) {
			LOG.log(Level.SEVERE, "Invalid MSI signature status=" + signatureInfo.status());
			return false;
		}
		return true;
	}

	/**
	 * Runtime.exec starts msiexec and does not wait for it; the frame is then hidden and the
	 * client closed. A failure to launch ends in ERROR_STATE.
	 */
	private void startMSIUpdate() {
		log("Starting update @KissUpdateMachine::startUpdate");

		try {
			String installationString = createInstallationStringWin();

			log("UpdateCommand: " + installationString);
			Runtime.getRuntime().exec(installationString);
			closeUpdateFrame();
			mCloseFunction.run();
		} catch (IOException e) {
			log("@KissUpdateMachine::startUpdate ERROR");
			logUncriticalError("Error executing the update", e);
			setNextState(UpdateState.ERROR_STATE);
			runNextState();
		}
	}

	private static int installLevel() {
		if (FileManager.containsManagerExe()) {
			return INSTALL_LEVEL_WIN_WITH_MANAGER;
		}
		return INSTALL_LEVEL_WIN_WITHOUT_MANAGER;
	}

	private String createInstallationStringWin() throws IOException {
		LOG.log(Level.INFO, "@KissUpdateMachine::createInstallationStringWin: Start");
		int installLevel = installLevel();

		// Canonical paths resolve relative parts before they are placed inside the quoted command.
		String targetDIR = FileManager.mainInstallationPath().getCanonicalPath();

		return String.format(WIN_STRING_MSI_WITH_PLACEHOLDER, mUpdateFile.getCanonicalPath(), installLevel, targetDIR);
	}

	private void linuxLetUserInstallUpdate() {
		// Same as for the mac
		macLetUserInstallUpdate();
	}

	/**
	 * Suggests the name "abaclient_" + version + the file's extension. If the dialog returns no
	 * file, the update is postponed. After a copy the user sees where the file was saved and the
	 * client closes; a failed copy is only logged.
	 */
	private void macLetUserInstallUpdate() {
		FileDialog fd = new FileDialog((Frame) null, NlsMap.getNlsText("SPEICHERORT_FUER_UPDATE_DATEI"), FileDialog.SAVE);
		fd.setFile("abaclient_" + mUpdateInfo.version() + "." + FileUtil.getExtensionFromName(mUpdateFile.getName()));
		fd.setVisible(true);

		String filename = fd.getFile();
		if (filename == null) {
			setNextState(UpdateState.UPDATE_POSPONED);
			runNextState();
		} else {
			// FileDialog returns the directory and the file name separately.
			File userDesitnationFile = new File(fd.getDirectory() + "/" + filename);
			try {
				FileUtil.copy(mUpdateFile, userDesitnationFile);
				showOnOwnFrame(owner -> JOptionPane.showMessageDialog(owner, NlsMap.getNlsText("DIE_NEUSTE_ABACLIENT_VERSION_WURDE_UNTER_1_ABGELEGT_UND_IST_BERE", //
						userDesitnationFile.getAbsolutePath())));
				mCloseFunction.run();
			} catch (IOException e) {
				logUncriticalError("Error executing the update", e);
			}
		}
	}

	/**
	 * Queues a "no update" message on the Event Dispatch Thread, shown on a frame of its own.
	 */
	public static void showNoUpdatesAvaible() {
		SwingUtilities.invokeLater(() -> {
			showOnOwnFrame(owner -> JOptionPane.showMessageDialog(owner, NlsMap.getNlsText("KEIN_UPDATE_VERFUEGBAR"), //
					NlsMap.getNlsText("INFORMATION"), JOptionPane.INFORMATION_MESSAGE, //
					new ImageIcon(ViewHelper.getIcon())));
		});
	}

	/**
	 * Each call makes a new, invisible always-on-top frame, used only as the dialog owner so that
	 * the message is not hidden behind other windows; showOnOwnFrame disposes it once the dialog is
	 * closed.
	 */
	private static JFrame getFrame() {
		JFrame frame = new JFrame();
		frame.setAlwaysOnTop(true); // Keeps the dialog in front
		return frame;
	}

	/**
	 * Shows a message on a new frame from getFrame and disposes that frame once the message is
	 * closed.
	 */
	private static void showOnOwnFrame(Consumer<JFrame> message) {
		JFrame owner = getFrame();
		message.accept(owner);
		owner.dispose();
	}
}
