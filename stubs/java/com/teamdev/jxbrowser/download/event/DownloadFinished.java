// Plain stand-in for the browser engine: the event sent when a download's file is written (no rendering).
package com.teamdev.jxbrowser.download.event;

/**
 * Sent to a download's observers once its bytes are in the chosen file.
 */
public final class DownloadFinished
{
}
