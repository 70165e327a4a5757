// Stand-in for the IDTech uniMag SDK's listener interface, which can't be had here:
// what the reader tells the app (MainMenu implements it).
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

public interface uniMagReaderMsg {
	boolean getUserGrant(int permissionType, String content);
	void onReceiveMsgToConnect();
	void onReceiveMsgConnected();
	void onReceiveMsgDisconnected();
	void onReceiveMsgTimeout(String message);
	void onReceiveMsgToSwipeCard();
	void onReceiveMsgProcessingCardData();
	void onReceiveMsgCardData(byte cardHolderStatus, byte[] msrBuffer);
	void onReceiveMsgCommandResult(int commandID, byte[] cmdReturn);
	void onReceiveMsgSDCardDFailed(String message);
	void onReceiveMsgFailureInfo(int index, String message);
	void onReceiveMsgToCalibrateReader();
	void onReceiveMsgAutoConfigProgress(int progressValue);
	void onReceiveMsgAutoConfigProgress(int percent, double result, String profileName);
	void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile);
}
