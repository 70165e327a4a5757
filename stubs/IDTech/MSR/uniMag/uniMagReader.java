// Stand-in for the IDTech uniMag SDK's reader, an audio-jack card reader that can't be had here.
// It keeps its listener and tells it what its own calls imply; the reader's own events
// (connected, disconnected, a swipe's onReceiveMsgCardData) come from the device, which a test plays
// by calling the listener directly.
package IDTech.MSR.uniMag;

import android.content.Context;

import java.io.File;

import IDTech.MSR.XMLManager.StructConfigParameters;

public class uniMagReader {
	public enum ReaderType { UM, UM_PRO, UM_II, SHUTTLE, UM_OR_PRO }

	private final uniMagReaderMsg listener;
	private boolean listening = false;
	private boolean swiping = false;
	private String xmlFileNameWithPath = null;

	public uniMagReader(Context context, uniMagReaderMsg listener) {
		this(context, listener, ReaderType.UM_OR_PRO);
	}

	public uniMagReader(Context context, uniMagReaderMsg listener, ReaderType readerType) {
		this.listener = listener;
	}

	public void setVerboseLoggingEnable(boolean enable) {
	}

	public void registerListen() {
		listening = true;
	}

	public void unregisterListen() {
		listening = false;
		swiping = false;
	}

	public boolean startSwipeCard() {
		if (!listening)
			return false;
		swiping = true;
		listener.onReceiveMsgToSwipeCard();
		return true;
	}

	public boolean stopSwipeCard() {
		boolean wasSwiping = swiping;
		swiping = false;
		return wasSwiping;
	}

	public void release() {
		unregisterListen();
	}

	public void setXMLFileNameWithPath(String path) {
		xmlFileNameWithPath = path;
	}

	/** Loads the configuration XML set before; false when there is none to load. */
	public boolean loadingConfigurationXMLFile(boolean updateAutomatically) {
		return xmlFileNameWithPath != null && new File(xmlFileNameWithPath).exists();
	}

	/** Connects with an AutoConfig profile: the reader announces that it is powering up. */
	public boolean connectWithProfile(StructConfigParameters profile) {
		if (profile == null)
			return false;
		listener.onReceiveMsgToConnect();
		return true;
	}
}
