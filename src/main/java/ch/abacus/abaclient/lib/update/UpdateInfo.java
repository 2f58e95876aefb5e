/*
 * Holds the parsed version JSON, filled field by field by Gson: the version, one installer URL per
 * Windows language plus dmg and shar, and release notes keyed by language.
 * getUpdateFileAccordingSystemAndLanguage picks the URL for the running OS and default locale.
 */
package ch.abacus.abaclient.lib.update;

import ch.abacus.java.New;
import ch.abacus.java.OSUtil;
import ch.abacus.java.Version;

import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

public class UpdateInfo {

	public Version version;

	public String msi_en;
	public String msi_de;
	public String msi_fr;
	public String msi_it;
	public String dmg;
	public String shar;
	public Map<String, String> releaseNotes = New.hashMap();

	@Nullable
	public String getUpdateFileAccordingSystemAndLanguage() {
		if (OSUtil.isMac()) {
			return dmg;
		} else if (OSUtil.isLinux()) {
			return shar;
		} else if (OSUtil.isWindows()) {
			Locale locale = Locale.getDefault();
			String lang = locale.getLanguage().toLowerCase();
			if (lang.contains("de")) {
				return msi_de;
			} else if (lang.contains("it")) {
				return msi_it;
			} else if (lang.contains("fr")) {
				return msi_fr;
			} else {
				return msi_en;
			}
		}
		return null;
	}

	public Version version() {
		return version;
	}

	public Map<String, String> getReleaseNotes() {
		return releaseNotes;
	}
}
