/*
 * Declares a single callback that hands a File to its implementer.
 */
package ch.abacus.abaclient.lib.view;

import java.io.File;

@SuppressWarnings("unused")
public interface IAbaLinkDownloadHandler {
	void handleFile(File file);
}
