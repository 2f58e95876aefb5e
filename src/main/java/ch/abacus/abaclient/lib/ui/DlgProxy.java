/*
 * Modal dialog for choosing how the client reaches the network: a direct connection, the system
 * proxy, a manually entered proxy, or a PAC address. On open, the stored proxy from the settings
 * selects a radio button and fills the matching fields. Radio clicks change mSelectedProxy, which
 * decides which fields can be edited. Test and Save both build an AbstractProxy from the current,
 * unsaved inputs through createProxyFromSettings. Test runs HTTP and HTTPS reachability checks on
 * a background thread and posts the results to two labels, while Save writes the proxy to the
 * settings and to InitHelper, marks the owner modified and hides the dialog.
 */
package ch.abacus.abaclient.lib.ui;

import ch.abacus.abaclient.lib.InitHelper;
import ch.abacus.abaclient.lib.ViewHelper;
import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.abaclient.lib.proxy.AbstractProxy;
import ch.abacus.abaclient.lib.proxy.DirectProxy;
import ch.abacus.abaclient.lib.proxy.ManualProxy;
import ch.abacus.abaclient.lib.proxy.PacProxy;
import ch.abacus.abaclient.lib.proxy.SystemProxy;
import ch.abacus.abaclient.lib.settings.AbaClientSettings;
import ch.abacus.abaclient.lib.view.ThemeManager;
import ch.abacus.java.New;
import ch.abacus.lib.net.proxy.AbacusProxyCheck;
import ch.abacus.lib.net.proxy.AbacusProxySettings;
import ch.abacus.lib.swing.util.VerticalFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.text.NumberFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.NumberFormatter;

class DlgProxy extends JDialog {

	/**
	 * The four modes the dialog offers; each matches one radio button and one AbstractProxy
	 * subtype built in createProxyFromSettings.
	 */
	enum SelectedProxy {
		NO_PROXY,
		MANUAL_PROXY,
		SYSTEM_PROXY,
		PAC

	}

	private final Proxy mOwner;
	private final AbaClientSettings mAbaClientSettings;

	private JRadioButton mRadioDirect;
	private JRadioButton mRadioSystem;
	private JRadioButton mRadioProxy;
	private JRadioButton mRadioPac;

	private JTextField mProxy;
	private JFormattedTextField mPort;
	private JTextField mProxyUser;
	private JPasswordField mProxyPw;
	private JTextField mManualProxyNoProxy;
	private JTextField mPACURL;

	private JLabel mLblProxyHTTPTest;
	private JLabel mLblProxyHTTPSTest;

	/**
	 * Mode currently chosen in the dialog; it decides which fields are enabled and which proxy
	 * type is built on test or save.
	 */
	private SelectedProxy mSelectedProxy;
	private ManualProxy mDataManualProxy;
	/** Counts the Test clicks; only the newest test shows its results. Used on the event thread. */
	private int mTestRun;

	private static final Logger LOG = Logger.getLogger(DlgProxy.class.getSimpleName());

	DlgProxy(final Proxy owner, final AbaClientSettings abaClientSettings) {
		mOwner = owner;
		mAbaClientSettings = abaClientSettings;

		setTitle(NlsMap.getNlsText("VERBINDUNGSEINSTELLUNGEN_PROXY"));
		ViewHelper.setIconToDialog(this);
		setModal(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setMinimumSize(new Dimension(700, 280));
		setResizable(true);
		setLocationRelativeTo(mOwner);

		// register Esc key
		getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		// Set before init because fillProxyInfos leaves it unchanged when the stored proxy is
		// null, and displayProxySettings then switches on it, which would fail on a null value.
		mSelectedProxy = SelectedProxy.NO_PROXY;

		init();
	}

	/**
	 * Builds the mode radios and the test area on the left, the entry fields in the center and
	 * Save/Cancel at the bottom. fillProxyInfos must come after every field exists, since it
	 * writes into them and sets their enabled state.
	 */
	private void init() {
		JPanel pnlWest = new JPanel(new VerticalFlowLayout());
		pnlWest.setPreferredSize(new Dimension(300, 200));
		add(pnlWest, BorderLayout.WEST);

		initRadios(pnlWest);

		initProxyTest(pnlWest);

		add(initManualProxy(), BorderLayout.CENTER);

		JPanel gridFooter = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(gridFooter, BorderLayout.SOUTH);

		JButton btn = createButton(NlsMap.getNlsText("SPEICHERN"));
		btn.addActionListener(e -> doSave());
		gridFooter.add(btn);

		btn = createButton(NlsMap.getNlsText("ABBRECHEN"));
		btn.addActionListener(e -> dispose());
		gridFooter.add(btn);

		((JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		fillProxyInfos(mAbaClientSettings.getProxy());
		initActionListener();
	}

	private void initRadios(final JPanel pnlWest) {
		ButtonGroup buttonGroup = new ButtonGroup();
		mRadioDirect = createRadioButton(NlsMap.getNlsText("DIREKTE_VERBINDUNG"), buttonGroup,
				mAbaClientSettings.getProxy().getType() == AbstractProxy.Type.Direct);
		mRadioSystem = createRadioButton(NlsMap.getNlsText("SYSTEM"), buttonGroup,
				mAbaClientSettings.getProxy().getType() == AbstractProxy.Type.System);
		mRadioProxy = createRadioButton(NlsMap.getNlsText("MANUELL_KONFIGURIEREN"), buttonGroup,
				mAbaClientSettings.getProxy().getType() == AbstractProxy.Type.Manual);
		mRadioPac = createRadioButton(NlsMap.getNlsText("AUTOMATISCHE_PROXY_KONFIGURATIONS_ADRESSE"), buttonGroup,
				mAbaClientSettings.getProxy().getType() == AbstractProxy.Type.Pac);
		buttonGroup.add(mRadioDirect);
		buttonGroup.add(mRadioSystem);
		buttonGroup.add(mRadioProxy);
		buttonGroup.add(mRadioPac);
		pnlWest.add(mRadioDirect);
		pnlWest.add(mRadioSystem);
		pnlWest.add(mRadioProxy);
		pnlWest.add(mRadioPac);
	}

	/**
	 * Creates a radio 24 pixels high that keeps its natural width, adds it to the group and
	 * presets its selection; with read-only settings it is disabled, so the mode cannot be
	 * changed.
	 */
	protected JRadioButton createRadioButton(final String text, final ButtonGroup buttonGroup,
			final boolean isSelected) {
		JRadioButton radioButton = new JRadioButton(text);
		radioButton.setPreferredSize(new Dimension(radioButton.getPreferredSize().width, 24));
		buttonGroup.add(radioButton);
		radioButton.setSelected(isSelected);
		if (mAbaClientSettings.isReadOnly()) {
			radioButton.setEnabled(false);
		}
		return radioButton;
	}

	/**
	 * One Test button plus one result label per protocol; the labels stay hidden until the first
	 * test writes to them.
	 */
	private void initProxyTest(final JPanel pnlWest) {
		JButton testButton = createButton(NlsMap.getNlsText("TEST"));
		testButton.addActionListener(e -> testProxyConnection());

		JPanel btnPanel = new JPanel(new BorderLayout());
		btnPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		btnPanel.add(testButton, BorderLayout.CENTER);
		pnlWest.add(btnPanel);

		mLblProxyHTTPTest = createLabel();
		mLblProxyHTTPTest.setVisible(false);
		pnlWest.add(mLblProxyHTTPTest);

		mLblProxyHTTPSTest = createLabel();
		mLblProxyHTTPSTest.setVisible(false);
		pnlWest.add(mLblProxyHTTPSTest);
	}

	protected JLabel createLabel() {
		JLabel lbl = new JLabel();
		lbl.setPreferredSize(new Dimension(lbl.getPreferredSize().width, 24));
		return lbl;
	}

	/**
	 * Builds the entry column; every editor starts enabled and is only switched to match the mode
	 * afterwards by displayProxySettings.
	 */
	private JPanel initManualProxy() {
		JPanel panelManual = new JPanel(new VerticalFlowLayout(true, false));
		VerticalFlowLayout layout = new VerticalFlowLayout(true, false);
		layout.setVgap(6);
		panelManual.setLayout(layout);

		int editorWidth = 180;

		mProxy = new JTextField();
		mProxy.setPreferredSize(new Dimension(editorWidth, 24));

		// Grouping is off, so a port such as 8080 is shown and parsed as 8080 rather than with a
		// locale separator such as 8,080.
		NumberFormat format = NumberFormat.getInstance();
		format.setGroupingUsed(false);
		NumberFormatter formatter = new NumberFormatter(format);
		formatter.setValueClass(Integer.class);
		// The range is 1 to 65535. With setAllowsInvalid(false), keystrokes that would leave this
		// range or are not digits are rejected as they are typed, so the field never holds an
		// out-of-range value.
		formatter.setMinimum(1);
		formatter.setMaximum(65535);
		formatter.setAllowsInvalid(false);
		// Each accepted keystroke commits at once, so getValue in createProxyFromSettings sees the
		// typed port without the field first losing focus.
		formatter.setCommitsOnValidEdit(true);
		mPort = new JFormattedTextField(formatter);
		mPort.setPreferredSize(new Dimension(65, 24));
		mPort.setMaximumSize(mPort.getPreferredSize());
		mPort.setHorizontalAlignment(SwingConstants.RIGHT);
		mProxyUser = new JTextField();
		mProxyUser.setPreferredSize(new Dimension(editorWidth, 24));
		mProxyPw = new JPasswordField();
		mProxyPw.setPreferredSize(new Dimension(editorWidth, 24));
		mManualProxyNoProxy = new JTextField();
		mManualProxyNoProxy.setPreferredSize(new Dimension(editorWidth, 24));
		mPACURL = new JTextField();
		mPACURL.setPreferredSize(new Dimension(editorWidth, 24));

		addField(panelManual, NlsMap.getNlsText("SERVER"), mProxy);
		// The empty label takes the rest of the row, so the port field keeps its narrow width on
		// the left.
		addField(panelManual, NlsMap.getNlsText("PORT"), mPort, new JLabel());
		addField(panelManual, NlsMap.getNlsText("BENUTZERNAME"), mProxyUser);
		addField(panelManual, NlsMap.getNlsText("PASSWORT"), mProxyPw);
		addField(panelManual, NlsMap.getNlsText("AUSNAHMELISTE"), mManualProxyNoProxy);
		addField(panelManual, "PAC Url", mPACURL);

		return panelManual;
	}

	/**
	 * Adds one caption-and-editor row. The caption starts disabled and then mirrors the enabled
	 * state of the first component through a property listener, so disabling a field greys out its
	 * caption too. With one component it fills the row; with two, the first keeps its preferred
	 * width and the second takes the remaining space.
	 */
	private void addField(final JPanel parent, final String caption, final JComponent... field) {
		JPanel pnlLine = new JPanel();
		BorderLayout layout = new BorderLayout();
		layout.setHgap(3);
		pnlLine.setLayout(layout);
		JLabel lblCaption = new JLabel(caption);
		lblCaption.setEnabled(false);
		lblCaption.setPreferredSize(new Dimension(120, 24));
		pnlLine.add(lblCaption, BorderLayout.WEST);

		field[0].addPropertyChangeListener("enabled", e -> lblCaption.setEnabled(field[0].isEnabled()));
		lblCaption.setLabelFor(field[0]);

		if (field.length == 1) {
			pnlLine.add(field[0], BorderLayout.CENTER);
		} else {
			JPanel wrap = new JPanel(new BorderLayout());
			wrap.add(field[0], BorderLayout.WEST);
			wrap.add(field[1], BorderLayout.CENTER);
			pnlLine.add(wrap, BorderLayout.CENTER);
		}
		parent.add(pnlLine);
	}

	private JButton createButton(final String text) {
		JButton btn = new JButton(text);
		btn.setPreferredSize(new Dimension(120, 24));
		return btn;
	}

	/**
	 * Copies the stored proxy into the dialog: selects the matching radio, records the mode and,
	 * for Manual and Pac, fills their fields. A null proxy only selects Direct, and any other type
	 * throws. The stored password is decrypted into the password field here.
	 */
	private void fillProxyInfos(final AbstractProxy abstractProxy) {
		if (abstractProxy == null) {
			mRadioDirect.setSelected(true);
		} else {
			switch (abstractProxy.getType()) {
				case Direct:
					mSelectedProxy = SelectedProxy.NO_PROXY;
					mRadioDirect.setSelected(true);
					break;
				case Manual:
					mSelectedProxy = SelectedProxy.MANUAL_PROXY;
					mRadioProxy.setSelected(true);
					ManualProxy manualProxy = (ManualProxy) abstractProxy;
					mProxy.setText(manualProxy.getServer());
					mPort.setValue(manualProxy.getPort());
					mProxyUser.setText(manualProxy.getUser());
					mProxyPw.setText(manualProxy.getDecryptedPassword());
					mManualProxyNoProxy.setText(manualProxy.noProxyURLsAsString());
					mDataManualProxy = manualProxy;
					break;
				case System:
					mSelectedProxy = SelectedProxy.SYSTEM_PROXY;
					mRadioSystem.setSelected(true);
					break;
				case Pac:
					mSelectedProxy = SelectedProxy.PAC;
					mRadioPac.setSelected(true);
					PacProxy pacProxy = (PacProxy) abstractProxy;
					mPACURL.setText(pacProxy.getURL());
					break;
				default:
					throw new IllegalArgumentException();
			}
		}
		displayProxySettings();
	}

	/**
	 * Radio clicks are wired only after the fields have been filled, and each click goes through
	 * setProxy.
	 */
	private void initActionListener() {
		mRadioDirect.addActionListener(e -> setProxy(SelectedProxy.NO_PROXY));
		mRadioSystem.addActionListener(e -> setProxy(SelectedProxy.SYSTEM_PROXY));
		mRadioProxy.addActionListener(e -> setProxy(SelectedProxy.MANUAL_PROXY));
		mRadioPac.addActionListener(e -> setProxy(SelectedProxy.PAC));

		if (mSelectedProxy == SelectedProxy.MANUAL_PROXY && mDataManualProxy == null) {
			mDataManualProxy = new ManualProxy("", 0, "", "", New.list());
		}
	}

	/**
	 * Clicking the mode that is already chosen returns early and leaves the field states as they
	 * are.
	 */
	private void setProxy(final SelectedProxy proxy) {
		if (proxy == mSelectedProxy) {
			return;
		}
		mSelectedProxy = proxy;
		displayProxySettings();
	}

	/**
	 * Read-only settings disable every field whatever the mode. Otherwise only Manual enables the
	 * server, port, user, password and exception fields, and only PAC enables the PAC URL; Direct
	 * and System disable them all.
	 */
	private void displayProxySettings() {
		if (mAbaClientSettings.isReadOnly()) {
			enableManualPac(false, false);
		} else {
			switch (mSelectedProxy) {
				case NO_PROXY:
					enableManualPac(false, false);
					break;
				case MANUAL_PROXY:
					enableManualPac(true, false);
					break;
				case SYSTEM_PROXY:
					enableManualPac(false, false);
					break;
				case PAC:
					enableManualPac(false, true);
					break;
				default:
					throw new IllegalArgumentException("Unknown Proxy: " + mSelectedProxy);
			}
		}
	}

	/**
	 * Applies the manual flag to the five manual-proxy editors and the pac flag to the PAC URL
	 * editor; their captions follow through the listener set in addField.
	 */
	private void enableManualPac(final boolean manual, final boolean pac) {
		SettingAbstractGroup.setEntryEnabled(mProxy, manual);
		SettingAbstractGroup.setEntryEnabled(mPort, manual);
		SettingAbstractGroup.setEntryEnabled(mProxyUser, manual);
		SettingAbstractGroup.setEntryEnabled(mProxyPw, manual);
		SettingAbstractGroup.setEntryEnabled(mManualProxyNoProxy, manual);
		SettingAbstractGroup.setEntryEnabled(mPACURL, pac);
	}

	/**
	 * Builds the proxy from the current, unsaved inputs, so a setting can be tried before saving.
	 * The run number is taken on the event thread before the worker starts; for example, a second
	 * click raises mTestRun to 2, so late results of run 1 are dropped by showTestResult.
	 */
	private void testProxyConnection() {
		AbacusProxySettings settings = InitHelper.getAbacusProxySettings(createProxyFromSettings());
		final int run = ++mTestRun;
		// The checks make network calls, so they run off the event thread to keep the dialog
		// responsive. setTestResult hands the label updates back to the event thread.
		Thread test = new Thread(() -> {
			// HTTP is checked before HTTPS on the same thread, so the HTTPS label only changes
			// after the HTTP check has finished.
			setTestResult(run, mLblProxyHTTPTest, "HTTP:  ", settings, AbacusProxyCheck.URLS_204_HTTP);
			setTestResult(run, mLblProxyHTTPSTest, "HTTPS: ", settings, AbacusProxyCheck.URLS_204_HTTPS);
		});
		test.start();
	}

	/**
	 * Runs on the worker thread. It first makes the label visible in black showing just the
	 * protocol, then blocks in check204Proxy, then posts a success or failure text and colour.
	 * Every label change goes through showTestResult.
	 */
	private void setTestResult(final int run, final JLabel label, final String protocol,
			final AbacusProxySettings settings, final List<String> urls) {
		showTestResult(run, () -> {
			label.setVisible(true);
			label.setText(protocol);
			label.setForeground(Color.black);
		});
		if (check204Proxy(settings, urls)) {
			showTestResult(run, () -> {
				label.setText(NlsMap.getNlsText("LIT_1TEST_ERFOLGREICH", protocol));
				label.setForeground(ThemeManager.COLOR_SUCCESS);
			});
		} else {
			showTestResult(run, () -> {
				label.setText(NlsMap.getNlsText("LIT_1TEST_FEHLGESCHLAGEN", protocol));
				label.setForeground(ThemeManager.COLOR_FAILURE);
			});
		}
	}

	/**
	 * Runs the label update on the event thread, unless a newer test has been started meanwhile.
	 */
	private void showTestResult(final int run, final Runnable update) {
		SwingUtilities.invokeLater(() -> {
			if (run == mTestRun) {
				update.run();
			}
		});
	}

	/**
	 * Tries the URLs in order and reports success at the first one whose check returns null. An
	 * exception for one URL is logged at INFO and the next URL is tried; false comes back when no
	 * URL succeeded, which includes an empty list.
	 */
	private boolean check204Proxy(final AbacusProxySettings settings, final List<String> urls) {
		for (String url : urls) {
			try {
				if (AbacusProxyCheck.check204Proxy(url, settings) == null) {
					return true;
				}
			} catch (Exception e) {
				LOG.log(Level.INFO, "", e);
			}
		}
		return false;
	}

	/**
	 * Maps the selected mode to a new AbstractProxy built from the field contents; fields that
	 * belong to other modes are ignored.
	 */
	private AbstractProxy createProxyFromSettings() {
		switch (mSelectedProxy) {
			case NO_PROXY:
				return new DirectProxy();
			case MANUAL_PROXY:
				// Port falls back to 0 when the field holds no Integer, for example when it was
				// left empty and getValue returns null.
				int port = 0;
				Object value = mPort.getValue();
				if (value instanceof Integer) {
					port = (Integer) value;
				}
				return ManualProxy.createManualProxy(mProxy.getText(), port, mProxyUser.getText(),
						String.valueOf(mProxyPw.getPassword()), mManualProxyNoProxy.getText());
			case SYSTEM_PROXY:
				return new SystemProxy();
			case PAC:
				return new PacProxy(mPACURL.getText());
			default:
				throw new IllegalArgumentException("Unknown proxy: " + mSelectedProxy);
		}
	}

	/**
	 * Applies the proxy both to the settings object and, through InitHelper, to the running
	 * client, then tells the owner that settings changed. Cancel and Esc skip all of this.
	 */
	private void doSave() {
		AbstractProxy proxy = createProxyFromSettings();
		mAbaClientSettings.setProxy(proxy);
		InitHelper.setProxySetting(proxy);
		mOwner.setModified();
		setVisible(false);
	}
}
