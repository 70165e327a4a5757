// Stand-in for the IDTech uniMag SDK's reader profile, which can't be had here:
// the AutoConfig settings that ProfileDatabase keeps and uniMagReader.connectWithProfile takes.
package IDTech.MSR.XMLManager;

public class StructConfigParameters {
	private int frequenceInput;
	private int frequenceOutput;
	private int baudRate;

	public void setFrequenceInput(int value) { frequenceInput = value; }
	public void setFrequenceOutput(int value) { frequenceOutput = value; }
	public void setBaudRate(int value) { baudRate = value; }
}
